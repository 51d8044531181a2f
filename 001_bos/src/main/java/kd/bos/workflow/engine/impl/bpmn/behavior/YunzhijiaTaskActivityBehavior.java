/*
 * Runs one child approval task under a parent task: the parent behavior creates the task, then
 * this code links it to the parent execution's current task and decides whether it passes
 * automatically or waits for a person. A task passes automatically when the starter is also the
 * auditor, or when the node needs no repeated countersign and an earlier approval exists.
 * Otherwise the other same-participant rule decides. A manual task gets delegation, audit points
 * and a task-assign listener. Work that must run once per parent task (auto circulation, auto
 * coordination, precomputation) is guarded by a cache marker. The automatic path leaves its
 * execution type in a transient variable keyed "<taskDefinitionKey>-executionType", which execute
 * reads back and removes. Every created task ends by queuing a child-instance report on the
 * agenda.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditInfoCmd;
import kd.bos.workflow.engine.impl.cmd.GetYunzhijiaTaskParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.AuditInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * Behavior for approval nodes whose tasks are children of a parent task; it also reports each
 * child instance through IReport.
 */
public class YunzhijiaTaskActivityBehavior extends AuditTaskActivityBehavior implements IReport {

	private static final long serialVersionUID = 1937329269944351843L;
	/**
	 * Dividend in the voteOnProportion check, giving one voter's share in percent.
	 */
	private static final int NUMBER_OF_PERCENT = 100;

	/**
	 * Used both as the execution variable that holds position data and as the key inside each
	 * user's position entry.
	 */
	private static final String USERPOSITION = "userPosition";

	public YunzhijiaTaskActivityBehavior(YunzhijiaTask auditTask) {
		super(auditTask);
	}
	
	@Override
	public void execute(DelegateExecution execution) {

		CommandContext commandContext = Context.getCommandContext();

		// The parent behavior runs first; the current task is read from the execution only after
		// it returns.
		super.execute(execution);

		TaskEntity task = ((ExecutionEntity) execution).getCurrentTask();

		// An empty task id means nothing below runs, not even the report.
		boolean hasTask = WfUtils.isNotEmpty(task.getId());

		if (hasTask) {
			ChildInstanceReport reportInfo = new ChildInstanceReport(execution, task, "byHand");

			// Because && binds tighter than ||, the variable is rewritten to "start" when it is
			// "startProcessInstance" or "startStrongControl".
			if ((execution.getParent().getVariableLocal("lastUserDealNode") != null
					&& ("startProcessInstance".equals(execution.getParent().getVariableLocal("lastUserDealNode")))
							|| "startStrongControl"
									.equals(execution.getParent().getVariableLocal("lastUserDealNode")))) {
				execution.getParent().setVariableLocal("lastUserDealNode", "start");
			}
			// 父任务ID
			Long parentTaskId = ((ExecutionEntity) execution.getParent()).getCurrentTaskId();

			// 节点配置为背靠背投票
			if (((YunzhijiaTask) userTask).getBackToBackVote()) {
				// A group id of "1" marks tasks of a node set for back-to-back voting.
				task.setYzjGroupId("1");
			}
			task.setParentTaskId(parentTaskId);
			// After the loop participantId holds the user of the last identity link the set
			// yields, or null when there are none.
			Long participantId = null;
			Set<IdentityLinkEntity> identityLinkEntities = task.getIdentityLinks();
			for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
				identityLinkEntity.setParenttaskid(task.getParentTaskId());
				participantId = identityLinkEntity.getUserId();
			}

			// 审批历史节点记录父任务ID
			commandContext.getHistoryManager().recordTaskParentTaskIdChange(task.getId(), task.getParentTaskId());

			// 判断是否需要人工审批
			boolean isManualProcessing = true;
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();

			// 判断是否为动态变更引起的流转，若是则不自动通过
			boolean isNotAutoAudit = isNotAutoAudit(execution);

			// 获取历史审批记录 无需审批用
			getLastAuditInfo(task, participantId, commandContext, isNotAutoAudit);

			// 判断发起人是否与审批人相同
			taskHelper.isStarterSameAsAuditor(task);

			// 若因为动态变更导致的跳过，需判断是否选择重新走审批流规则（拒绝退回不自动通过）
			boolean yunzhijiaRejectBackNotSkip = false;
			// The skip-blocking flag lives on the parent task; with no parent task the flag stays
			// false.
			VariableInstance variableInstance = task.getParentTaskInstance() == null ? null
					: task.getParentTaskInstance().getVariableInstanceLocal("yunZhiJiaNodeRejectBackNotSkip");
			logger.debug(String.format("YunzhijiaTaskActivityBehavior,task is %s;task.getParentTaskInstance() is %s",
					task, task.getParentTaskInstance()));
			if (variableInstance != null) {
				yunzhijiaRejectBackNotSkip = (Boolean) variableInstance.getValue();
			}

			// When the flag is set, the automatic pass checks are not run and the task stays
			// manual.
			if (!yunzhijiaRejectBackNotSkip) {
				// 判断是否在同人审批跳过的情况下，判断是否进入下一节点
				isManualProcessing = isManualProcessing(task, execution);
			}

			if (isManualProcessing) {
				List<Long> autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext,
						(ExecutionEntity) execution, task, this.auditTask);
				taskDelegateForYunzhijiaTask(execution, commandContext, task, autoCoordinatorIds);

				// 需要审批才计算
				TaskBehaviorUtil.calculateAuditPoint(execution, this.auditTask);

				// The cache marker is keyed by parent task id, so sibling child tasks of the same
				// parent run the block below only once.
				boolean isSetted = WfCacheHelper.isSettedYunzhijiaTaskParentId(parentTaskId);

				if (!isSetted) {
					planAutoCirculateJob(commandContext, execution, task.getId(), "start");
					WfCacheHelper.setYunzhijiaTaskParentId(parentTaskId);
					// In testing mode only the circulation job and the marker are done.
					if (!WfUtils.isTesting()) {
						// Must run before doAutoCoordinate, because it removes entries from the
						// same list that doAutoCoordinate receives.
						excludeTrustFromAutoCoordinateIds(commandContext, task, autoCoordinatorIds);
						// 自动协办
						doAutoCoordinate(commandContext, (ExecutionEntity) execution, this.auditTask, parentTaskId,
								autoCoordinatorIds);
						PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(),
								"through", this.auditTask, task);
					}

				}

