/*
 * Saves a model after building its graph JSON from an ordered feature list. `toGraph` walks
 * "featuresConfig" once: the Process entry becomes the graph's properties, and every other entry
 * becomes a shape. `ref` builds the small resource-id objects used for outgoing links and flow
 * targets. `execute` stores the graph as a new resource, points the model at it and inserts or
 * updates the model.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;

/**
 * Saves a model with the graph its resources describe. "featuresConfig" lists the process's
 * settings (type "Process"), then the nodes and flows in their order (by their stencil types); a
 * flow joins the node before it to the node after it. The graph is kept as the model's resource.
 */
public class SaveModelCmd implements Command<Long> {

    private static final String FEATURES_CONFIG = "featuresConfig";
    private static final String TYPE = "type";

    protected ModelEntity model;
    protected Map<String, Object> resources;

    public SaveModelCmd(ModelEntity model, Map<String, Object> resources) {
        this.model = model;
        this.resources = resources;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        // Each save creates a new resource; the resource the model pointed to before is left as it
        // is.
        ResourceEntity resource = resourceManager.create();
        resource.setName(model.getKey() + ".graph_json");
        resource.setData(toGraph(model.getKey(), resources).toJSONString());
        resourceManager.insert(resource);
        model.setBPMNXMLID(resource.getId());
        // A model without an id is new and inserted; otherwise it is updated.
        if (model.getId() == null) {
            commandContext.getModelEntityManager().insert(model);
        } else {
            commandContext.getModelEntityManager().update(model);
        }
        return model.getId();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toGraph(String key, Map<String, Object> resources) {
        // The true flag keeps the keys in insertion order.
        JSONObject graph = new JSONObject(true);
        graph.put(GraphCodecUtils.RESOURCE_ID, key);
        JSONArray shapes = new JSONArray();
        JSONObject lastNode = null;
        JSONObject openFlow = null;
        int count = 0;
        // A missing "featuresConfig" list is null and fails here.
        for (Map<String, Object> config : (List<Map<String, Object>>) resources.get(FEATURES_CONFIG)) {
            String type = (String) config.get(TYPE);
            // A Process entry produces no shape; a later Process entry replaces the properties of
            // an earlier one.
            if ("Process".equals(type)) {
                JSONObject props = new JSONObject(true);
                props.putAll(config);
                props.remove(TYPE);
                props.put(GraphCodecUtils.PROCESS_ID, config.get("number"));
                props.put(GraphCodecUtils.BUSINESS_ID, config.get("businessid"));
                props.put(GraphCodecUtils.DESCRIPTION, config.get("documentation"));
                graph.put(GraphCodecUtils.PROPERTIES, props);
                continue;
            }
            JSONObject shape = new JSONObject(true);
            // The counter is shared by all types, so [Process, StartEvent, SequenceFlow, UserTask]
            // gives StartEvent1, SequenceFlow2 and UserTask3.
            String id = type + (++count);
            shape.put(GraphCodecUtils.RESOURCE_ID, id);
            JSONObject stencil = new JSONObject();
            stencil.put("id", type);
            shape.put(GraphCodecUtils.STENCIL, stencil);
            shape.put(GraphCodecUtils.PROPERTIES, new JSONObject(true));
            shape.put(GraphCodecUtils.OUTGOING, new JSONArray());
            if ("SequenceFlow".equals(type)) {
                // A flow with no node before it gets no incoming link; in the example,
                // StartEvent1's outgoing list receives SequenceFlow2.
                if (lastNode != null) {
                    lastNode.getJSONArray(GraphCodecUtils.OUTGOING).add(ref(id));
                }
                // Only one flow is open at a time: if a second flow follows directly, the first
                // one never gets a target.
                openFlow = shape;
            } else {
                if (openFlow != null) {
                    // The open flow gets the node both as an outgoing link and as its target; in
                    // the example, SequenceFlow2 points to UserTask3.
                    openFlow.getJSONArray(GraphCodecUtils.OUTGOING).add(ref(id));
                    openFlow.put(GraphCodecUtils.TARGET, ref(id));
                    openFlow = null;
                }
                // Two nodes in a row are not joined, because only a flow links nodes.
                lastNode = shape;
            }
            shapes.add(shape);
        }
        // A flow at the end of the list is saved without a target.
        graph.put(GraphCodecUtils.CHILD_SHAPES, shapes);
        return graph;
    }

    private static JSONObject ref(String id) {
        JSONObject ref = new JSONObject();
        ref.put(GraphCodecUtils.RESOURCE_ID, id);
        return ref;
    }
}
