/*
 * Circulates one workflow task to a list of users. Errors come back as a map with "issuccess" and
 * "message", except when no requested user is enabled, which throws WFTaskException. When the task
 * exists, it writes one handle-log entry and one operation log per enabled user. It then sends one
 * link message and, if enabled, dispatches a circulate event. The isAutoCirculate flag only adds a
 * system note to each log entry.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskCirculateEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.exception.WFTaskException;

/**
 * <pre>
 * 任务传阅Command
 *
 */
public class TaskCirculationCmd implements Command<Map>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long taskId;

	private List<Long> userIds;

	private ILocaleString circulationMsg;

	private Long senderUserId;

	/**
	 * Defaults to FALSE under the four-argument constructor. When true, getTaskHandleLogEntity
	 * adds a system auto-circulation note to each entry.
	 */
	private Boolean isAutoCirculate = Boolean.FALSE;

	public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId) {
		this.taskId = taskId;
		this.userIds = userIds;
		this.circulationMsg = circulationMsg;
		this.senderUserId = senderUserId;
	}

	public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString circulationMsg, Long senderUserId,
			Boolean isAutoCirculate) {
		this(taskId, userIds, circulationMsg, senderUserId);
		this.isAutoCirculate = isAutoCirculate;
	}

	@Override
	public Map execute(CommandContext commandContext) {
		Map<String,Object> executeResult = new HashMap<String,Object>();
		// An empty list gets the same self-circulation message used by the batch command. Nothing
		// is written in that case.
		if (0 == userIds.size()) {
			executeResult.put("issuccess",false);
			executeResult.put("message",String.format(ResManager.loadKDString("不能够%s给自己，请重新设置。", "TaskCirculationCmd_1", "bos-wf-engine"), WfConfigurationUtil.getCirculationName()));
		}else{
			TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
			TaskHandleLogEntity entity = null;

			// One timestamp is shared by every log entry written in this call.
			Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
			HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);

			// 获取启用的的userIds
			List<Long> userIdsCopy = new ArrayList<>(userIds);
			// The copy above is taken before filtering so that the error message can name every
			// requested user, not only the enabled ones.
			List<Long> ids = WfUtils.filterEnableUsers(userIds);
			if (CollectionUtils.isEmpty(ids)) {
				// Builds each user as name(number) and joins them with commas for the error text.
				List<Map<String, Object>> userInfoByID = UserServiceHelper.getUserInfoByID(userIdsCopy);
				List<String> collect = userInfoByID.stream().map(item -> item.get("name") + "(" + item.get("number") + ")")
						.collect(Collectors.toList());
				String errMsg = ResManager.loadKDString("参与人“%s”不存在或已禁用。", "TaskCirculationCmd_5", "bos-wf-engine");
				String format = String.format(errMsg, Joiner.on(",").join(collect));
				// Thrown rather than returned in the map, so callers must handle both styles of
				// failure.
				throw new WFTaskException(new ErrorCode("userIdsNotUse", format));
			}
			if(null != task){
				if(null != circulationMsg){
					// 意见过长，处理时强制截取
					ILocaleString circulationMsgRepair = WfUtils.subILocaleString(circulationMsg, 2000);
					// Long opinions are cut to 2000 by subILocaleString. If it returns null, the
					// original message is kept. The field itself is replaced, so the log entries,
					// the message and the event all see the shortened text.
					if(null != circulationMsgRepair){
						circulationMsg = circulationMsgRepair;
					}
				}

				// Only the enabled ids get log entries, operation logs and the message.
				for (Long userId : ids) {
					entity = this.getTaskHandleLogEntity(commandContext,task,userId,date);
					taskHandleLogEntityManager.insert(entity);

					// 记录操作日志
					WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, entity, null, null);
				}
				
				WFMessageServiceHelper.sendLinkMessageForCirculation(taskId, circulationMsg, ids, senderUserId);
				executeResult.put("issuccess",true);

				// 传阅事件
				TaskCirculateEventParams taskCirculateEventParams = new TaskCirculateEventParams();
				// The event always carries this single task, wrapped in a one-element list to
				// match the batch command's payload shape.
				taskCirculateEventParams.setTaskId(taskId);
				taskCirculateEventParams.setBillNo(task.getBillNo());
				taskCirculateEventParams.setBusinessKey(task.getBusinessKey());
				taskCirculateEventParams.setEntityNumber(task.getEntityNumber());
				if(commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
					Map<String, Object> eventMap = new HashMap<>();
					List<TaskCirculateEventParams> taskCirculateEvent = new ArrayList<>();
					taskCirculateEvent.add(taskCirculateEventParams);
					eventMap.put("taskCirculateEventParams", taskCirculateEvent);
					eventMap.put("businessKey", task.getBusinessKey());
					eventMap.put("entityNumber", task.getEntityNumber());
					eventMap.put("circulationMsg", circulationMsg);
					eventMap.put("senderUserId", senderUserId);
					// Passes the userIds field here, whereas logs and messages use the filtered
					// ids.
					eventMap.put("circulationUserIds", userIds);
					new EventTriggerCmd(TaskEventTypeEnum.TASk_CIRCULATE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
				}
			}else{
				// A missing task produces a failure map and no logs; the enabled-user check above
				// has already run by this point.
				executeResult.put("issuccess",false);
				executeResult.put("message",String.format(ResManager.loadKDString("未找到相关任务，数据已删除，不能%s。", "TaskCirculationCmd_3", "bos-wf-engine"), WfConfigurationUtil.getCirculationName()));
			}
		}
		return executeResult;
	}

	/**
	 * Builds an unsaved "circulation" entry with the recipient as assignee and the sender as
	 * owner. The opinion and task fields are set only when present. A localized system note is
	 * added when isAutoCirculate is true.
	 */
	private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, HistoricTaskInstanceEntity task, Long assigneeId,Date date) {
		TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
		taskHandleLogEntity.setAssigneeid(assigneeId);
		taskHandleLogEntity.setAssignee(WfUtils.findUserName(assigneeId));
		taskHandleLogEntity.setOwnerId(senderUserId);
		taskHandleLogEntity.setCreateDate(date);
		taskHandleLogEntity.setModifyDate(date);
		taskHandleLogEntity.setType("circulation");
		if(WfUtils.isNotEmpty(circulationMsg)){
			taskHandleLogEntity.setOpinion(circulationMsg);
		}
		if(null != task){
			taskHandleLogEntity.setTaskId(task.getId());
			taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
			taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
			taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
			taskHandleLogEntity.setBillNo(task.getBillNo());
			taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
			taskHandleLogEntity.setActivityName(task.getName());
		}

		// 打标识
		if(isAutoCirculate){
			// 系统自动传阅
			taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动传阅", "TaskCirculationCmd_2", "bos-wf-engine"));
		}
		return taskHandleLogEntity;
	}
}
