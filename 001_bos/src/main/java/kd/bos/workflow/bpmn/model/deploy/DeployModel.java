package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

/**
 * A model file: the model rows ("wf_model") and their resources ("wf_resource"); a model's graph is
 * the resource named "&lt;key&gt;.graph_json".
 */
public class DeployModel {

    /**
     * Both lists start empty and have no setters. The getters return the live lists.
     */
    private List<DynamicObject> models = new ArrayList<>();
    private List<DynamicObject> resources = new ArrayList<>();

    /**
     * The binder that reads a model file.
     */
    public static DcBinder getDCBinder() {
        // Each call builds a new binder for this class.
        return new DcBinder(DeployModel.class);
    }

    public List<DynamicObject> getModels() {
        return models;
    }

    public List<DynamicObject> getResources() {
        return resources;
    }
}
