package kd.bos.workflow.engine.impl.util;

import java.util.Arrays;
import java.util.List;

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
}
