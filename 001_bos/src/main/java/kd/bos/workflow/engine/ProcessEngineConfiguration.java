package kd.bos.workflow.engine;

import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.runtime.Clock;

/**
 * The settings of a process engine.
 */
public abstract class ProcessEngineConfiguration {

    /**
     * The lock time defaults to 5 minutes and both retry waits to 10. The fields are protected so
     * subclasses can assign other values.
     */
    protected int asyncJobLockTimeInMinutes = 5;
    protected int asyncFailedJobWaitTime = 10;
    protected int defaultFailedJobWaitTime = 10;

    public abstract Clock getClock();

    public int getAsyncJobLockTimeInMinutes() {
        return asyncJobLockTimeInMinutes;
    }

    /**
     * Minutes a failed asynchronous job waits before its retry.
     */
    public int getAsyncFailedJobWaitTime() {
        return asyncFailedJobWaitTime;
    }

    /**
     * Minutes a failed job with a due date waits before its retry.
     */
    public int getDefaultFailedJobWaitTime() {
        return defaultFailedJobWaitTime;
    }

    /**
     * The service of the engine's to-dos and messages.
     */
    public abstract MessageService getMessageService();
}
