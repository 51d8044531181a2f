package kd.bos.workflow.engine.msg;

import kd.bos.workflow.engine.WfConfigurationUtil;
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

    /**
     * The configured value of the property of the group (configuration key "group.property"), or
     * null.
     */
    public static Object getConfigCenterProperty(String group, String property) {
        return WfConfigurationUtil.getConfigCenterVal(group + "." + property);
    }
}
