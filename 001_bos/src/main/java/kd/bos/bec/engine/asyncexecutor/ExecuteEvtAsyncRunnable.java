/*
 * Runs one asynchronous event job through the engine's command executor by wrapping it in
 * ExecuteAsyncEvtJobCmd. If execution throws, the failure goes to EvtJobUtil.handleFailedJob. A
 * KDException is raised to the caller only when that handling fails too.
 */
package kd.bos.bec.engine.asyncexecutor;

import kd.bos.bec.engine.cmd.job.ExecuteAsyncEvtJobCmd;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;

public class ExecuteEvtAsyncRunnable implements Runnable {

    private static Log log = LogFactory.getLog(ExecuteEvtAsyncRunnable.class);

    protected ExecuteJob job;
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * This constructor leaves job null, so run() only logs an error and returns unless something
     * sets the protected job field.
     */
    public ExecuteEvtAsyncRunnable(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ExecuteEvtAsyncRunnable(ExecuteJob job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public void run() {
        if (job == null) {
            log.error("ExecuteAsyncRunnable Job is null!");
            return;
        }
        try {
            processEngineConfiguration.getCommandExecutor().execute(new ExecuteAsyncEvtJobCmd(job));
        } catch (Throwable exception) {
            try {
                String message = "Job " + job.getId() + " failed to execute, error msg is [" + WfUtils.getExceptionStacktrace(exception) + "],try to handle failed job.";
                log.debug(message);
                handleFailedJob(exception);
            } catch (Exception e) {
                // The logged text reports the original execution failure, while the thrown
                // KDException carries e, the failure from handling it.
                String message = "Job " + job.getId() + " failed to retry, error msg is [" + WfUtils.getExceptionStacktrace(exception) + "], will throw exceptions to jobprocess.";
                log.warn(message);

                throw new KDException(e, WFErrorCode.jobExecutingError(),
                        new Object[]{job.getId(), WfUtils.getExceptionStacktrace(e)});
            }

        }
    }


    /**
     * Overridable hook; by default it passes this runnable's configuration and job to EvtJobUtil.
     */
    protected void handleFailedJob(final Throwable exception) {
        EvtJobUtil.handleFailedJob(processEngineConfiguration, job, exception);
    }

}
