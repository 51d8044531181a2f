/*
 * Fills an AgentTaskHandleContext from a TashHandleParam so that a workflow task can be opened for
 * handling or for viewing. The main method copies the request flags and finds the task by id and
 * type or by activity id. It then checks whether the bill exists, looks up the current user's
 * participation, runs a visibility check when needed, and sends Yunzhijia parent tasks on to the
 * user's subtask. Last, it works out the onlyView, billView, type and history flags. A failed
 * lookup or check returns early with taskExist false and a reason key; the caption scene returns
 * early after only the task and bill data are set.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;

public class SetUpAgentTaskHandleContext {
	/**
	 * The custom parameter key and value that together mark the caption scene checked by
	 * isGetCaptionScene.
	 */
	private static final String QUERYSCENE="queryScene";
	private static final String GETCAPTION="getCaptain";
	private Log logger = LogFactory.getLog(this.getClass());

	public void getAgentTaskHandleContextData(CommandContext commandContext, TashHandleParam param,
			AgentTaskHandleContext agentTaskHandleContext) {
		agentTaskHandleContext.setType(param.getType());
		agentTaskHandleContext.setTaskId(param.getTaskId());
		agentTaskHandleContext.setOnlyView(param.getOnlyView());
		agentTaskHandleContext.setBillExist(param.getBillExist());
		agentTaskHandleContext.setPCShow(param.getPCShow());
		TaskInfo taskInfo = null;
		Object showByURLObj = param.getCustomParam("showByURL");
		logger.debug("kd.bos.workflow.engine.impl.cmd.task.SetUpAgentTaskHandleContext.getAgentTaskHandleContextData params taskid :" + param.getTaskId()+"; type :"+param.getType()+"; showByURLObj :"+showByURLObj+"; activityId :"+param.getActivityId());
		// Task id plus type takes priority over activity id. If neither is given, taskInfo stays
		// null and the context is marked not existing.
		if (WfUtils.isNotEmpty(param.getTaskId()) && WfUtils.isNotEmpty(param.getType())) {
			taskInfo = new FindTaskByIdAndTypeCmd(param.getTaskId(), param.getType(), showByURLObj)
					.execute(commandContext);
		} else if (WfUtils.isNotEmpty(param.getActivityId())) {
			// needCurrentTask is true only when onlyView is Boolean.TRUE; null or false both give
			// false.
			boolean needCurrentTask = (null == param.getOnlyView() || !param.getOnlyView()) ? false : true;
			taskInfo = new FindTaskByActivityInstanceIdCmd(param.getActivityId(), param.getTaskId(), needCurrentTask,param.getBusinessKey())
					.execute(commandContext);
		}
		// An absent or empty showByURL gives false; any other value is parsed, so only text equal
		// to "true", ignoring case, gives true.
		boolean isShowByURL = WfUtils.isEmptyString(showByURLObj) ? false : Boolean.parseBoolean(showByURLObj.toString());
		agentTaskHandleContext.setShowByURL(isShowByURL);
		if (taskInfo == null) {
			agentTaskHandleContext.setTaskExist(Boolean.FALSE);
			agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_notExist");
			return;
		}
		
		// 判断单据是否存在
		if (agentTaskHandleContext.getBillExist() == null) {
			boolean exist = WfUtils.exist(taskInfo.getEntityNumber(), taskInfo.getBusinessKey());
			if (!exist) {
				agentTaskHandleContext.setBillExist(Boolean.FALSE);
			} else {
				agentTaskHandleContext.setBillExist(Boolean.TRUE);
			}
		}

		// Replaces the requested id with the found task's id, which may differ when the task was
		// found by activity id.
		agentTaskHandleContext.setTaskId(taskInfo.getId());
		agentTaskHandleContext.setTask(taskInfo);
		// The caption scene needs only the task and bill existence, so participant and permission
		// work is skipped and the view flags stay as copied from the parameters.
		if(isGetCaptionScene(param)){
			return;
		}
		String origineType = agentTaskHandleContext.getType();
		if ("dynApply".equals(origineType)) {
			// Clearing onlyView for dynApply lets the participant logic below recompute it.
			agentTaskHandleContext.setOnlyView(null);
		}

		Map<String, Object> participantInfo = new GetParticipantInfoByTaskIdAndUserIdCmd(taskInfo.getId(),
				Long.valueOf(RequestContext.get().getUserId())).execute(commandContext);

		boolean checkRight = (null==param.getCustomParam("checkRight"))?false:Boolean.parseBoolean(param.getCustomParam("checkRight").toString());
		// 判断是否需要进行权限校验，如果需要，则进行校验
		boolean isCheckRight = (checkRight||WfConfigurationUtil.isAuthTaskRelatePersion()) && WfUtils.isEmptyForMap(participantInfo);
		if (isCheckRight) {
			boolean exists = getCheckRightResult(taskInfo, origineType, commandContext,(null==showByURLObj)?false:Boolean.parseBoolean(showByURLObj.toString()));
			if (!exists) {
				agentTaskHandleContext.setTaskExist(Boolean.FALSE);
				agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_checkRight");
				// 如果没有查询权限，不要给前端返回 taskInfo
				agentTaskHandleContext.setTask(null);
				return;
			}
		}

		// 云之家的父任务：改用当前用户参与的子任务进行处理
		if ("YunzhijiaTask".equals(taskInfo.getCategory()) && WfUtils.isEmpty(taskInfo.getParentTaskId())) {
			participantInfo = getParticipantInfoForYunzhijia(commandContext, taskInfo.getId());
			if (null != participantInfo && !participantInfo.isEmpty()) {
				Long taskId = (Long) participantInfo.get("realTaskId");
				// The child is looked up in the runtime tables first and then in history, for a
				// child whose instance has already ended.
				taskInfo = commandContext.getTaskEntityManager().findById(taskId);
				if(null == taskInfo) {
					//子任务，实例已经结束，及任务已移到历史表
					taskInfo = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
				}
				if (null == taskInfo) {
					agentTaskHandleContext.setTaskExist(Boolean.FALSE);
					agentTaskHandleContext.setTaskNotExistReason("taskNotExistReason_notExist");
					return;
				}
				agentTaskHandleContext.setTaskId(taskInfo.getId());
				agentTaskHandleContext.setTask(taskInfo);
			}
		}
		// 判断当前任务已经移动到历史表
		boolean isCurrentTask = WfUtils.isNotEmptyForMap(participantInfo) && !taskInfo.isFromHistory();
		agentTaskHandleContext.setFromHistory(!isCurrentTask);

		boolean isCoordinateTask = false;
		String participantType = (String) participantInfo.get("mapKeyForIdentityLinkType");
		isCoordinateTask = "coordinate".equals(participantType);
		agentTaskHandleContext.setTaskCoordinate(isCoordinateTask);

		agentTaskHandleContext.setTaskParticipant("participant".equals(participantType));
		// 判断是否是被委派人
		agentTaskHandleContext.setDelegate(WfUtils.isNotEmptyForMap(participantInfo) ? (Boolean) participantInfo.get("isDelegte") : Boolean.FALSE);

		boolean onlyViewByURL = false;
		// A history task opened by URL is forced to view-only when no activity id was given, or
		// when the caller passed an onlyView value. Note that this tests param's onlyView, not the
		// context value cleared above.
		if (null != showByURLObj && Boolean.parseBoolean(showByURLObj.toString()) && taskInfo.isFromHistory()
				&& (WfUtils.isEmpty(param.getActivityId()) || null != param.getOnlyView())) {
			agentTaskHandleContext.setOnlyView(Boolean.TRUE);
			onlyViewByURL = true;
		}

		// 判断是否仅查看
		if (!onlyViewByURL) {
			// Without this URL case, view-only is simply "the user is not a participant".
			boolean isOnlyView = WfUtils.isEmptyForMap(participantInfo);
			agentTaskHandleContext.setOnlyView(isOnlyView);
			if (isOnlyView) {
				// 动态待办中，流程实例尚未结束时，仍可作为待申请进行操作
				if ("dynApply".equals(origineType)) {
					// For dynApply, a process instance with no end time lets the viewer act on it
					// as toApply instead of only viewing it.
					HistoricProcessInstanceEntity entity = commandContext.getHistoricProcessInstanceEntityManager()
							.findById(taskInfo.getProcessInstanceId());
					if (null != entity && null == entity.getEndTime()) {
						agentTaskHandleContext.setType("toApply");
						agentTaskHandleContext.setOnlyView(Boolean.FALSE);
					}
				}
			} else {
				// realTaskId, when present, points the context at the task the user actually
				// participates in.
				Object taskId = participantInfo.get("realTaskId");
				if (WfUtils.isNotEmptyString(taskId)) {
					agentTaskHandleContext.setTaskId(Long.valueOf(taskId.toString()));
				}
				if (isCoordinateTask) {
					// A coordinate participant keeps edit rights only if a coordinate record
					// exists for the user on this task or on its parent task; otherwise the task
					// becomes view-only.
					boolean isExist = CoordinateRecordUtil.isParticipant(taskInfo.getId(),
							RequestContext.get().getUserId(), "coordinate");

					boolean isParentExist = false;
					if (WfUtils.isNotEmpty(taskInfo.getParentTaskId())) {
						isParentExist = CoordinateRecordUtil.isParticipant(taskInfo.getParentTaskId(),
								RequestContext.get().getUserId(), "coordinate");
					}
					if (!isExist && !isParentExist) {
						agentTaskHandleContext.setOnlyView(Boolean.TRUE);
					}
				}
			}
		}

		// A PC display of a history task is always view-only, overriding the settings above.
		if (param.getPCShow() && agentTaskHandleContext.isFromHistory()) {
			agentTaskHandleContext.setOnlyView(Boolean.TRUE);
		}

		if (agentTaskHandleContext.getOnlyView()) {
			agentTaskHandleContext.setBillView(Boolean.TRUE);
		} else {
			// 参与者查看单据时，单据查看状态与仅查看状态一致
			boolean isPartipant = "participant".equalsIgnoreCase(participantType);
			// For a participant, billView follows onlyView, which is false on this branch.
			if (isPartipant) {
				agentTaskHandleContext.setBillView(agentTaskHandleContext.getOnlyView());
			}
		}

		// 如果前端没有传入任务类型，或是动态待办、待办，则按任务是否已移到历史表设置为已办或待办
		if (WfUtils.isEmpty(param.getTaskId()) || WfUtils.isEmpty(origineType) || "dynApply".equals(origineType)
				|| "toHandle".equals(origineType)) {
			if (agentTaskHandleContext.isFromHistory()) {
				agentTaskHandleContext.setType("handled");
			} else {
				agentTaskHandleContext.setType("toHandle");
			}
		}
		// dynnApply becomes toApply, with onlyView taken from the PC show flag.
		if("dynnApply".equals(agentTaskHandleContext.getType())){
			agentTaskHandleContext.setType("toApply");
			agentTaskHandleContext.setOnlyView(param.getPCShow());
		}
		//支持强制拒绝操作
		if(!agentTaskHandleContext.getTaskCoordinate() 
				&& agentTaskHandleContext.isFromHistory()
				&& "YunzhijiaTask".equals(taskInfo.getCategory())){
			QFilter qType = new QFilter("type","=","forceReject");
			QFilter qTaskId = new QFilter("taskId","=",taskInfo.getId());
			QFilter qUserId = new QFilter("userId","=",Long.valueOf(RequestContext.get().getCurrUserId()));
			boolean exist = QueryServiceHelper.exists("wf_hicomment",new QFilter[] { qTaskId, qType, qUserId });
			agentTaskHandleContext.setForceRejectTask(exist);
		}
		
	}

	/**
	 * 
	 * @Description 通过云之家父任务获取当前用户的参与人信息
	 * @param commandContext
	 * @param parentTaskId
	 *            利用parentId直接去取参与人信息
	 * @return
	 */
	private Map<String, Object> getParticipantInfoForYunzhijia(CommandContext commandContext, Long parentTaskId) {
		// An empty map is returned on every miss, and the caller treats an empty map as no child
		// participation.
		Map<String, Object> participantInfo = new HashMap<>(1);
		if (WfUtils.isEmpty(parentTaskId)) {
			return participantInfo;
		}
		HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> infos = manager.findParticipantsByParentTaskId(parentTaskId,
				Long.valueOf(RequestContext.get().getUserId()));
		if (null == infos || infos.isEmpty()) {
			return participantInfo;
		}
		// Only the first matching identity link is used, so its type and task decide the result.
		HistoricIdentityLinkEntity info = infos.get(0);
		if (null == info) {
			return participantInfo;
		}

		participantInfo.put("mapKeyForIdentityLinkType", info.getType());
		participantInfo.put("realTaskId", info.getTaskId());
		participantInfo.put("isDelegte", WfUtils.isNotEmpty(info.getDelegateId()) ? Boolean.TRUE : Boolean.FALSE);
		return participantInfo;
	}
	
	/**
	 * Protected, so a subclass may define its own caption scene.
	 */
	protected boolean isGetCaptionScene(TashHandleParam param) {
		return GETCAPTION.equals(param.getCustomParam(QUERYSCENE));
	}

	/**
	 * Checks run in order and return true on the first hit: process creator for apply types, then
	 * operation log entries, then (for some types) message or circulation receivers, participants,
	 * and the process starter or creator.
	 */
	private boolean getCheckRightResult(TaskInfo taskInfo, String origineType, CommandContext commandContext,boolean showByURL) {
		Long taskInfoUserId = RequestContext.get().getCurrUserId();
		// 首先校验是否是当时流经人，如果是流经人，则予以放过
		QFilter filterForProcInstId = null;
		QFilter filterForAssigneeId = null;
		QFilter[] filters = null;
		boolean exists = false;
		// 如果是申请类型，在wf_hiprocinst查看是否是流程创建人
		if ("toApply".equals(origineType) || "applyed".equals(origineType)) {
			filterForProcInstId = new QFilter("id", "=", taskInfo.getProcessInstanceId());
			filterForAssigneeId = new QFilter("creatorid", "=", taskInfoUserId);
			filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };
			exists = QueryServiceHelper.exists("wf_hiprocinst", filters);
			if (exists) {
				return true;
			}
		}
		filterForProcInstId = new QFilter("procinstid", "=", taskInfo.getProcessInstanceId());
		// The assignee is matched on getUserId, while the owner and later checks use
		// getCurrUserId.
		filterForAssigneeId = new QFilter("assigneeid", "=", RequestContext.get().getUserId())
				.or("ownerid", "=", taskInfoUserId);
		// Dynamic types accept a log entry on any task of the process; other types require the
		// entry to be on this task.
		if ("dynApply".equals(origineType) || "dynnApply".equals(origineType)) {
			filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };
		} else {
			QFilter filterForTaskId = new QFilter("taskid", "=", taskInfo.getId());
			filters = new QFilter[] { filterForProcInstId, filterForTaskId, filterForAssigneeId };
		}

		exists = QueryServiceHelper.exists("wf_operationlog", filters);
		if (exists) {
			return true;
		}
		// The extra sources are consulted only for dynApply, toHandle or a URL display; for other
		// types the operation-log result is final.
		if ("dynApply".equals(origineType) || "toHandle".equals(origineType)||showByURL) {
			// 查找消息、传阅记录中的接收人
			QFilter filterForType = new QFilter("type", "in",
					new String[] { "textMessage", "circulation" });
			// The match operator is used on assigneeid here, unlike the equality filter above,
			// because these log rows list their receivers in this field.
			filterForAssigneeId = new QFilter("assigneeid", "match", RequestContext.get().getUserId());
			filters = new QFilter[] { filterForProcInstId, filterForType, filterForAssigneeId };
			exists = QueryServiceHelper.exists("wf_operationlog", filters);
			if (exists) {
				return true;
			}
			filterForProcInstId = new QFilter("processInstanceId", "=", taskInfo.getProcessInstanceId());
			filterForAssigneeId = new QFilter("userId", "=", taskInfoUserId).or("ownerId", "=", taskInfoUserId);
			filters = new QFilter[] { filterForProcInstId, filterForAssigneeId };
			exists = QueryServiceHelper.exists("wf_hiparticipant", filters);
			if (exists) {
				return true;
			}

			// 最后，流程发起人或创建人可以查看流程办理信息
			HistoricProcessInstanceEntity historicProcessInstanceEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(taskInfo.getProcessInstanceId());
			// A missing historic instance denies access outright.
			if (null == historicProcessInstanceEntity) {
				return false;
			} else {
				exists = taskInfoUserId.equals(historicProcessInstanceEntity.getStartUserId())
						|| taskInfoUserId.equals(historicProcessInstanceEntity.getCreatorId());
			}
		}

		return exists;
	}
}
