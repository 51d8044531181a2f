/*
 * Skips the execution's current task and moves the process on, or, when no task exists, moves the
 * execution on directly. Variables are first narrowed by the "dynType" value. That value decides
 * whether sub-process instances under call activities are abandoned and whether reactivating a
 * suspended process cascades. When a task exists, the skip runs under a distributed lock keyed by
 * the task id. Suspended processes are reactivated before or alongside the skip.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 特殊处理：跳转
 * */
public class SkipTaskAndContinueCmd implements Command<Void> {

	/**
	 * Captured from the execution at construction, so a later change to the execution's current
	 * task is not seen by execute.
	 */
	private Long currentTaskId;

	private Long curUserId;

	private Map<String, Object> variables;

	private ExecutionEntity execution;

	/**
	 * Stays false when the three-argument constructor is used, so no reactivation step runs.
	 */
	private boolean isSuspendProcess;

	private Log log = LogFactory.getLog(getClass());

	public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables) {
		this.execution = execution;
		this.currentTaskId = execution.getCurrentTaskId();
		this.curUserId = curUserId;
		this.variables = variables;
	}

	public SkipTaskAndContinueCmd(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
			boolean isSuspendProcess) {
		this.execution = execution;
		this.currentTaskId = execution.getCurrentTaskId();
		this.curUserId = curUserId;
		this.variables = variables;
		this.isSuspendProcess = isSuspendProcess;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		log.debug("SkipTaskAndContinueCmd");
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		// If the task id no longer resolves, the first task found for the execution is used; if
		// that also fails, task stays null and the no-task branch runs.
		TaskEntity task = commandContext.getTaskEntityManager().findById(currentTaskId);
		if (task == null) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager()
					.findTasksByExecutionId(execution.getId());
			if (tasks != null && tasks.size() > 0) {
				task = tasks.get(0);
			}
		}

		// The map is replaced with the variables relevant to the current node, and every later
		// step reads this narrowed map.
		variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(execution, variables);
		Object type = variables.get("dynType");
		// For example, dynType "abortByParentProcessJump" gives cascade false, while "dynJump" or
		// a missing dynType gives cascade true.
		boolean cascade = !isDynTypeFromParent(type);

		if (task == null) {
			// 放弃变量传递
			DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(execution);
			// With no task to carry them, the variables are stored on the execution itself.
			execution.setVariablesLocal(variables);
			// skip the task and continue

			String skipReason = (String)execution.getVariable("skipReason");
			String executionType = (String)execution.getVariable("executionType");
			commandContext.getHistoryManager().recordActivityExecutionType(execution,executionType,skipReason);

			boolean isCallActivity = execution.getCurrentFlowElement() instanceof CallActivity;
			log.debug(isCallActivity + "");
			// A call activity only continues here when no execution with the same business key
			// points to this one as its super execution.
			if (isCallActivity && isSubprocessFinished(commandContext)) {
				log.debug("skip by callActivity");
				if (isSuspendProcess) {
					// 流程处于挂起状态，先激活流程
					new ActivateProcessInstanceCmd(execution.getProcessInstanceId()).execute(commandContext);
				}
				ExecutionEntity parent = execution.getParent();
				// A non-scope multi-instance root parent also receives the variables.
				if (parent != null && !parent.isScope() && parent.isMultiInstanceRoot()) {
					parent.setVariablesLocal(variables);
				}
				taskHelper.planExecutionOperationAsync(commandContext, execution);
				return null;
			}

			String callActivityDynType = getCallActivityFinishedDynType(type);
			// A bill task, or any non-call-activity element, is treated as a call activity when a
			// sub-process instance hangs off this execution.
			if (!isCallActivity||execution.getCurrentFlowElement() instanceof BillTask) {
				ExecutionEntity subE = commandContext.getExecutionEntityManager()
						.findSubProcessInstanceBySuperExecutionId(execution.getId());
				if (subE != null) {
					isCallActivity = true;
				}
			}

			List<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager()
					.findChildExecutionsBySuperExecId(execution.getId());

			// 子流程等待(中止)子任务
			if (callActivityDynType != null && isCallActivity && CollectionUtil.isNotEmpty(childExecutions)) {
				log.debug("skip By sub proc");
				// The parent is passed, so its parent's children are the siblings scanned for
				// sub-processes to abandon.
				abandonCallActivity(commandContext, callActivityDynType, execution.getParent());
				if (isSuspendProcess) {
					// 激活流程
					new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade).execute(commandContext);
				}
				return null;
			}

			log.debug(execution.toString() + ":skip by comment");
			// A suspended process is only reactivated here; otherwise the execution's next
			// operation is planned.
			if (isSuspendProcess) {
				new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade).execute(commandContext);
			} else {
				taskHelper.planExecutionOperationAsync(commandContext, execution);
			}
			return null;
		}

		// With a task present, sub-processes under the siblings of this execution (itself
		// included) are abandoned before the lock is taken.
		String callActivityDynType = getCallActivityFinishedDynType(type);
		if (callActivityDynType != null) {
			abandonCallActivity(commandContext, callActivityDynType, execution);
		}

		// The lock key includes the task id, so two skips or completions of the same task do not
		// run at once.
		try (DLock lock = DLock.create(String.format("wf/taskcomplete/%s", task.getId()),
				String.format(ResManager.loadKDString("跳转[%1$s]", "SkipTaskAndContinueCmd_1", "bos-wf-engine", new Object[0]), task.getId()))
				.fastMode()) {
			// 60000 is passed as the wait; on failure a business exception tells the user the task
			// may be in progress.
			boolean lockNotNeededOrSuccess = lock.tryLock(60000);
			if (!lockNotNeededOrSuccess) {
				throw new KDBizException(
						ResManager.loadKDString("当前任务已被锁定，可能正在处理中，请稍后再试。", "WorkflowServiceImpl_51", "bos-wf-engine", new Object[0]));
			}

			if (isSuspendProcess) {
				// A displayed task with no running dead-letter job is reactivated and then skipped
				// as usual.
				if (task.isDisplay() && !existRunningDeadLetterJob(commandContext, execution.getProcessInstanceId())) {
					new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade).execute(commandContext);
					task.setVariablesLocal(variables);
					taskHelper.skipTask(task, curUserId, variables);
				} else {
					// In the other suspended cases the task is not skipped; only its variables are
					// set, the process is reactivated and the execution type is recorded.
					task.setVariablesLocal(variables);
					new ActivateProcessInstanceByProcessInstanceIdCmd(execution.getProcessInstanceId(), cascade).execute(commandContext);
					String skipReason = (String)variables.get("skipReason");
					String executionType = (String)variables.get("executionType");
					commandContext.getHistoryManager().recordActivityExecutionType(execution, executionType,skipReason);
				}
			} else {
				task.setVariablesLocal(variables);
				taskHelper.skipTask(task, curUserId, variables);
			}
		}

		return null;
	}
	
	/**
	 * True when no execution matches both this business key and this execution as super execution.
	 */
	private boolean isSubprocessFinished(CommandContext commandContext) {
		QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", execution.getBusinessKey()),
				new QFilter("superExecutionId", "=", execution.getId()), };
		boolean existSubExe = commandContext.getExecutionEntityManager().exist(filters);
		return !existSubExe;
	}

	private boolean existRunningDeadLetterJob(CommandContext commandContext, Long processInstanceId) {
		return commandContext.getDeadLetterJobEntityManager().existRunningDeadLetterJob(processInstanceId);
	}

	/*
	 * 设置parentExecution的变量，并中止其兄弟执行下子流程节点对应的子流程实例
	 * */
	private void abandonCallActivity(CommandContext commandContext, String callActivityDynType,
			ExecutionEntity parentExecution) {
		// The variables are written to the given execution before any sibling is scanned, even if
		// none are found.
		parentExecution.setVariablesLocal(variables);
		ExecutionEntity childProcInstExecution = null;
		// Siblings are the children of the given execution's parent, which includes the given
		// execution itself.
		List<ExecutionEntity> siblingExecutions = commandContext.getExecutionEntityManager()
				.findChildExecutionsByParentExecutionId(parentExecution.getParentId());
		if (siblingExecutions == null || siblingExecutions.isEmpty()) {
			log.debug(String.format("Execution %s has no siblings, parent %s.", execution.getId(),
					parentExecution.getParentId()));
			return;
		}

		for (ExecutionEntity siblingExecution : siblingExecutions) {
			Long siblingExecutionId = siblingExecution.getId();
			FlowElement ele = siblingExecution.getCurrentFlowElement();
			// For a bill execution, the element of its first child stands in for its own, when it
			// has children.
			if (siblingExecution.isBillExecution()) {
				List<ExecutionEntity> subExes = commandContext.getExecutionEntityManager()
						.findChildExecutionsByParentExecutionId(siblingExecutionId);
				if (!subExes.isEmpty()) {
					ele = subExes.get(0).getCurrentFlowElement();
				}
			}
			boolean isBillTaskHasSubProcess = false;
			// A non-call-activity sibling is kept only if it is a bill execution on a bill task
			// whose first child has a sub-process instance; isBillTaskHasSubProcess then lets
			// every child through below.
			if (!(ele instanceof CallActivity)) {
				if (!(ele instanceof BillTask && siblingExecution.isBillExecution())) {
					log.debug(String.format("Execution %s current elemtn is not CallActivity!", siblingExecutionId));
					continue;
				}
				List<ExecutionEntity> executeExes = commandContext.getExecutionEntityManager()
						.findChildExecutionsByParentExecutionId(siblingExecutionId);
				if (executeExes.isEmpty()) continue;
				ExecutionEntity subPE = commandContext.getExecutionEntityManager()
						.findSubProcessInstanceBySuperExecutionId(executeExes.get(0).getId());
				if (subPE != null) {
					isBillTaskHasSubProcess = true;
				}else {
					continue;
				}
			}

			List<ExecutionEntity> childExecutions = commandContext.getExecutionEntityManager()
					.findChildExecutionsByParentExecutionId(siblingExecutionId);
			if (childExecutions == null || childExecutions.isEmpty()) {
				log.debug(String.format("Execution %s has no children!", siblingExecutionId));
				continue;
			}

			for (ExecutionEntity childExecution : childExecutions) {
				Long childExecutionId = childExecution.getId();
				if (!(childExecution.getCurrentFlowElement() instanceof CallActivity) && !isBillTaskHasSubProcess) {
					log.debug(String.format("Execution %s current elemtn is not CallActivity!", childExecutionId));
					continue;
				}
				// Children under other siblings are marked with leaveType "cancel"; those under
				// the given execution keep their leave type.
				if(!parentExecution.getId().equals(siblingExecutionId)) {
					childExecution.setVariableLocal("leaveType", "cancel");
				}
				childProcInstExecution = commandContext.getExecutionEntityManager()
						.findSubProcessInstanceBySuperExecutionId(childExecutionId);
				if (childProcInstExecution == null) {
					log.debug(String.format("Execution %s has no subProcess!", childExecutionId));
					continue;
				}
				ILocaleString reason = null;
				Object type = variables.get("dynName");
				// Only these two types take a reason, parsed from "dynName" as JSON into a locale
				// map; a parse error is logged and the reason stays null.
				if ("billExcepAbort".equals(callActivityDynType) || "abortByParentProcessWithdraw".equals(callActivityDynType)) {
					if (type != null) {
						try {
							reason = LocaleString
									.fromMap(SerializationUtils.fromJsonString(type.toString(), Map.class));
						} catch (Exception e) {
							log.error(WfUtils.getExceptionStacktrace(e));
						}
					}
				}
				// The sub-process instance is abandoned with the mapped type, for example
				// "abortByParentProcessWithdraw" for a dynType of "billAbort".
				new AbandonProcessCmd(childProcInstExecution.getProcessInstanceId(), reason, callActivityDynType)
						.execute(commandContext);
			}

		}
	}

	/**
	 * Maps a dynType to the abandon type for sub-processes, for example "forceAbort" to
	 * "abortByParentProcessAbort"; null or any unlisted value gives null, which means nothing is
	 * abandoned.
	 */
	private String getCallActivityFinishedDynType(Object type) {
		if (type != null) {
			String dynType = type.toString();
			switch (dynType) {
			case "dynJump":
				return "abortByParentProcessJump";
			case "forceAbort":
			case "abortByParentProcessAbort":
				return "abortByParentProcessAbort";
			case "billWithdrawJump":
			case "billAbort":
				return "abortByParentProcessWithdraw";
			case "billExcepAbort":
				return "billExcepAbort";
			default:
				return null;
			}
		}
		return null;
	}

	/**
	 * True only for the three abortByParentProcess types, which are themselves values the mapping
	 * above can produce.
	 */
	private boolean isDynTypeFromParent(Object type) {
		if ("abortByParentProcessJump".equals(type)
				|| "abortByParentProcessAbort".equals(type)
				|| "abortByParentProcessWithdraw".equals(type)) {
			return true;
		}
		return false;
	}

}
