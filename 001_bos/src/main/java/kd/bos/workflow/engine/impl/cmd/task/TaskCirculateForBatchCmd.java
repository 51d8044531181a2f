/*
 * Circulates a batch of workflow tasks to a set of users and returns per-task outcomes with
 * success and failure counts. The execute method validates the input first. That validation also
 * loads the tasks into hiEntities and replaces circulationUserIds with a deduplicated, filtered
 * list, so doTaskCirculateForBatch must only run after it. For each found task whose node control
 * allows circulation, doTaskCirculate writes one handle-log entry per recipient and sends one
 * message. One circulate event covering every found task is dispatched after the loop.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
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
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskCirculateEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

/**
 *  Command: 任务批量传阅
 */
public class TaskCirculateForBatchCmd implements Command<BatchOperateResult>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids requested by the caller. The constructor stores the caller's list itself, and
     * doTaskCirculateForBatch later removes every found id from it, so after a run the caller's
     * list holds only the ids that were not found.
     */
    private List<Long> taskIds;

    /**
     * Recipients. getValidateMsg reassigns this field to a deduplicated list, removes the current
     * request user from it, and filters it by enabled status; later methods use that narrowed
     * list.
     */
    private List<Long> circulationUserIds;

    private Long senderUserId;

    private ILocaleString circulationMsg;

    private static final String BOS_WF_ENGINE = "bos-wf-engine";

    /**
     * Tasks loaded by getValidateMsg. doTaskCirculateForBatch reads it without a null check, so it
     * depends on validation having passed.
     */
    private List<HistoricTaskInstanceEntity> hiEntities;

    /**
     * 传阅任务事件参数
     */
    private List<TaskCirculateEventParams> taskCirculateEventParams = new ArrayList<TaskCirculateEventParams>();


    public TaskCirculateForBatchCmd(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId, ILocaleString circulationMsg) {
        this.taskIds = taskIds;
        this.circulationUserIds = circulationUserIds;
        this.senderUserId = senderUserId;
        this.circulationMsg = circulationMsg;
    }

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        // A non-empty message means validation stopped early and nothing was written. In that case
        // the whole batch is reported as failed.
        String validateMsg = getValidateMsg(commandContext);
        if(WfUtils.isNotEmpty(validateMsg)){
            // Every requested id counts as failed, or zero when taskIds is null.
            int failedCount = 0;
            if(null != taskIds){
                failedCount = taskIds.size();
            }
            BatchOperateResult batchOperateResult = new BatchOperateResult();
            batchOperateResult.setValidateMsg(validateMsg);
            batchOperateResult.setSucessCount(0);
            batchOperateResult.setFailedCount(failedCount);
            return batchOperateResult;
        }
        return doTaskCirculateForBatch(commandContext);
    }

    private String getValidateMsg(CommandContext commandContext) {
        // taskids
        if(null == taskIds || taskIds.isEmpty()){
            return ResManager.loadKDString("参数（taskIds）为空，请检查。", "TaskCirculationForBatchCmd_0", BOS_WF_ENGINE);
        }

        // Checks run in a fixed order and only the first failure is reported, so a caller fixes
        // one problem per attempt.
        if(WfUtils.isEmpty(senderUserId)){
            return ResManager.loadKDString("参数（senderUserId）为空，请检查。", "TaskCirculationForBatchCmd_2", BOS_WF_ENGINE);
        }
        boolean senderUserIdEnable = UserServiceHelper.isUserEnable(senderUserId);
        if(!senderUserIdEnable){
            return String.format(ResManager.loadKDString("“%1$s”不可用（人员不存在或已禁用），请重新选择。", "TaskCirculationForBatchCmd_4", BOS_WF_ENGINE), WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName());
        }

        // circulation msg
        if(WfUtils.isEmpty(circulationMsg)){
            return ResManager.loadKDString("参数（circulationMsg）为空，请检查。", "TaskCirculationForBatchCmd_3", BOS_WF_ENGINE);
        }

        // circulation userids
        if(null == circulationUserIds || circulationUserIds.isEmpty()){
            return ResManager.loadKDString("参数（circulationUserIds）为空，请检查。", "TaskCirculationForBatchCmd_1", BOS_WF_ENGINE);
        }

        // Deduplicates so that no recipient gets two log entries or messages per task. For
        // example, [7, 7, 9] becomes [7, 9].
        circulationUserIds = circulationUserIds.stream().distinct().collect(Collectors.toList());

        // circulation给自己时判断
        circulationUserIds.remove(Long.parseLong(RequestContext.get().getUserId()));
        // The removal above drops the current request user by object value, because the argument
        // is a Long and not an index. This user is not necessarily senderUserId. For example, [5,
        // 7] with current user 5 leaves [7], while [5] leaves an empty list and returns the
        // self-circulation error.
        if(null == circulationUserIds || circulationUserIds.isEmpty()){
            return String.format(ResManager.loadKDString("不能够%s给自己，请重新设置。", "TaskCirculationCmd_1", BOS_WF_ENGINE), WfConfigurationUtil.getCirculationName());
        }

        // The list is checked again after filtering by enabled status. If no enabled recipient
        // remains, the whole batch is rejected.
        WfUtils.filterEnableUsers(circulationUserIds);
        if(null == circulationUserIds || circulationUserIds.isEmpty()){
            return String.format(ResManager.loadKDString("“%1$s”不可用（人员不存在或已禁用），请重新选择。", "TaskCirculationForBatchCmd_4", BOS_WF_ENGINE), WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName());
        }

        // validate task ids
        QFilter[] qFilters = {new QFilter("id", "in", taskIds)};
        // All requested tasks are fetched in one query. A partial match is not an error here; only
        // the case where nothing is found is rejected, and ids that were not found are reported at
        // the end of doTaskCirculateForBatch.
        hiEntities = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(qFilters);
        if(null == hiEntities || hiEntities.isEmpty()){
            return String.format(ResManager.loadKDString("未找到相关任务，数据已删除，不能%s。", "TaskCirculationCmd_3", BOS_WF_ENGINE), WfConfigurationUtil.getCirculationName());
        }

        return null;
    }

    private BatchOperateResult doTaskCirculateForBatch(CommandContext commandContext) {
        BatchOperateResult batchOperateResult = new BatchOperateResult();
        int sucessCount = 0,failedCount = 0;
        // Sized to the request. Each processed task normally adds one result, and all missing ids
        // together add one combined entry.
        List<OperateResult> operateResults = new ArrayList<OperateResult>(taskIds.size());
        OperateResult operateResult = null;
        String operateStatus = null,operateMsg = null;
        Map<String,Object> executeResult = null;
        Object executeResultSuccessObj = null,executeResultMsgObj = null;
        // One timestamp is taken for the batch, so every log entry written in this run has the
        // same create and modify date.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        List<Long> hiEntitiesId = new ArrayList<Long>(hiEntities.size());
        String control = null;
        // Null entries are skipped without being counted or reported.
        for(HistoricTaskInstanceEntity hiEntity : hiEntities){
            if(null == hiEntity){
                continue;
            }
            TaskCirculateEventParams taskCirculateEventParam = new TaskCirculateEventParams();
            taskCirculateEventParam.setTaskId(hiEntity.getId());
            taskCirculateEventParam.setBillNo(hiEntity.getBillNo());
            taskCirculateEventParam.setBusinessKey(hiEntity.getBusinessKey());
            taskCirculateEventParam.setEntityNumber(hiEntity.getEntityNumber());
            // Event parameters and the found-id list are filled before the control check, so tasks
            // rejected below still appear in the event and are not treated as missing.
            taskCirculateEventParams.add(taskCirculateEventParam);
            hiEntitiesId.add(hiEntity.getId());
            operateResult = new OperateResult();
            operateResult.setOperateType("circulate");
            control = hiEntity.getControl();
            // A null or blank control allows circulation. Otherwise the text must contain the
            // substring "circulate":"true"; for example, a control of {"circulate":"false"} fails
            // the task here without writing any log entry.
            if(null != control && !control.trim().isEmpty() && !control.trim().contains("\"circulate\":\"true\"")){
                failedCount ++;
                operateResult.setOperateStatus("failed");
                operateResult.setOperateMsg(String.format(ResManager.loadKDString("任务“%1$s”不能传阅，产生任务的流程节点未开启“允许传阅”属性。", "TaskCirculationForBatchCmd_5", BOS_WF_ENGINE), hiEntity.getId(), WfConfigurationUtil.getCirculationName()));
                operateResults.add(operateResult);
                continue;
            }
            executeResult = doTaskCirculate(commandContext,hiEntity,date);
            // An empty result means the task is neither counted nor added to the results.
            if(null == executeResult || executeResult.isEmpty()){
                continue;
            }

            executeResultSuccessObj = executeResult.get("issuccess");
            // Success is read from the string form of "issuccess". When the result carries no
            // "message", a generic failure text built from the task id is used instead.
            if(null != executeResultSuccessObj && Boolean.parseBoolean(executeResultSuccessObj.toString())){
                sucessCount ++;
                operateStatus = "success";
                operateMsg = String.format(ResManager.loadKDString("任务（%1$s）%2$s成功。", "TaskCirculationForBatchCmd_6", BOS_WF_ENGINE), hiEntity.getId(), WfConfigurationUtil.getCirculationName());
            }else{
                failedCount ++;
                operateStatus = "failed";
                executeResultMsgObj = executeResult.get("message");
                if(null != executeResultMsgObj){
                    operateMsg = executeResultMsgObj.toString();
                }else{
                    operateMsg = String.format(ResManager.loadKDString("任务（%1$s）%2$s失败。", "TaskCirculationForBatchCmd_7", BOS_WF_ENGINE), hiEntity.getId(), WfConfigurationUtil.getCirculationName());
                }
            }
            operateResult.setOperateStatus(operateStatus);
            operateResult.setOperateMsg(operateMsg);
            operateResults.add(operateResult);
        }

        // Dispatched once for the whole batch after the loop, and only when the engine enables the
        // event dispatcher. The payload is serialized to JSON.
        if(commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()){
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("taskCirculateEventParams", this.taskCirculateEventParams);
            eventMap.put("circulationMsg", circulationMsg);
            eventMap.put("senderUserId", senderUserId);
            eventMap.put("circulationUserIds", circulationUserIds);
            new EventTriggerCmd(TaskEventTypeEnum.TASk_CIRCULATE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
        }

        // Ids that were not found are those left after removing the found ones. For example, a
        // request of [1, 2, 3] with tasks 1 and 3 found leaves [2]: failedCount goes up by 1 and
        // one combined failure entry names [2].
        taskIds.removeAll(hiEntitiesId);
        if(!taskIds.isEmpty()){
            failedCount += taskIds.size();
            operateResult = new OperateResult();
            operateResult.setOperateType("circulate");
            operateResult.setOperateStatus("failed");
            operateResult.setOperateMsg(String.format(ResManager.loadKDString("%1$s未找到相关任务，不可%2$s。", "TaskCirculationForBatchCmd_8", BOS_WF_ENGINE), taskIds, WfConfigurationUtil.getCirculationName()));
            operateResults.add(operateResult);
        }

        batchOperateResult.setSucessCount(sucessCount);
        batchOperateResult.setFailedCount(failedCount);
        batchOperateResult.setOperateResults(operateResults);
        return batchOperateResult;
    }

    /**
     * Inserts one handle-log entry for each non-empty recipient id and records an operation log
     * for it. It then sends a single link message to all recipients for this task. The returned
     * map always carries issuccess=true, so a failure here can only surface as an exception from
     * the calls.
     */
    private Map<String,Object> doTaskCirculate(CommandContext commandContext,HistoricTaskInstanceEntity hiEntity,Date date) {
        Map<String,Object> executeResult = new HashMap<String,Object>();

        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        TaskHandleLogEntity entity = null;
        for (Long userId : circulationUserIds) {
            if (WfUtils.isEmpty(userId)) {
                continue;
            }

            entity = this.getTaskHandleLogEntity(commandContext,hiEntity,userId,date);
            taskHandleLogEntityManager.insert(entity);

            WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, entity, null, null);
        }

        WFMessageServiceHelper.sendLinkMessageForCirculation(hiEntity.getId(), this.circulationMsg, circulationUserIds, senderUserId);
        executeResult.put("issuccess",true);

        return executeResult;
    }

    /**
     * Builds an unsaved handle-log entry of type "circulation". The recipient is the assignee and
     * the sender is the owner. The opinion is set only when the message is non-empty, and the task
     * fields are copied only when the task is non-null.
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

        return taskHandleLogEntity;
    }
}
