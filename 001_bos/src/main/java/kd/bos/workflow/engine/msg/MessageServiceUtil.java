package kd.bos.workflow.engine.msg;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Helpers of the workflow's messages and jobs.
 */
public class MessageServiceUtil {

    private MessageServiceUtil() {
    }

    /**
     * The wait before the failed job is retried.
     */
    public static int getJobWaitTime(ExecuteJob job, int waitTime) {
        return waitTime;
    }
}
