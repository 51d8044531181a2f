package kd.bos.workflow.bpmn.graph.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cell of the designer's graph, as the graph JSON holds it: its id, its kind (stencil), its
 * settings, the flows it leaves by and, for a flow, the cell it enters.
 */
public class GraphCell {

    /**
     * Other cells refer to this cell by this id in their "outgoing" and "target".
     */
    private String resourceId;
    private GraphStencil stencil;
    /**
     * Insertion-ordered, so the properties keep the order they were set in.
     */
    private Map<String, Object> properties = new LinkedHashMap<>();
    private List<GraphItem> outgoing = new ArrayList<>();
    /**
     * Null for a node; for a flow, the cell it enters.
     */
    private GraphItem target;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public GraphStencil getStencil() {
        return stencil;
    }

    public void setStencil(GraphStencil stencil) {
        this.stencil = stencil;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Keeps the given map itself, not a copy. A null map makes the getter return null.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public List<GraphItem> getOutgoing() {
        return outgoing;
    }

    /**
     * Keeps the given list itself. A null list makes the getter return null.
     */
    public void setOutgoing(List<GraphItem> outgoing) {
        this.outgoing = outgoing;
    }

    public GraphItem getTarget() {
        return target;
    }

    public void setTarget(GraphItem target) {
        this.target = target;
    }
}
