package kd.bos.workflow.engine.impl.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Helpers of the running processes.
 */
public class RuntimeUtil {

    /**
     * The job types that move a process on (and so mark its bill as running).
     */
    private static final List<String> RUNNING_JOBS = Arrays.asList("start-process-event", "address-process-event",
            "async-continuation");

    private RuntimeUtil() {
    }

    public static boolean isRunningJob(String jobHandlerType) {
        return RUNNING_JOBS.contains(jobHandlerType);
    }

    /**
     * Whether the failure of a job of the type is an error of its process (suspend and report),
     * which is so for the jobs that move a process on.
     */
    public static boolean needHandleException(String jobHandlerType) {
        return isRunningJob(jobHandlerType);
    }

    /**
     * The job types that move a process on.
     */
    public static String[] getRunningJobStr() {
        return RUNNING_JOBS.toArray(new String[0]);
    }

    /**
     * Whether the bill's process is moving on: a job that moves it is not done yet.
     */
    public static boolean isRunning(CommandContext commandContext, String businessKey) {
        return commandContext.getJobEntityManager().exist(new QFilter[] {
            new QFilter("businesskey", "=", businessKey), new QFilter("jobhandlertype", "in", RUNNING_JOBS),
            unfinishedJobFilter() });
    }

    /**
     * Whether the process instance is moving on: a job that moves it is not done yet.
     */
    public static boolean isRunningByProcInst(CommandContext commandContext, Long processInstanceId) {
        return commandContext.getJobEntityManager().exist(new QFilter[] {
            new QFilter("processinstanceid", "=", processInstanceId),
            new QFilter("jobhandlertype", "in", RUNNING_JOBS), unfinishedJobFilter() });
    }

    /**
     * The jobs that are not done yet.
     */
    public static QFilter unfinishedJobFilter() {
        return new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(),
            JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() });
    }
}
