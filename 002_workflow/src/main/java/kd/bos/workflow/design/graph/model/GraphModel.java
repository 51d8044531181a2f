package kd.bos.workflow.design.graph.model;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.workflow.bpmn.graph.model.GraphCell;

/**
 * The graph a designer edits, kept as its graph JSON: the cells in "childShapes", each with its id
 * ("resourceId"), the flows it leaves by ("outgoing") and, for a flow, the cell it enters
 * ("target"); a cell moved into a container names it as its "parent".
 */
public class GraphModel {

    private static final String CHILD_SHAPES = "childShapes";
    private static final String RESOURCE_ID = "resourceId";
    private static final String OUTGOING = "outgoing";
    private static final String TARGET = "target";

    private final String modelType;
    private final JSONObject graph;

    public GraphModel(String modelType, String modelJson) {
        this.modelType = modelType;
        // A null JSON gives an empty ordered object. OrderedField keeps the key order of the
        // parsed JSON, so toJsonString writes the keys back in that order.
        this.graph = modelJson == null ? new JSONObject(true) : JSON.parseObject(modelJson, Feature.OrderedField);
        // After this, childShapes always exists, so shapes() never returns null.
        if (graph.getJSONArray(CHILD_SHAPES) == null) {
            graph.put(CHILD_SHAPES, new JSONArray());
        }
    }

    public String getModelType() {
        return modelType;
    }

    /**
     * The graph JSON as it stands.
     */
    public String toJsonString() {
        return graph.toJSONString();
    }

    /**
     * The cell of the id, or null.
     */
    public JSONObject getCell(String id) {
        for (Object shape : shapes()) {
            // A null id matches no cell. When ids repeat, the first cell wins.
            if (id != null && id.equals(((JSONObject) shape).getString(RESOURCE_ID))) {
                return (JSONObject) shape;
            }
        }
        return null;
    }

    public void addCell(GraphCell cell) {
        // The cell is converted to JSON here, so later changes to the GraphCell object do not
        // reach the graph.
        shapes().add(JSON.toJSON(cell));
    }

    /**
     * Removes the cells, and the references of the other cells' outgoing flows to them.
     */
    public void removeCells(List<GraphCell> cells) {
        for (GraphCell cell : cells) {
            // The shape is removed outside the loop over shapes; the outgoing scan below is a
            // separate pass.
            JSONObject shape = getCell(cell.getResourceId());
            if (shape != null) {
                shapes().remove(shape);
            }
            for (Object other : shapes()) {
                JSONArray outgoing = ((JSONObject) other).getJSONArray(OUTGOING);
                if (outgoing != null) {
                    // Runs even when the cell itself was not found, so stale references to it are
                    // still dropped.
                    outgoing.removeIf(ref -> cell.getResourceId().equals(((JSONObject) ref).getString(RESOURCE_ID)));
                }
            }
        }
    }

    /**
     * Adds the edge from the source cell to the target cell.
     */
    public void connect(GraphCell edge, String sourceId, String targetId) {
        // A flow holds its target twice: as "target" and as the single entry of its own
        // "outgoing". The source lists the flow, not the target.
        JSONObject shape = (JSONObject) JSON.toJSON(edge);
        shape.put(TARGET, ref(targetId));
        shape.put(OUTGOING, new JSONArray());
        shape.getJSONArray(OUTGOING).add(ref(targetId));
        shapes().add(shape);
        // The source must exist. An unknown id throws IllegalArgumentException after the edge is
        // already in childShapes.
        outgoingOf(sourceId).add(ref(edge.getResourceId()));
    }

    /**
     * Adds the target cell and the edge from the source cell to it; returns the target's id.
     */
    public String connectAddCell(GraphCell edge, String sourceId, GraphCell target) {
        // The target is in the graph before the edge that enters it.
        addCell(target);
        connect(edge, sourceId, target.getResourceId());
        return target.getResourceId();
    }

    /**
     * A cell was dropped on an edge: the edge now enters that cell (as given), and the new edge
     * leaves the cell for the edge's former target.
     */
    public void splitEdge(GraphCell edge, GraphCell newEdge) {
        JSONObject old = getCell(edge.getResourceId());
        // The former target is read before the old edge is rewritten. Example: flow f from A to B,
        // with C dropped on it, ends as f from A to C plus the new edge from C to B.
        String formerTarget = old == null || old.getJSONObject(TARGET) == null ? null
                : old.getJSONObject(TARGET).getString(RESOURCE_ID);
        String middle = edge.getTarget() == null ? null : edge.getTarget().getResourceId();
        if (old != null) {
            old.put(TARGET, ref(middle));
            JSONArray outgoing = new JSONArray();
            outgoing.add(ref(middle));
            old.put(OUTGOING, outgoing);
        }
        // The middle cell must already exist, or outgoingOf throws. A null target on the given
        // edge throws too.
        connect(newEdge, middle, formerTarget);
    }

    /**
     * The cells named (by id, with their former container) were moved into the container.
     */
    public void parentChanged(String parentId, Map<String, String> changed) {
        for (String id : changed.keySet()) {
            JSONObject shape = getCell(id);
            // Ids with no cell are skipped.
            if (shape != null) {
                shape.put("parent", parentId);
            }
        }
    }

    private JSONArray shapes() {
        return graph.getJSONArray(CHILD_SHAPES);
    }

    private JSONArray outgoingOf(String id) {
        JSONObject shape = getCell(id);
        if (shape == null) {
            throw new IllegalArgumentException("no cell " + id);
        }
        // Creates the outgoing list on the cell when it lacks one, so callers can add to it.
        if (shape.getJSONArray(OUTGOING) == null) {
            shape.put(OUTGOING, new JSONArray());
        }
        return shape.getJSONArray(OUTGOING);
    }

    private static JSONObject ref(String id) {
        // A new object per call, so one reference is never shared by two arrays and editing one
        // cannot change the other.
        JSONObject ref = new JSONObject();
        ref.put(RESOURCE_ID, id);
        return ref;
    }
}
