/*
 * Writes the history first and deletes afterwards, so a missing history row does not stop the
 * removal of tasks and executions. The process instance id comes from the job, not from the
 * execution argument, which is not used.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Terminates the process instance of a job that failed for good: its history ends with the error,
 * and its running executions and tasks are removed.
 */
public class TerminateProcessJobHandler extends AbstractJobHandler {

    @Override
    public String getType() {
        return DefaultJobManager.TERMINATE_PROCESS;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
        Long procInstId = job.getProcessInstanceId();
        // The configuration must be JSON object text. Its "errorMessage" value becomes the
        // history's delete reason, and that reason is null when the key is absent.
        Map<?, ?> payload = SerializationUtils.fromJsonString(configuration, Map.class);
        DynamicObject history = BusinessDataServiceHelper.loadSingle(procInstId, "wf_hiprocinst");
        if (history != null) {
            history.set("endtime", new Date());
            history.set("deletereason", payload.get("errorMessage"));
            SaveServiceHelper.save(new DynamicObject[] { history });
        }
        QFilter[] filters = { new QFilter("processinstanceid", "=", procInstId) };
        // Both deletes use the same process-instance filter; tasks go first, then executions.
        DeleteServiceHelper.delete("wf_task", filters);
        DeleteServiceHelper.delete("wf_execution", filters);
    }
}
