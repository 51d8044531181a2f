package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 * What a dead letter does to its process: the process instance is suspended until an
 * administrator activates the job again.
 */
public class DeadLetterJobHandler {

    private DeadLetterJobHandler() {
    }

    /**
     * Suspends the executions of the dead letter's process instance.
     */
    public static void handleDeadLetterJob(AbstractJobEntity deadLetterJob, CommandContext commandContext) {
        // A job without a process instance has nothing to suspend.
        if (deadLetterJob == null || deadLetterJob.getProcessInstanceId() == null) {
            return;
        }
        // Loads every execution of the instance, not only the job's own.
        DynamicObject[] executions = BusinessDataServiceHelper.load("wf_execution", "id,suspensionstate",
                new QFilter[] { new QFilter("processinstanceid", "=", deadLetterJob.getProcessInstanceId()) });
        for (DynamicObject execution : executions) {
            execution.set("suspensionstate", ManagementConstants.SUSPENDED.getStateCode());
        }
        // All executions are saved together in one call.
        SaveServiceHelper.save(executions);
    }

    /**
     * Records when the process instance was suspended, for its duration statistics.
     */
    public static void recordDurationDetail(CommandContext commandContext, DeadLetterJobEntity deadLetterJob) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("wf_durationdetail");
        detail.set("procinstid", deadLetterJob.getProcessInstanceId());
        detail.set("jobid", deadLetterJob.getId());
        // Server time when this is called, not the time the job failed.
        detail.set("suspendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { detail });
    }
}
