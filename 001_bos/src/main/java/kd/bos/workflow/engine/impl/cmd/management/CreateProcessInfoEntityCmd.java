/*
 * Rebuilds the "wf_processinfo" rows of one dynamic config scheme from the graph stored in a
 * resource. All existing rows of the scheme are deleted first. Then one row is created for each
 * flow element of the model's main process, and the new rows are saved in one batch.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Records the elements of a scheme's graph for batch settings: one "wf_processinfo" row per element
 * (its definition, scheme, resource, id, stencil and name), replacing the scheme's earlier rows.
 */
public class CreateProcessInfoEntityCmd implements Command<Void> {

    private ResourceEntity resource;
    private DynamicConfigSchemeEntity scheme;

    public CreateProcessInfoEntityCmd(ResourceEntity resource, DynamicConfigSchemeEntity scheme) {
        this.resource = resource;
        this.scheme = scheme;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Deleting first means a rerun replaces the scheme's rows instead of adding duplicates
        // beside them.
        DeleteServiceHelper.delete("wf_processinfo", new QFilter[] { new QFilter("schemeid", "=", scheme.getId()) });
        List<DynamicObject> rows = new ArrayList<>();
        // The resource data is parsed into a BPMN model, and only the main process's elements are
        // recorded; elements of any other process in the model get no row.
        for (FlowElement element : ProcessDefinitionUtil.getBpmnModel(resource.getData()).getMainProcess()
                .getFlowElements()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_processinfo");
            // Each row links the element to both the scheme and its process definition, so rows
            // can be found by either.
            row.set("procdefid", scheme.getProcDefId());
            row.set("schemeid", scheme.getId());
            row.set("resourceid", resource.getId());
            row.set("elementid", element.getId());
            row.set("stenciltype", element.getType());
            row.set("name", element.getName());
            rows.add(row);
        }
        // An empty main process gives an empty array here, leaving the scheme with no rows after
        // the delete.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return null;
    }
}
