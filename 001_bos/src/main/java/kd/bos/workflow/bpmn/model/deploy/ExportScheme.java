package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

/**
 * A scheme file: the process definition rows ("wf_processdefinition") and the rows of their
 * configuration schemes ("wf_dynamicconfigscheme"), each with its JSON in "data": the whole graph
 * for the default scheme, a patch of it for the others.
 */
public class ExportScheme {

    /**
     * Both lists start empty and have no setters. The getters return the live lists.
     */
    private List<DynamicObject> processDefinitions = new ArrayList<>();
    private List<DynamicObject> schemes = new ArrayList<>();

    /**
     * The binder that reads a scheme file.
     */
    public static DcBinder getDCBinder() {
        // Each call builds a new binder for this class.
        return new DcBinder(ExportScheme.class);
    }

    public List<DynamicObject> getProcessDefinitions() {
        return processDefinitions;
    }

    public List<DynamicObject> getSchemes() {
        return schemes;
    }
}
