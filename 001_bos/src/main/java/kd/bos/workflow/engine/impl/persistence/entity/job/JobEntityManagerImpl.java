/*
 * Stores, deletes and looks up workflow jobs, and picks the due jobs that a scheduler should run
 * next. Most lookups keep only live jobs, in the created, pre-executing or executing states, and
 * some also narrow the selected columns. findJobsToExecute reads two config-center values, runs a
 * time-window query and skips jobs whose root job holds a distributed lock. It moves exhausted
 * jobs to dead-letter handling, resets or decrements the rest and writes them back in a single
 * batch update. Deleting a job keeps the owning execution's job counter in step when execution
 * entity counting is on.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.DeadLetterJobLastHandleCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.SuspendJobsByProcInstMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class JobEntityManagerImpl extends AbstractEntityManager<JobEntity> implements JobEntityManager {

    /**
     * One matcher instance shared by every call, passed to getList with the process instance id
     * when jobs are looked up by process instance.
     */
    private SuspendJobsByProcInstMatcher suspendJobMatcher = new SuspendJobsByProcInstMatcher();

    public JobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    public JobEntityImpl create(String dynObjTypeName) {
        return new JobEntityImpl(dynObjTypeName);
    }

    @Override
    public boolean insertJobEntity(JobEntity timerJobEntity) {
        return doInsert(timerJobEntity, true);
    }
    @Override
    public void insert(JobEntity jobEntity, boolean fireCreateEvent) {
       doInsert(jobEntity, fireCreateEvent);
    }

    /**
     * Both public insert paths go through here, so every inserted job gets a root job id.
     */
    protected boolean doInsert(JobEntity jobEntity, boolean fireCreateEvent) {
       super.insert(jobEntity, fireCreateEvent);
       //如果root任务为空，默认是自己的任务
       if (WfUtils.isEmpty(jobEntity.getRootJobId())) {
    	   jobEntity.setRootJobId(jobEntity.getId());
       }
       return true;
    }

    @Override
    public List<JobEntity> findJobsToExecute(Page page) {
        List<JobEntity> result = new ArrayList<JobEntity>();
        // The acquire window is derived from two config-center values, acquireStep in days and
        // acquire.limit in rows. A missing or non-numeric value keeps the default of 2 or 200.
        Date now = getClock().getCurrentTime();
        Object val = WfConfigurationUtil.getConfigCenterVal("acquireStep");
        int step = 2;
        try {
			if (val != null) {
				step = Integer.parseInt(String.valueOf(val));
			}
		} catch (Exception e) {
			logger.warn("val在step类型转换时出错！原因：%s" + e.getMessage());
		}
        val = WfConfigurationUtil.getConfigCenterVal("acquire.limit");
        int limit = 200;
        try {
			if (val != null) {
				limit = Integer.parseInt(String.valueOf(val));
			}
		} catch (Exception e) {
			logger.warn("val在limit类型转换时出错！原因：%s" + e.getMessage());
		}

        // With step 2, the window starts 2 × 86,400,000 = 172,800,000 ms before now. The long
        // literals keep the product in long arithmetic even when step is large.
        Date startTime = new Date(now.getTime() - step * 24L * 60L * 60L * 1000L);

        List<String> param = new ArrayList<>();
        param.add(JobStateEnum.CREATED.getNumber());
        param.add(JobStateEnum.PREEXECUTING.getNumber());
        param.add(JobStateEnum.EXECUTING.getNumber());
        // Only jobs whose lock expired inside the window and that are still live are read, oldest
        // expiry first, so the longest-waiting jobs come first when the limit is hit.
        EntityQueryBuilder<JobEntity> eb = createQueryBuilder()
                .addFilter("lockExpirationTime", ">=", startTime)
                .addFilter("lockExpirationTime", "<=", now)
                .addFilter("state", "in", param)
                .orderBy("lockExpirationTime asc")
                .setLimit(limit );

        List<JobEntity> ret = findByQueryBuilder(eb, false);
        List<Object[]> params = new ArrayList<>();
        if (ret != null && ret.size() > 0) {
            for (JobEntity entity : ret) {
                if (WfUtils.isEmpty(entity.getId())) {
                    continue;
                }
                // A held lock on the root job means a job in that chain is running now, so this
                // job is left out of the batch.
                DLockInfo tmp = DLock.getLockInfo(String.format("wf/jobexecute/%s", entity.getRootJobId()));
                if (tmp != null) {
                    logger.debug(String.format("job[%s] 正在被执行,不会重复发送消息。", entity.getId()));
                    continue;
                }
                boolean executing = false;
                // A leftover executing mark in the cache is cleared, and the job is flagged so it
                // is reset to pre-executing below.
                if (WfCacheHelper.isCurrentExecuting(entity.getId(), entity.getBusinessKey())) {
                    WfCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
                    executing = true;
                    logger.debug(String.format("job[%s] 正在被执行,这么罕见的情况都被你遇到了，在执行消息的过程中，服务停止了，此时job被锁定，标志无法解除，只能手工处理了。", entity.getId()));
                }
                try {
					// With retries at 0 or below, the job is not returned; it goes to dead-letter
					// handling. A stored exception message is wrapped so that handling gets a
					// cause.
					if (entity.getRetries() < 1) {
					    WFEngineException e = null;
					    if (WfUtils.isNotEmpty(entity.getExceptionMessage())) {
					        e = new WFEngineException(new RuntimeException(entity.getExceptionMessage()), WFErrorCode.jobUnKnowError(),
				                    ResManager.loadKDString("未知异常,可能后台调度或MQ出现异常，导致无法处理，请尝试手工激活异常。","JobEntityManagerImpl_1","bos-wf-engine",new Object[0]));
					    }
					    String markId = String.format("wf/movetodeadjob/%s", entity.getId());
					    boolean flag = false;
					    try {
					        // The cache marker lets only one caller run the dead-letter command
					        // for a job. A result of 0 or less means another caller holds it, and
					        // the marker is removed only by the caller that set it.
					        if (WfCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
					            flag = true;
					            new DeadLetterJobLastHandleCmd(entity, e, false).execute(Context.getCommandContext());
					        }
					    } finally {
					        if (flag) {
					            WfCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
					        }
					    }
					    continue;
					}
					JobUtil.setJobLockProperty(entity, processEngineConfiguration, getAsyncExecutor());
					// 仍处于执行状态的作业重置为预执行
					executing = executing || (entity.getRetries() < 2 && JobStateEnum.EXECUTING.getNumber().equalsIgnoreCase(entity.getState()));
					if (executing) {
					    entity.setState(JobStateEnum.PREEXECUTING.getNumber());
					}
					entity.setRetries(entity.getRetries()-1);
					// The array order (lock expiry, lock owner, retries, state, id) is the order
					// JobDAO.update receives for each row, so it must match that statement. The
					// lock fields were just set by JobUtil.setJobLockProperty.
					params.add(new Object[] { entity.getLockExpirationTime(), entity.getLockOwnerId(),
					        entity.getRetries(), entity.getState(), entity.getId() });
					result.add(entity);
				} catch (Exception e) {
					logger.error(String.format("job[%s] occurs error when acquiring query in wfs job, error msg is [%s]", entity.getId(), e.getMessage()));
				}

            }
        }
        // All changed jobs are written back in one batch, and only when at least one job was
        // taken.
        if (!params.isEmpty()) {
            JobDAO jobDao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
            jobDao.update(DBRoute.workflow.getRouteKey(), params);
        }
        return result;
    }

    @Override
    public List<JobEntity> findJobsByExecutionId(Long executionId) {
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter("executionId", executionId)
                .addFilter("state","in", new String[]{JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()});
        List<JobEntity> ret = findByQueryBuilder(eb);
        return ret;
    }

    @Override
    public List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId) {
        return findJobsByProcessInstanceId(processInstanceId, null);
    }

    @Override
    public List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId, String fields) {
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter("processInstanceId", processInstanceId)
                .addFilter("state","in", new String[]{JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()});
        if (WfUtils.isNotEmpty(fields)) {
            eb.setSelectFields(fields);
        }
        // The query goes through getList with the shared matcher and the process instance id, not
        // a plain query as in findJobsByProcInstId.
        return getList(eb, suspendJobMatcher, processInstanceId, true);
    }

    @Override
    public List<JobEntity> findJobByMsgTypeAndBusKey(String[] type, String businessKey) {
        List<JobEntity> list = new ArrayList<>();
        // A null or empty type array returns an empty list without querying.
        if (type != null && type.length > 0) {
            QFilter q1 = new QFilter("businessKey", "=", businessKey);
            QFilter q2 = new QFilter("jobHandlerType", "in", type);
            QFilter q3 = new QFilter("state", "in", new String[]{ JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()});
            QFilter[] q = new QFilter[]{q1,q2,q3};
            list = findByQueryFilters(q);
        }
        return list;
    }
    @Override
    public void delete(JobEntity jobEntity) {
       super.delete(jobEntity);
       // The deleted event is built and sent only when the engine's event dispatcher is enabled.
       if (getEventDispatcher().isEnabled()) {
            getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, this));
        }
    }

    public void delete(JobEntity entity, boolean fireDeleteEvent) {
        // The execution's job counter is lowered by one only if the job has an execution and
        // counting is on both globally and for that execution; for example, a count of 3 becomes 2
        // before the row is deleted.
        if (WfUtils.isNotEmpty(entity.getExecutionId())) {
	        if (isExecutionRelatedEntityCountEnabledGlobally()) {
	            CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(entity.getExecutionId());
	            if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
	                executionEntity.setJobCount(executionEntity.getJobCount() - 1);
	            }
	        }
        }

        super.delete(entity, fireDeleteEvent);
    }


    /**
     * Drops the job from its execution's job list. Nothing happens when there is no execution id
     * or no execution is found.
     */
    protected void removeExecutionLink(JobEntity jobEntity) {
        if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
            ExecutionEntity execution = getExecutionEntityManager().findById(jobEntity.getExecutionId());
            if (execution != null) {
                execution.getJobs().remove(jobEntity);
            }
        }
    }

    @Override
    public Class<? extends JobEntity> getManagedEntityClass() {
        return JobEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The default column list, used by the lookups below when the caller passes no field list.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,retries,entityNumber,businessKey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo,executor,success,endTime,duration,state,source,rootJobId,biztraceno,orgunitid,orgviewid";
    }
    
    @Override
	public JobEntity findLastestJobByRootJobId(Long rootJobId) {
    	// Sorting by creation date descending makes the first row the newest job of the chain.
    	// null is returned when the chain has no jobs.
    	EntityQueryBuilder eb = createQueryBuilder().addFilter("rootJobId", rootJobId).orderBy("createDate desc");
    	 List<JobEntity> list = findByQueryBuilder(eb);
    	 if (list != null && list.size() > 0) {
    		 return list.get(0);
    	 }
		return null;
	}

	@Override
	public void deleteJobByBusinessKey(String businessKey) {
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey) };
    	// Deletes every job row with this business key, whatever its state.
    	deleteByFilters(filters);
	}


    @Override
	public List<JobEntity> findJobsByProcInstId(Long procInstId, String fields) {
        EntityQueryBuilder<JobEntity> queryBuilder=createQueryBuilder();
        queryBuilder.addFilter("processInstanceId", procInstId);
        queryBuilder.addFilter("state", "in", new String[]{JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()});
        // Queries directly, with no cache matcher, and falls back to the full default column list
        // when no fields are given.
        queryBuilder.setSelectFields(WfUtils.isNotEmpty(fields)? fields : getSelectFields());
        return findByQueryBuilder(queryBuilder);
	}

	@Override
	public List<JobEntity> findJobsByBusinessKey(String businessKey, String fields) {
	    EntityQueryBuilder eb = createQueryBuilder()
	            .addFilter("businessKey", businessKey)
	            .addFilter("state", "in",
                new String[]{JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()})
	            .setSelectFields(WfUtils.isEmpty(fields)? getSelectFields() : fields);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields) {
        // The key list is copied into an array for the in-filter, so the list must not be null.
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter("businessKey", "in", businessKeys.toArray(new String[businessKeys.size()]))
                .addFilter("state", "in",
                        new String[]{JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber()})
                .setSelectFields(WfUtils.isEmpty(fields)? getSelectFields() : fields);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<JobEntity> findFinshedJobsByBusinessKeys(List<String> businessKeys) {
     // Finished here means completed or errored, the reverse of the live-state lookups above.
     EntityQueryBuilder<JobEntity> eb = createQueryBuilder().addFilter("businessKey", "in", businessKeys)
     		.addFilter("state","in", new String[] { JobStateEnum.COMPLETED.getNumber(),JobStateEnum.ERRORED.getNumber() });
 		return findByQueryBuilder(eb);
        
    }

	@Override
	public List<JobEntity> findFinshedJobsByEntityNumbersAndBusinessKeys(List<String> entityNumbers,List<String> businessKeys) {
		// Finished jobs are also restricted to the given entity numbers, and jobs with handler
		// type delay-broadcast are left out. The result is ordered by id ascending.
		EntityQueryBuilder<JobEntity> eb = createQueryBuilder().addFilter("businessKey", "in", businessKeys)
				.addFilter("state", "in",
						new String[] { JobStateEnum.COMPLETED.getNumber(),JobStateEnum.ERRORED.getNumber()})
				.addFilter("entityNumber", "in", entityNumbers)
				.addFilter("jobHandlerType","!=","delay-broadcast")
				.orderBy("id asc");
		return findByQueryBuilder(eb);    
		}

}
