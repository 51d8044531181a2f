package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Runs the jobs of one handler type. A handler overrides the execute method of the kind of job it
 * runs: workflow jobs or business event jobs.
 */
public abstract class AbstractJobHandler {

    public abstract String getType();

    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
        throw new UnsupportedOperationException(getType() + " does not run workflow jobs");
    }

    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
        throw new UnsupportedOperationException(getType() + " does not run event jobs");
    }
}
