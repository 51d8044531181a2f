/*
 * Saves and deletes engine jobs using the stored engine configuration. Saves go through its
 * command executor, and deletes go to the entity manager matching the job's concrete type.
 */
package kd.bos.workflow.engine.runtime;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class ExecuteJobManager {
	
	protected static Log logger = LogFactory.getLog(ExecuteJobManager.class);
		
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	
	public ExecuteJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}
	
	public void saveOrUpdate(ExecuteJob job) {
		// Inside an active command, SaveEntityCmd runs directly on that command context. Otherwise
		// it goes through the configured command executor.
		if(Context.getCommandContext() != null) {
			new SaveEntityCmd<>(job).execute(Context.getCommandContext());
		}else {
			processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd(job));
		}
	}
	
	public void delete(ExecuteJob job) {
		// EvtJobEntity is tested before JobEntity. Null or any other job type deletes nothing and
		// is only logged at debug level.
		if(job instanceof EvtJobEntity) {
			processEngineConfiguration.getEvtJobEntityManager().delete((EvtJobEntity)job);
		}else if(job instanceof JobEntity) {
			processEngineConfiguration.getJobEntityManager().delete((JobEntity)job);
		}else {
			logger.debug(String.format("delete job[%s] error ! ", job == null ? null : String.format("%s-%s", job.getId(),job.getClass())));
		}
	}

}
