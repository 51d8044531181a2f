/*
 * Puts every execution row of one process instance back into the active suspension state, clears
 * the reason and type that a suspension stored, and saves all rows in one batch. It reverses
 * exactly the three fields SuspendProcessInstanceCmd sets.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 * Activates a suspended process instance: its executions are active again, with no suspension
 * reason or kind.
 */
public class ActivateProcessInstanceCmd implements Command<Void> {

    protected Long processInstanceId;

    public ActivateProcessInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Only the id and the three suspension fields are loaded, which are all this command
        // changes; every execution of the instance is matched, not only its root.
        DynamicObject[] executions = BusinessDataServiceHelper.load("wf_execution", "id,suspensionstate,suspendreason,suspendtype",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) });
        for (DynamicObject execution : executions) {
            execution.set("suspensionstate", ManagementConstants.ACTIVE.getStateCode());
            execution.set("suspendreason", null);
            execution.set("suspendtype", null);
        }
        // All loaded rows are saved in one call; an instance with no execution rows yields an
        // empty array here.
        SaveServiceHelper.save(executions);
        return null;
    }
}
