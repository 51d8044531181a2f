// Plain stand-in: moving a process from node to node (BPMN execution) is not part of this module's
// code. This handler takes the jobs that would do it and only checks that their execution exists.
package kd.bos.workflow.engine.impl.jobexecutor;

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
        if (job.getExecutionId() != null && execution == null) {
            throw new WFEngineException(String.format("execution [%s] of job [%s] does not exist",
                    job.getExecutionId(), job.getId()));
        }
    }
}
