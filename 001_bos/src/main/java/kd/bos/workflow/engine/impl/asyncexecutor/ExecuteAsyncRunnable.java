/*
 * Runs one job by passing an ExecuteAsyncJobCmd for it to the configuration's command executor,
 * and sends any failure to JobUtil.handleFailedJob after logging it.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ExecuteAsyncJobCmd;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Runs one workflow job; a failure is handed to the failed-job handling.
 */
public class ExecuteAsyncRunnable implements Runnable {

    private static final Log log = LogFactory.getLog(ExecuteAsyncRunnable.class);

    protected ExecuteJob job;
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public ExecuteAsyncRunnable(ExecuteJob job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void run() {
        // Catching Throwable means errors as well as exceptions reach the failed-job handling
        // instead of escaping run().
        try {
            processEngineConfiguration.getCommandExecutor().execute(new ExecuteAsyncJobCmd(job));
        } catch (Throwable exception) {
            log.debug(String.format("Job %s failed: %s", job.getId(), WfUtils.getExceptionStacktrace(exception)));
            // Logging comes first, so the failure's stack trace is kept even if this handling
            // throws.
            JobUtil.handleFailedJob(processEngineConfiguration, job, exception);
        }
    }
}
