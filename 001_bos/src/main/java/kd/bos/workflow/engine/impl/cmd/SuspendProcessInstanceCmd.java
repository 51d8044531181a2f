/*
 * Sets every execution row of one process instance to the suspended state, stores the given
 * localized reason and type on each row, and saves all rows in one batch.
 * ActivateProcessInstanceCmd reverses it by resetting the state and clearing both fields.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 * Suspends a process instance: its executions stop with the reason and the kind of failure.
 */
public class SuspendProcessInstanceCmd implements Command<Void> {

    protected Long processInstanceId;
    protected ILocaleString suspendReason;
    protected String suspendType;

    public SuspendProcessInstanceCmd(Long processInstanceId, ILocaleString suspendReason, String suspendType) {
        this.processInstanceId = processInstanceId;
        this.suspendReason = suspendReason;
        this.suspendType = suspendType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The load is by process instance id, so every execution of the instance is suspended, not
        // only its root execution.
        DynamicObject[] executions = BusinessDataServiceHelper.load("wf_execution", "id,suspensionstate,suspendreason,suspendtype",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) });
        for (DynamicObject execution : executions) {
            execution.set("suspensionstate", ManagementConstants.SUSPENDED.getStateCode());
            // Reason and type are written as passed; a null argument stores null, the same as what
            // activation writes.
            execution.set("suspendreason", suspendReason);
            execution.set("suspendtype", suspendType);
        }
        // One batch save covers all loaded rows; an instance with no execution rows gives an empty
        // array.
        SaveServiceHelper.save(executions);
        return null;
    }
}