				// 任务分配监听器
				TaskBehaviorUtil.dispatchTaskAssignListener(task, "YunzhijiaTask");

				// The task-created event fires only for nodes of type "YunzhijiaTask".
				if ("YunzhijiaTask".equals(userTask.getType())) {
					// 任务创建事件
					triggerCreateTaskEvent(task, new ArrayList<Long>(task.getParticipants()), commandContext);
				}
			} else {
				// Reads the execution type that isManualProcessing stored on the automatic path,
				// then removes it.
				String vkey = String.format("%s-%s", task.getTaskDefinitionKey(),
						"executionType");
				reportInfo.setExecutionType((String) execution.getTransientVariable(vkey));
				execution.removeTransientVariable(vkey);
			}

			// Reached on both the manual and the automatic path.
			report((ExecutionEntity) execution, reportInfo);

		}
	}

	/**
	 * Checks in order: history lookup, starter-equals-auditor, then the same-participant rule, and
	 * returns false once the task has been passed automatically.
	 */
	@Override
	public boolean isManualProcessing(TaskEntity task, DelegateExecution execution) {
		CommandContext commandContext = Context.getCommandContext();

		// 判断是否为动态变更引起的流转，若是则不自动通过
		boolean isNotAutoAudit = isNotAutoAudit(execution);
		boolean isManualProcessing = true;
		TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
		Long participantId = null;
		Set<IdentityLinkEntity> identityLinkEntities = task.getIdentityLinks();
		for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
			identityLinkEntity.setParenttaskid(task.getParentTaskId());
			participantId = identityLinkEntity.getUserId();
		}
		AuditInfo auditInfo = getLastAuditInfo(task, participantId, commandContext, isNotAutoAudit);

		// 判断发起人是否与审批人相同
		boolean isStarterSameAsAuditor = taskHelper.isStarterSameAsAuditor(task);

		// Either the starter is the auditor or the earlier approval allows an automatic pass.
		if (isStarterSameAsAuditor || auditInfo.isAutoAudit()) {
			DecisionOption defaultDecision = null;
			// The node's default decision is used unless history supplies an audit number; then
			// the decision matching that number is used.
			if (isStarterSameAsAuditor || WfUtils.isEmpty(auditInfo.getAuditNumber())) {
				defaultDecision = WfUtils.getDefaultDecision(this.auditTask);
			} else {
				defaultDecision = WfUtils.getDecisionOption(this.auditTask, auditInfo.getAuditNumber());
			}
			taskHelper.doAutoAudit((ExecutionEntity) execution, defaultDecision, participantId,
					auditInfo.isAutoAudit() ? auditInfo.getAuditMsg() : null);
			// This key is read back and removed by execute on its automatic branch.
			execution.setTransientVariable(
					String.format("%s-%s", task.getTaskDefinitionKey(), "executionType"),
					"byAuto");
			isManualProcessing = false;
		} else {
			// With no automatic pass, doSamePartiRule gives the result.
			isManualProcessing = doSamePartiRule(execution, task);
		}

		return isManualProcessing;
	}

	/**
	 * Removes from autoCoordinatorIds every user found as a trust participant of any team member
	 * in the parent task's comma-separated "teamMembers" variable; for example, members "11,12"
	 * with 30 trusted by 11 drops 30.
	 */
	private void excludeTrustFromAutoCoordinateIds(CommandContext commandContext, TaskEntity task,
			List<Long> autoCoordinatorIds) {
		TaskEntity parentTask = task.getParentTaskInstance();
		if (parentTask == null) {
			return;
		}

		Object teamMemberIdsObj = parentTask.getVariable("teamMembers");
		String teamMemberIds = teamMemberIdsObj != null ? (String) teamMemberIdsObj : "";

		if (WfUtils.isEmpty(teamMemberIds) || CollectionUtil.isEmpty(autoCoordinatorIds)) {
			return;
		}

		List<Long> participantIds = (List) WfUtils.stringToCollection(teamMemberIds, ",");
		if (CollectionUtil.isEmpty(participantIds)) {
			return;
		}

		DelegateSettingEntityManager delegateEntityManager = commandContext.getDelegateSettingEntityManager();

		for (Long participantId : participantIds) {

			Set<Long> trustParticipants = TaskBehaviorUtil.findTrustParticipants(delegateEntityManager, participantId,
					task, new HashMap<>());

			if (CollectionUtil.isNotEmpty(trustParticipants)) {
				for (Long trustParticipant : trustParticipants) {
					// Calls List.remove(Object) because the argument is a Long, so it removes by
					// value, not by index.
					autoCoordinatorIds.remove(trustParticipant);
				}
			}
		}
	}


	/**
	 * Sets the parent task id already at creation time; execute sets it again later.
	 */
	@Override
	protected void setTaskOtherProperties(TaskEntity task, ExecutionEntity execution) {
		super.setTaskOtherProperties(task, execution);
		Long parentTaskId = execution.getParent().getCurrentTaskId();
		task.setParentTaskId(parentTaskId);
	}

	/**
	 * The "MeetSkipCondition" reason is turned into no skip; any other skip result is kept.
	 */
	@Override
	public SkipInfo getSkipInfo(TaskEntity task, ExecutionEntity execution) {
		SkipInfo skipInfo = DynamicFlowUtil.isSkipTask(userTask, task, execution);
		if ("MeetSkipCondition".equals(skipInfo.getSkipReason())) {
			skipInfo = new SkipInfo(false);
		}
		return skipInfo;
	}

	/**
	 * Ignores the participant model and calculator: the result is the runtime "participant"
	 * variable alone, or an empty list.
	 */
	@Override
	protected List<Long> handleParticipants(ParticipatantModel participant, String businessKey,
			ParticipantCalculator participantCalculator, DelegateExecution execution) {

		// 子流程运行时指定了参与者
		ArrayList<Long> userIds = new ArrayList<Long>();
		Long userId = (Long) execution.getVariable("participant");
		if (userId != null) {
			userIds.add(userId);
		}

		// 处理职位信息
		Object userPositionVariable = execution.getVariable(USERPOSITION);
		// The variable maps user id strings to entries holding "type", "userPosition" and "dpt".
		Map<String, ParticipantPositionEntity> userPositionMap =
				userPositionVariable == null ? null : ((Map<String, ParticipantPositionEntity>) userPositionVariable);
		// With no position entry for the user, no position is cached.
		if (userPositionMap == null || userPositionMap.get(String.valueOf(userId)) == null) {
			return userIds;
		}

		Map<String, Object> participantPositionMap =
				(Map) userPositionMap.get(String.valueOf(userId));
		String type = (String) participantPositionMap.get("type");
		Map<String, String> userPositionNameMap =
				(Map<String, String>) participantPositionMap.get(USERPOSITION);
		Map<String, String> dptMap = (Map<String, String>) participantPositionMap.get("dpt");
		ILocaleString userPosition = new LocaleString();
		ILocaleString dpt = new LocaleString();
		// 获取所有语种的值
		for (Lang langLang : WfUtils.getSupportLangs()) {
			String lang = langLang.toString();
			if (userPositionNameMap != null) {
				userPosition.put(lang, userPositionNameMap.get(lang));
			}
			if (dptMap != null) {
				dpt.put(lang, dptMap.get(lang));
			}
		}
		logger.debug(String.format("userPosition值为%s，dpt值为：%s", userPosition, dpt));
		ParticipantPositionEntity participantPositionEntity =
				new ParticipantPositionEntity(userId, userPosition, type, dpt);
		// The position is kept on the command context for this command only.
		Context.getCommandContext().putUserPosoitionCache(participantPositionEntity);
		return userIds;
	}

	@Override
	protected boolean canCreateTodoWhenSameAuditor(CommandContext commandContext, DelegateExecution execution,
			TaskEntity task) {
		// Two paths: a process-level same-person setting, then the node-level
		// no-repeated-countersign setting.
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
				execution.getProcessInstanceId());
		if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
			Object participant = execution.getVariable("participant");
			Long starterId = task.getStarterId();
			// The participant variable must be a Long equal to the starter id for this early
			// false.
			if (starterId.equals(participant))
				return false;
			List<Long> participants = new GetYunzhijiaTaskParticipantsCmd(execution.getId()).execute(commandContext);
			boolean canCreateTodo = true;
			if (!participants.contains(starterId)) {
				return canCreateTodo;
			}
			YunzhijiaTask yzjTask = (YunzhijiaTask) process.getFlowElement(task.getTaskDefinitionKey());
			DecisionOption decision = WfUtils.getDefaultDecision(yzjTask);
			switch (yzjTask.getBusinessModel()) {
			case "passByOne":
				if ("approve".equals(decision.getAuditType())) {
					canCreateTodo = false;
				}
				break;
			case "oneVoteVeto":
				if ("reject".equals(decision.getAuditType())) {
					canCreateTodo = false;
				}
				break;
			case "voteOnProportion":
				// One vote's share is 100 divided by the participant count: 4 participants give
				// 25, which passes a 25 percent threshold but not 30.
				boolean pass = (double) NUMBER_OF_PERCENT / Double.parseDouble(String.valueOf(participants.size())) >= yzjTask.getVotePercentage();
				if ("approve".equals(decision.getAuditType()) && pass) {
					canCreateTodo = false;
				}
				break;
			default:
				break;
			}
			return canCreateTodo;
		}
		boolean canCreateTodo = true;
		YunzhijiaTask yzjTask = (YunzhijiaTask) process.getFlowElement(task.getTaskDefinitionKey());
		// Reached only when the process-level setting is off.
		if (yzjTask.isNoNeedCountersign()) {
			boolean isNotAutoAudit = isNotAutoAudit(execution);
			if (!isNotAutoAudit) {
				Long participant =
						WfUtils.getLongValueFromObj(execution.getVariable("participant"));
				// 获取历史审批记录 无需审批用
				AuditInfo auditInfo = getLastAuditInfo(task, participant, commandContext, isNotAutoAudit);
				canCreateTodo = !auditInfo.isAutoAudit();
				if (canCreateTodo) {
					int userCount = 0;
					Long parentTaskId = null;
					DelegateExecution executionParent = execution.getParent();
					if (null != executionParent) {
						Object userCountObj = executionParent.getVariable("nrOfInstances");
						// nrOfInstances counts only when it is an Integer; otherwise userCount
						// stays 0.
						if (null != userCountObj && (userCountObj instanceof Integer)) {
							userCount = Integer.parseInt(userCountObj.toString());
						}
						parentTaskId = executionParent.getCurrentTaskId();
					}
					if (0 != userCount) {
						canCreateTodo = !AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution,
								yzjTask, userCount, commandContext, parentTaskId);
					}
				}
			}
		}
		return canCreateTodo;
	}

	/**
	 * Queries the last "approve" record for this process instance, node and participant only when
	 * the node needs no repeated countersign and nothing blocks an automatic pass; otherwise
	 * returns info with autoAudit false.
	 */
	private AuditInfo getLastAuditInfo(TaskEntity task, Long participantId, CommandContext commandContext,
			boolean isNotAutoAudit) {
		AuditInfo auditInfo = null;
		boolean isNoNeedCountersign = false;
		YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) this.auditTask;
		if (null != yunzhijiaTask) {
			isNoNeedCountersign = yunzhijiaTask.isNoNeedCountersign();
		}
		if (isNoNeedCountersign && !isNotAutoAudit) {
			// With no participant given, the user of the last identity link is used.
			if (WfUtils.isEmpty(participantId)) {
				Set<IdentityLinkEntity> identityLinkEntities = task.getIdentityLinks();
				for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
					participantId = identityLinkEntity.getUserId();
				}
			}
			auditInfo = new GetLastAuditInfoCmd(task.getProcessInstanceId(), task.getTaskDefinitionKey(),
					"approve", participantId).execute(commandContext);
		} else {
			auditInfo = new AuditInfo(isNoNeedCountersign, null);
			auditInfo.setAutoAudit(false);
		}
		return auditInfo;
	}

	/**
	 * An automatic pass is blocked when the task was reached through a dynamic reject or jump, or
	 * when sensitive fields changed.
	 */
	private boolean isNotAutoAudit(DelegateExecution execution) {
		// 判断敏感字段是否变更
		boolean sensitiveFieldsChange = isSensitiveFieldsChange(execution);
		return "dynReject".equals(execution.getVariable("comingInWay"))
				|| "dynJump".equals(execution.getVariable("comingInWay"))
				|| sensitiveFieldsChange;
	}

	/**
	 * Walks comments on the same business key from the newest step back, and stops at the previous
	 * round of this node.
	 */
	private boolean isSensitiveFieldsChange(DelegateExecution execution) {
		String businessKey = execution.getBusinessKey();

		QFilter qFilter = new QFilter("businessKey", "=", businessKey);
		QFilter[] filters = {qFilter};
		CommandContext commandContext = Context.getCommandContext();

		String selectFields = "id, activityid, groupid, resultnumber, decisiontype, step, businesskey, sensitivefieldchange";
		// 先根据businesskey查询批注
		List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryFilters(filters,
				selectFields, "step desc");
		if (CollectionUtil.isNotEmpty(comments)) {
			String currentActivityId = execution.getCurrentActivityId();
			Long currentParentTaskId = ((ExecutionEntity) execution.getParent()).getCurrentTaskId();
			for (CommentEntity commentEntity : comments) {
				// 同一节点且不属于当前父任务的批注，停止查找
				String activityId = commentEntity.getActivityId();
				// Comments of the current node in the current parent task's group are skipped; one
				// from another group is an earlier round of this node, so the search stops with
				// false.
				if (StringUtils.equals(activityId, currentActivityId)) {
					// With no current parent task id, any comment from this node ends the search.
					if (currentParentTaskId == null) {
						return false;
					} else if (!commentEntity.getGroupId().equals(currentParentTaskId.toString())) {
						return false;
					}
					continue;
				}
				// The first comment from another node that carries a sensitive-field-change value
				// gives true.
				if (WfUtils.isNotEmpty(commentEntity.getSensitivefieldchange())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 云之家节点 任务委托
	 */
	private void taskDelegateForYunzhijiaTask(DelegateExecution execution, CommandContext commandContext,
			TaskEntity task, List<Long> autoCoordinatorIds) {
		if ("YunzhijiaTask".equals(this.auditTask.getType())) {

			TaskEntity parentTask = task.getParentTaskInstance();

			// Stays empty when there is no parent task or it has no "teamMembers" variable.
			List<Long> nodeParticipantIds = new ArrayList<>();
			if (parentTask != null) {
				Object teamMemberIdsObj = parentTask.getVariable("teamMembers");
				if (teamMemberIdsObj != null) {
					String teamMemberIds = (String) teamMemberIdsObj;
					nodeParticipantIds = (List) WfUtils.stringToCollection(teamMemberIds, ",");
				}
			}

			TaskBehaviorUtil.taskDelegate(task, nodeParticipantIds, autoCoordinatorIds);
			planToDoJob(commandContext, task.getId(), execution);
		}
	}

	@Override
	public void report(ExecutionEntity execution, ChildInstanceReport reportInfo) {
		if (reportInfo != null) {
			// The report is queued as an agenda operation, not run now; setting reportInfo to null
			// changes only the local parameter.
			Context.getAgenda().planChildInstanceReportOperation(execution, reportInfo);
			reportInfo = null;
		}
	}

}
