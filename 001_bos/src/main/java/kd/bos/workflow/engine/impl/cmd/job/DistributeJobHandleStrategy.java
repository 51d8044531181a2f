/*
 * Handles workflow jobs for distributed dispatch. Message payloads become jobs loaded through
 * JobDAO, and finished jobs are deleted at once. findExpiredJobs scans expired jobs and skips any
 * whose root job holds a distributed lock. Jobs with no retries left move to dead-letter storage
 * under a cache marker; the rest are re-locked, lose one retry and are written back in one batch
 * update. setProcessEngineConfiguration must come before findExpiredJobs, and setSource before the
 * lookup and update methods that use dbRouteKey.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 分布式调度
 */
public class DistributeJobHandleStrategy implements JobHandleStrategy {
	protected Log logger = LogFactory.getLog(this.getClass());
	private ProcessEngineConfigurationImpl pf;
	/**
	 * Set from the source by setSource and null until then; findJob, updateJobState and
	 * updateJobErrorMsg route by it, while findExpiredJobs uses its own dbKey argument.
	 */
	private String dbRouteKey;

	@Override
	public  void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration){
		this.pf = processEngineConfiguration;
	}

	@Override
	public void setSource(String source) {
		this.dbRouteKey = JobHandleStrategyFactory.getDBRouteKey(source);
	}

	/**
	 * 将消息中字段转换为 jobEntity
	 *
	 * @param jsonObject
	 * @return
	 */
	@Override
	public JobEntity extraMessageToJob(Map jsonObject) {
		// A null map yields no job. The request context is restored first, so the later database
		// read runs under the sender's context.
		if (jsonObject != null) {
			// 还原 RequestContext
			String configuration = (String) jsonObject.get("jobHandlerConfiguration");
			if (WfUtils.isNotEmpty(configuration))
				WfUtils.restoreRequestContext(configuration);
			// 消息中字段对应着 jobentity 的字段
			Long id = (Long) jsonObject.get("id");
			String entityNumber = (String) jsonObject.get("entityNumber");
			// A job the cache lists as withdrawn or deleted for this entity is dropped with null
			// and never loaded.
			if (WfCacheHelper.existWithdrawDeleteBizJobs(entityNumber, id))
				return null;
			// 不走缓存，直接从数据库获取 job
			return findJob(id, false);
		}
		return null;
	}

	/**
	 * 根据策略处理消息投递的任务
	 *
	 * @param jobEntity
	 */
	@Override
	public void notifyJobFinished(ExecuteJob jobEntity) {
		// 当前采用同步清除
		deleteJob(jobEntity);
	}

	/**
	 * 删除信息
	 *
	 * @param jobEntity
	 */
	@Override
	public void deleteJob(ExecuteJob jobEntity) {
		// The DAO is a shared singleton looked up on each call.
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		dao.deleteJob((JobEntity) jobEntity);
	}


	/**
	 * 根据jobid 获取job实体信息,
	 *
	 * @param id
	 * @return
	 */
	@Override
	public JobEntity findJob(Long id, boolean cache) {
		JobDAO jobDao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		return jobDao.findById(id, dbRouteKey);
	}
	
	/**
	 * 从表中获取过期的job
	 * @return
	 */
	@Override
	public List<JobEntity> findExpiredJobs(String dbKey) {
		// result holds the jobs re-leased for sending, and params holds one update row for each of
		// them; both grow together and are flushed in a single batch.
		List<JobEntity> result = new ArrayList<>();
		JobDAO jobDao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		List<JobEntity> ret = jobDao.findExpiredJobs(dbKey);
		List<Object[]> params = new ArrayList<>();
		if (ret != null && ret.size() > 0) {
			boolean executing;
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			for (JobEntity entity : ret) {
				// 跳过id为空的job
				if (WfUtils.isEmpty(entity.getId()))
					continue;
				// A lock held on the root job id means the job is running elsewhere, so it gets no
				// new message and no update row.
				DLockInfo tmp = DLock.getLockInfo(String.format("wf/jobexecute/%s",entity.getRootJobId()));
				if (tmp != null) {
					this.logger.debug(String.format("job[%s] 正在被执行,不会重复发送消息。", entity.getId()));
					continue;
				}
				executing = false;
				// jvm内缓存中存在执行状态则将job状态设置为 PREEXECUTING
				if (WfCacheHelper.isCurrentExecuting(entity.getId(), entity.getBusinessKey())) {
					// 首先删除缓存中的数据,设置 请求执行  状态
					WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
					// Set when the cache still shows the job as running; in the retry branch this
					// forces state PREEXECUTING.
					executing = true;
					this.logger.debug(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", entity.getId()));
				}
				try {
					// retry <= 0 时移入死信任务并删除
					if (entity.getRetries() < 1) {

						// Stays null when no error message was stored, so the dead-letter entry is
						// built without a cause.
						WFEngineException e = null;
						if (WfUtils.isNotEmpty(entity.getExceptionMessage())) {
							e = new WFEngineException(
									new RuntimeException(entity.getExceptionMessage()),
									WFErrorCode.jobUnKnowError(),
									ResManager.loadKDString("未知异常", "DistributeJobHandleStrategy_1", "bos-wf-engine"));
						}
						// The marker is per job id. Only a positive result from the put lets this
						// call move the job, and flag ensures the finally block removes only a
						// marker this call placed.
						String markId = String.format("wf/movetodeadjob/%s", entity.getId());
						boolean flag = false;
						try {
							// 通过执行标记防止同一job被重复移动
							if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
								flag = true;

								// Dead-letter rows are looked up by root job id, so a job whose
								// root already has one is not inserted twice.
								DeadLetterJobEntity deadJob = this.pf.getCommandExecutor().execute(
										new GetSingleEntityCmd(entity.getRootJobId(),
												"wf_deadletterjob"));
								// dead letter job not exist
								if (deadJob == null) {
									// The dead-letter insert runs under a config that requires a
									// new transaction.
									CommandConfig commandConfig= this.pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
									this.pf.getCommandExecutor().execute(commandConfig, new DeadLetterJobLastHandleCmd(entity, e, true));
								}
								// The expired job is deleted whether or not a dead-letter row
								// already existed.
								this.deleteJob(entity);
							}
						} finally {
							if (flag){
								WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
							}
						}
					} else {
						gregorianCalendar.setTime(this.pf.getClock().getCurrentTime());
						// Calendar field 12 is MINUTE: with the clock at 10:00 and a lock time of
						// 5, the lock expires at 10:05.
						gregorianCalendar.add(12, this.pf.getAsyncJobLockTimeInMinutes());
						entity.setLockExpirationTime(gregorianCalendar.getTime());
						entity.setLockOwnerId(this.pf.getAsyncExecutor().getLockOwner());
						// This branch needs retries of at least 1, so retries < 2 means exactly 1:
						// a job at its last retry that is still marked EXECUTING is treated as
						// interrupted.
						executing = executing || (entity.getRetries() < 2 && JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState()));
						if(executing)
							entity.setState(JobStateEnum.PREEXECUTING.getNumber());
						// For example, 3 retries become 2; a job left at 0 goes to dead letter on
						// a later scan.
						entity.setRetries(entity.getRetries() - 1);
						// Row values in order: expiration, owner, retries, state, id.
						params.add(new Object[]{entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(), entity.getState(), entity.getId()});
						result.add(entity);
					}
				} catch (Exception e) {
					// A failure on one job is logged and the loop goes on; that job gets no update
					// row and is not returned.
					this.logger.error(String.format("job[%s] occurs error when acquiring query in distributejob, error msg is [%s]"
							, entity.getId(), e.getMessage()));
				}
			}
			// No batch update runs when no job was re-leased.
			if (!params.isEmpty())
				jobDao.update(dbKey, params);
		}
		return result;
	}

	@Override
	public void updateJobState(ExecuteJob wfJob, boolean cache) {
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		dao.updateState(this.dbRouteKey, wfJob);
	}

	@Override
	public void updateJobErrorMsg(Long jobId, String error) {
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		dao.updateErrorMsg(this.dbRouteKey, jobId, error);
	}
}
