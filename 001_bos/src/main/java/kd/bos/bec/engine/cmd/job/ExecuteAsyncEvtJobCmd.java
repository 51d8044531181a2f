/*
 * Runs one asynchronous event job as a command, only if its stored state still allows it. execute
 * asks canExecute for a MsgStatus. For "async-event-dispatch" jobs, canExecute first reconciles
 * the incoming job with the local job table and the history table. An executable job goes to
 * executeJob, which runs it through the job manager, records it as completed with timing, and
 * reports a metric and a success event. A job that cannot run is logged, and a finished one gets a
 * close-time notification and, where needed, a corrected local state.
 */
package kd.bos.bec.engine.cmd.job;

import java.io.Serializable;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WfJobException;

/**
 * The job field is reassigned by canExecute when a matching local job is found, so later steps
 * work on the local copy rather than the one passed to the constructor.
 */
public class ExecuteAsyncEvtJobCmd implements Command<Object>, Serializable {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ExecuteAsyncEvtJobCmd.class);
	protected ExecuteJob job;

	public ExecuteAsyncEvtJobCmd(ExecuteJob job) {
		this.job = job;
	}

	@Override
	public Object execute(final CommandContext commandContext) {

		// A null job is logged and ignored; the command always returns null, whichever branch
		// runs.
		if (job == null) {
			log.error("ExecuteAsyncJobCmd Job is null!");
			return null;
		}

		MsgStatus info = canExecute(job, commandContext);
		if (info.canExecute()) {

			log.info(String.format("job[%s] is sutiable for executing because of [%s]",
					job.getId(), info.getMsg()));

			executeJob(commandContext, info.getLocalJob());

		} else {

			log.info(String.format("job[%s] is not sutiable for executing because of [%s]",
					job.getId(), info.getMsg()));

			// For COMPLETED or ERRORED, a local row still marked CREATED or PREEXECUTING is moved
			// to the reported state, so it is not picked up again. A close listener is also
			// registered for the job.
			if (info.isFinished()) {
				commandContext.addCloseListener(new JobFinishNotification(job));
				ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
				ExecuteJob localJob = localJobHandleStrategy.findJob(job.getId(), false);

				String state = localJob == null ? "" : localJob.getState();
				if (localJob != null && (JobStateEnum.CREATED.getNumber().equals(state)
						|| JobStateEnum.PREEXECUTING.getNumber().equals(state))) {
					localJob.setState(info.getResult());
					commandContext.getExecuteJobManager().saveOrUpdate(localJob);
				}

				log.warn(String.format("消息[%s]已经被处理,原因[%s]！", job.getId(), info.getMsg()));

			} else if (info.isExecuting()) {
				String errmsg = String.format("消息[%s]正在被执行，正常情况下不会走到这里.", job.getId());
				log.info(errmsg);
			}

			// The event type is JOB_EXECUTION_SUCCESS even though nothing ran; the message text
			// carries the reason it was skipped.
			if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
				Context.getProcessEngineConfiguration().getEventDispatcher()
						.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
								ActivitiEventType.JOB_EXECUTION_SUCCESS, job.getJobHandlerType(),
								String.format(ResManager.loadKDString("job[%1$s]目前无法处理，原因[%2$s]",
										"ExecuteAsyncJobCmd_1", "bos-wf-engine",
										new Object[0]), job.getId(), info.getMsg()),
								job));
			}

			return null;
		}

		return null;
	}

	/**
	 * localJob is non-null only when canExecute inserted the job into the local table on its first
	 * run; then a JobFinishNotification is also registered to run when the command context closes.
	 */
	private void executeJob(CommandContext commandContext, ExecuteJob localJob) {
		JobHandleStrategy handleStrategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType());
		// When a strategy exists for this source and type, the EXECUTING state and the current
		// trace id are persisted before the handler runs; with no strategy, execution goes ahead
		// without that update.
		if(handleStrategy != null) {
			job.setState(JobStateEnum.EXECUTING.getNumber());
			job.setRootTraceNo(RequestContext.get().getTraceId());
			handleStrategy.updateJobState(job, false);
		}

		log.debug("start Executing async job [" + job.getId() + "] really!");
		// The start time is read from the engine clock, so duration below uses the same clock as
		// endTime.
		long start = Context.getProcessEngineConfiguration().getClock().getCurrentTime().getTime();
		commandContext.getJobManager().execute(job);

		ExecuteJob tmp = job;
		if (localJob != null) {
			JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
			commandContext.addCloseListener(deleteOtherDBJob);
			tmp = localJob;
		}

		// These casts assume both job and tmp are EvtJobEntity instances whenever the handler type
		// is "async-event-dispatch".
		if("async-event-dispatch".equals(job.getJobHandlerType())) {
			((EvtJobEntity)tmp).setRootEventInstId(((EvtJobEntity)job).getRootEventInstId());
			// 本地消息没有biz_key时, 从当前消息同步一下
			if(WfUtils.isEmpty(((EvtJobEntity)tmp).getBizKey())) {
				((EvtJobEntity)tmp).setBizKey(((EvtJobEntity)job).getBizKey());
			}
		}


		// Both objects are marked COMPLETED, but only tmp is saved here. Duration is end minus
		// start in milliseconds, e.g. start 1000 and end 1250 give 250.
		tmp.setState(JobStateEnum.COMPLETED.getNumber());
		job.setState(JobStateEnum.COMPLETED.getNumber());
		tmp.setExceptionMessage(job.getExceptionMessage());
		tmp.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
		tmp.setDuration(tmp.getEndTime().getTime() - start);
		tmp.setSuccess(true);
		commandContext.getExecuteJobManager().saveOrUpdate(tmp);

		collectMessageData(tmp);

		log.debug("Executing async job successful [" + job.getId() + "]");

		if (commandContext.getEventDispatcher().isEnabled()) {
			commandContext.getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_SUCCESS,
							job.getJobHandlerType(),
							job.getJobHandlerConfiguration(), job));
		}
	}

	/**
	 * Sends a "becAsyncMessage"/"success" indicator with the process definition id and create date
	 * to the devops service.
	 */
	private void collectMessageData(AbstractJobEntity job) {
		IndicatorInfo indicatorInfo = new IndicatorInfo("becAsyncMessage", "success");
		indicatorInfo.addToSpecialProperty("procDefId", job.getProcessDefinitionId());
		indicatorInfo.addToSpecialProperty("createDate", job.getCreateDate());
		WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
	}

	/**
	 * 判断消息是否可以被执行
	 * 
	 * @return MsgStatus 返回检查结果状态 
	 * isExecuting: 状态结果是EXECUTING 
	 * isFinished:  状态结果是COMPLETED OR ERRORED
	 * canExecute:  状态结果是CREATED OR PREEXECUTING，可以执行
	 * 
	 */
	private MsgStatus canExecute(ExecuteJob wfJob, CommandContext commandContext) {
		try {

			// The incoming state is checked first; only CREATED or PREEXECUTING jobs go on to the
			// local-table lookup.
			MsgStatus ret = getRetState(wfJob);
			if (!ret.canExecute()) {
				return ret;
			}

			if ("async-event-dispatch".equals(job.getJobHandlerType())) {

				// 先判断本地表中是不是存在这个消息
				ILocalJobHandleStrategy localJobHandleStrategy = JobHandleStrategyFactory
						.getLocalJobHandleStrategy(wfJob.getJobType());
				localJobHandleStrategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
				ExecuteJob localJob = localJobHandleStrategy.findJob(wfJob.getId(), false);
				// A local row wins: it inherits the incoming trace number and executor, replaces
				// the job field, and its own state decides. This status carries no localJob.
				if (localJob != null) {
					// 根据消息id查询到，需要验证下状态
					localJob.setRootTraceNo(job.getRootTraceNo());
					localJob.setExecutor(job.getExecutor());
					job = localJob;
					ret = getRetState(localJob);
				} else {
					// 没有查询到，在判断下是不是本地数据库
					if (localJobHandleStrategy
							.isLocalJob(JobHandleStrategyFactory.getDBRouteKey(wfJob.getSource()))) {
						// 本地数据库的话，不应该查询不到的
						return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(),
								String.format(ResManager.loadKDString(
										"未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s],可能已经被删除",
										"ExecuteAsyncJobCmd_8", "bos-wf-engine",
										new Object[0]), wfJob.getSource(), wfJob.getId()));
					}

					// Otherwise the history table is checked, so a job already archived there is
					// judged by its archived state.
					ExecuteJob localHiJob = commandContext.getEvtHiJobEntityManager().findById(wfJob.getId());
					if (localHiJob != null) {
						ret = getRetState(localHiJob);
					} else {
						// 说明是第一次执行，数据库中也没有这个消息，先把消息插到本地表中
						localJobHandleStrategy.insertJobToLocal(wfJob);
						// First run: the job is inserted locally and its own state is returned
						// together with it as localJob.
						ret = new MsgStatus(wfJob.getState(),
								ResManager.loadKDString("第一次执行", "ExecuteAsyncJobCmd_3",
										"bos-wf-engine", new Object[0]),
								wfJob);
					}

				}

			}
			return ret;
		} catch (Exception e) {
			// Any failure during the checks is rethrown as WfJobException carrying the job id.
			throw new WfJobException(e, WFErrorCode.jobHandledError(), wfJob.getId(), e);
		}

	}

	private MsgStatus getRetState(ExecuteJob wfJob) {
		// A null state is treated as UNKNOWN, which then falls into the "already executed" branch.
		// Only a state string that JobStateEnum.of cannot map reaches the last branch.
		JobStateEnum state = wfJob.getState() == null ? JobStateEnum.UNKNOWN
				: JobStateEnum.of(wfJob.getState());
		if (state != null) {
			if (JobStateEnum.CREATED != state && JobStateEnum.PREEXECUTING != state) {
				if (JobStateEnum.EXECUTING == state) {
					return new MsgStatus(state.getNumber(),
							String.format(ResManager.loadKDString("正在被执行,状态是[%s]",
									"ExecuteAsyncJobCmd_5", "bos-wf-engine",
									new Object[0]), state.getName()));
				} else {
					return new MsgStatus(state.getNumber(), String.format(
							ResManager.loadKDString("已经执行,状态是[%s]", "ExecuteAsyncJobCmd_6",
									"bos-wf-engine", new Object[0]),
							state.getName()));
				}
			} else {
				return new MsgStatus(state.getNumber(),
						ResManager.loadKDString("状态OK,可以执行", "ExecuteAsyncJobCmd_4",
								"bos-wf-engine", new Object[0]));
			}
		} else {
			return new MsgStatus(JobStateEnum.UNKNOWN.getNumber(), String.format(
					ResManager.loadKDString(
							"未知原因，无法从dbRouteKey[%1$s]中查询到Job[%2$s]或者state不正确",
							"ExecuteAsyncJobCmd_7", "bos-wf-engine", new Object[0]),
					wfJob.getSource(), wfJob.getId()));
		}
	}

	/**
	 * Holds a state number, a readable reason and, optionally, the job inserted locally.
	 * canExecute, isExecuting and isFinished test disjoint sets of states; any other state, such
	 * as UNKNOWN, satisfies none of them.
	 */
	private static class MsgStatus {

		private String result;
		private String msg;

		private ExecuteJob localJob;

		public MsgStatus(String ret, String msg, ExecuteJob localJob) {
			this.result = ret;
			this.msg = msg;
			this.localJob = localJob;
		}

		public MsgStatus(String ret, String msg) {
			this.result = ret;
			this.msg = msg;
		}

		public boolean isExecuting() {
			return JobStateEnum.EXECUTING.getNumber().equals(result);
		}

		public boolean isFinished() {
			return JobStateEnum.COMPLETED.getNumber().equals(result)
					|| JobStateEnum.ERRORED.getNumber().equals(result);
		}

		public boolean canExecute() {
			return JobStateEnum.CREATED.getNumber().equals(result)
					|| JobStateEnum.PREEXECUTING.getNumber().equals(result);
		}

		public String getResult() {
			return this.result;
		}

		public String getMsg() {
			return this.msg;
		}

		public ExecuteJob getLocalJob() {
			return this.localJob;
		}

	}
}
