// Plain stand-in: moving a process from node to node (BPMN execution) is not part of this module's
// code. This handler runs the jobs that do it on the plain execution (PlainExecution): a start job
// starts an instance of its definition for its bill, the other jobs move their execution on.
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.workflow.engine.impl.agenda.PlainExecution;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Runs the jobs that move a process on (of the type it is created for).
 */
public class ProcessExecutionJobHandler extends AbstractJobHandler {

    private final String type;

    public ProcessExecutionJobHandler(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
        // A start job does not use the execution at all; it starts a new instance from the job's
        // definition and bill.
        if (TryTriggerProcessCmd.START_PROCESS.equals(type)) {
            Map<String, Object> variables = configuration == null ? null : restoreContext(configuration);
            if (variables != null) {
                // The stored request context is taken out, so it is not handed to the new instance
                // as a variable.
                variables.remove("_requestContext_");
            }
            PlainExecution.start(commandContext, job.getProcessDefinitionId(), job.getBusinessKey(),
                    job.getEntityNumber(), variables);
            return;
        }
        // A job that names an execution must find it. A job without an execution id does nothing.
        if (job.getExecutionId() != null && execution == null) {
            throw new WFEngineException(String.format("execution [%s] of job [%s] does not exist",
                    job.getExecutionId(), job.getId()));
        }
        if (execution != null) {
            PlainExecution.moveOn(commandContext, execution);
        }
    }
}
