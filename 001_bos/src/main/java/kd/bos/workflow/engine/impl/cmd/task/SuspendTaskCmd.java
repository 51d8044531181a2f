/*
 * Suspends or reactivates a batch of workflow tasks on behalf of one user and reports the outcome
 * as a map with description and success keys, plus data on success. execute first runs
 * checkProperties, which validates the inputs, loads the tasks into taskEntities and checks each
 * task's state and the user's participation; any non-empty map it returns ends the command before
 * anything changes. setTaskSuspendstateByIds then switches each task's suspension state. On
 * suspend it adds mark, relation and duration-detail rows; on activate it deletes the relation
 * rows and closes open duration details. Once the checks pass, saveLog runs whether that step
 * succeeded or threw.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 挂起或激活任务
 * 返回 Map<String,Object>  description:描述信息，success:是否成功,true/false
 */
public class SuspendTaskCmd implements Command<Map<String,Object>> {

    /**任务ids*/
    private List<Long> taskIds;
    /**操作用户*/
    private Long userId;
    /**挂起原因*/
    private ILocaleString suspendReason;
    /**当前操作是否为挂起任务*/
    private boolean isSuspendTask = true;
    /**
     * Filled by checkProperties and reused by the later steps, so execute must run the checks
     * before setTaskSuspendstateByIds, insertTaskRelation or updateDurationDetail.
     */
    private List<TaskEntity> taskEntities;

    /**
     * Keys of the result map, shared by the validation and state-change steps so callers read one
     * format.
     */
    private static final String DESCRIPTION = "description";
    private static final String SUCCESS = "success";

    /**
     * isSuspendTask chooses the direction: true suspends and requires a reason, false activates
     * and ignores the reason check.
     */
    public SuspendTaskCmd(List<Long> taskIds, Long userId, ILocaleString suspendReason, boolean isSuspendTask) {
        this.taskIds = taskIds;
        this.userId = userId;
        this.suspendReason = suspendReason;
        this.isSuspendTask = isSuspendTask;
    }

    @Override
    public Map<String,Object> execute(CommandContext commandContext){

        // An empty map means every check passed; any entry holds the failure, and it is returned
        // without logging or changing a task.
        Map<String,Object> checkResult = checkProperties(commandContext);
        if(!checkResult.isEmpty()){
            return checkResult;
        }

        // The localized operation name is used both in the success or failure description and as
        // the operation name of the business log.
        String opName = isSuspendTask ? ResManager.loadKDString("挂起任务","SuspendTaskCmd_0","bos-wf-engine") : ResManager.loadKDString("激活任务","SuspendTaskCmd_1","bos-wf-engine");
        String description = String.format(ResManager.loadKDString("“%s”操作成功。","SuspendTaskCmd_2","bos-wf-engine"), opName);
        //挂起或激活任务
        try {
            // On success this replaces the empty check map with the result that carries the task
            // ids under data.
            checkResult = setTaskSuspendstateByIds(commandContext);
        }catch (Exception e) {
            // The failure goes into the same empty map left by checkProperties, so the caller gets
            // the stack trace as the description and success false.
            checkResult.put(DESCRIPTION,WfUtils.getExceptionStacktrace(e));
            checkResult.put(SUCCESS,false);
            description = String.format(ResManager.loadKDString("%s操作失败。","SuspendTaskCmd_3","bos-wf-engine"), opName);
        }
        // 记录操作记录
        saveLog(commandContext,opName,description);
        return checkResult;
    }

    /**
     * Returns at the first failed rule. It also strips null or empty ids from taskIds and loads
     * taskEntities, which the later steps depend on.
     */
    private Map<String, Object> checkProperties(CommandContext commandContext) {

        Map<String,Object> result = new HashMap<>();
        if(WfUtils.isEmpty(userId)){
            result.put(DESCRIPTION,"the userId is null");
            result.put(SUCCESS,false);
            return result;
        }
        // A reason is only required when suspending; activation may pass an empty one.
        if(isSuspendTask && WfUtils.isEmpty(suspendReason)){
            result.put(DESCRIPTION,"the suspendReason is null");
            result.put(SUCCESS,false);
            return result;
        }
        // Rejects both a null list and an empty list with the same message.
        if(!(taskIds!=null && !taskIds.isEmpty())){
            result.put(DESCRIPTION,"the taskIds is null");
            result.put(SUCCESS,false);
            return result;
        }
        // Passes if at least one id is non-empty. For example, [null, 5] passes and is reduced to
        // [5] below, while [null, null] fails here.
        boolean objectIsNullInArray = true;
        for(Long taskId:taskIds){
            if(WfUtils.isNotEmpty(taskId)){
                objectIsNullInArray = false;
                break;
            }
        }
        if(objectIsNullInArray){
            result.put(DESCRIPTION,"the elements of taskIds is null");
            result.put(SUCCESS,false);
            return result;
        }
        // 剔除空元素
        taskIds = taskIds.stream().filter(taskId->WfUtils.isNotEmpty(taskId)).collect(Collectors.toList());
        // Ids that match no task are silently dropped. The command fails only when none of them
        // match.
        taskEntities = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[]{new QFilter("id","in",taskIds)});
        if(taskEntities ==null || taskEntities.isEmpty()){
            result.put(DESCRIPTION,String.format("task[%s] is not exist.",taskIds.toString()));
            result.put(SUCCESS,false);
            return result;
        }
        boolean isCanHandleTask = false;
        boolean isTaskParticpant = false;
        for(TaskEntity taskEntity:taskEntities) {
            String suspensionState = taskEntity.getSuspensionState();
            // Suspend needs an active task and activate needs any non-active state. So an
            // already-suspended task in a suspend batch fails the whole batch.
            if ((isSuspendTask && ManagementConstants.ACTIVE.getStateCode().equals(suspensionState))
                    || (!isSuspendTask && !(ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)))) {
                isCanHandleTask = true;
            }
            if (!isCanHandleTask) {
                result.put(DESCRIPTION, String.format("task[%s] is %s state, couldnot handle task again.", taskEntity.getId(), isSuspendTask ? ManagementConstants.SUSPENDED.getName() : ManagementConstants.ACTIVE.getName()));
                result.put(SUCCESS, false);
                return result;
            }
            // Both flags are reset per task so that each task is judged on its own rather than
            // inheriting the previous task's pass.
            isCanHandleTask = false;
            List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
            for (IdentityLinkEntity identityLink : identityLinks) {
                // The user must hold a non-coordinate identity link on the task. A link whose only
                // role is coordinate does not count.
                if (!"coordinate".equals(identityLink.getType()) && identityLink.getUserId().equals(userId)) {
                    isTaskParticpant = true;
                    break;
                }
            }
            if (!isTaskParticpant) {
                result.put(DESCRIPTION, String.format("user[%s] is coordinate or not particpant of task[%s], couldnot handle task.", userId, taskEntity.getId()));
                result.put(SUCCESS, false);
                return result;
            }
            isTaskParticpant = false;
        }
        // Reaching here with an empty map means every loaded task passed both checks.
        return result;
    }

    /**
     * 保存操作记录
     * @param commandContext
     * @param opName
     * @param description
     */
    private void saveLog(CommandContext commandContext,String opName,String description){

        // These type codes distinguish the suspend and reactivate entries in the operation log.
        String operatorType = isSuspendTask ? "suspend" : "suspendCancel";
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        // Only the first remaining task id is stored on the operation log entry, even when several
        // tasks were handled.
        operationLog.setTaskId(taskIds.get(0));
        operationLog.setCreateDate(date);
        operationLog.setType(operatorType);
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(suspendReason);
        ILocaleString note = WfUtils.getPromptWordLocaleString("业务手动挂起任务","SuspendTaskCmd_4","bos-wf-engine");
        operationLog.setNote(note);
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
        String logDecription = description;
        // The suspend reason is appended to the business log text only for suspension, and only
        // when it is present.
        if(isSuspendTask && WfUtils.isNotEmpty(suspendReason)){
            logDecription = String.format(ResManager.loadKDString("%1$s挂起原因：%2$s","SuspendTaskCmd_5","bos-wf-engine"),description,suspendReason);
        }
        WfUtils.addLog("wf_task",opName,logDecription);

    }

    /**
     * Suspended tasks get the custom-suspend state rather than the general suspended state, and
     * activation always restores the active state. This lets the relation and mark rows be keyed
     * by the custom-suspend name.
     */
    private Map<String, Object> setTaskSuspendstateByIds(CommandContext commandContext) {
        Map<String,Object> result = new HashMap<>();
        for(TaskEntity taskEntity:taskEntities) {
            // 挂起时记为自定义挂起状态，激活时恢复为激活状态
            if(isSuspendTask) {
                taskEntity.setSuspensionState(ManagementConstants.CUSTOMSUSPEND.getStateCode());
            }else {
                taskEntity.setSuspensionState(ManagementConstants.ACTIVE.getStateCode());
            }
            // Each task is persisted one at a time before the related tables are touched.
            commandContext.getTaskEntityManager().update(taskEntity);
        }

        if(isSuspendTask) {
            // Relation rows are inserted before the duration-detail rows; both loops use the same
            // taskEntities list.
            insertTaskRelation(commandContext);
            // 设置明细表挂起的信息
            DurationDetailEntityManager durationDetailEntityManager = commandContext.getDurationDetailEntityManager();
            for(TaskEntity taskEntity:taskEntities) {
                // Records a manual-suspend detail row per task carrying the reason, which
                // updateDurationDetail later closes on activation.
                durationDetailEntityManager.insertDurationDetailByTaskId(taskEntity.getId(), taskEntity.getProcessInstanceId(), suspendReason, SuspendType.MANUALSUSPEND.getCode());
            }
        }else {
            //激活时删除关系表相关记录
            RuleTaskRelationEntityManager ruleTaskRelationEntityManager = commandContext.getRuleTaskRelationEntityManager();
            // Deletes only relations of the custom-suspend rule type for these tasks, leaving
            // relations of other rule types in place.
            QFilter f1 = new QFilter("taskid", "in", taskIds);
            QFilter f2 = new QFilter("ruletype", "=", ManagementConstants.CUSTOMSUSPEND.getName());
            ruleTaskRelationEntityManager.deleteByFilters(new QFilter[]{f1,f2});
            // 更新时长明细表信息
            updateDurationDetail(commandContext);
        }

        result.put(DESCRIPTION,(isSuspendTask ? "suspend":"activate")+" task is OK");
        result.put(SUCCESS,true);
        // The returned ids are the filtered list, so null ids sent by the caller are not echoed
        // back.
        result.put("data",taskIds);
        return result;
    }

    /**
     * Closes every still-open duration detail of the loaded tasks by stamping the undo time and
     * computing durations.
     */
    private void updateDurationDetail(CommandContext commandContext) {
        DurationDetailEntityManager durationDetailEntityManager = commandContext.getDurationDetailEntityManager();
        List<DurationDetailEntity> durationDetails = new ArrayList<>();
        for(TaskEntity taskEntity:taskEntities) {
            durationDetails.addAll(durationDetailEntityManager.getDurationDetailsByTaskId(taskEntity.getId()));
        }
        // 为尚未取消挂起的明细记录取消挂起时间并计算挂起时长
        if(durationDetails != null && !durationDetails.isEmpty()){
            for(DurationDetailEntity durationDetail: durationDetails){
                // Rows that already have an undo time were closed by an earlier activation and are
                // skipped, so repeating the command does not overwrite them.
                if(durationDetail.getUndoSuspendTime() == null){
                    // The current time is taken per row, so rows in one call may get slightly
                    // different undo times.
                    Date currentDate = WfUtils.now();
                    durationDetail.setUndoSuspendTime(currentDate);

                    Date suspendTime = durationDetail.getSuspendTime();
                    if(suspendTime != null){
                        // The suspend duration is in milliseconds. For example, a suspend at 10:00
                        // and an activation at 10:30 gives 1,800,000.
                        Long newSuspendDuration = currentDate.getTime() - suspendTime.getTime();
                        durationDetail.setSuspendDuration(newSuspendDuration);
                        // The calendar duration is subtracted from the raw span. Continuing the
                        // example, with a calendar duration of 600,000 the real duration is
                        // 1,200,000.
                        Long realDuration = newSuspendDuration - durationDetail.getCalendarDuration();
                        durationDetail.setRealDuration(realDuration);
                    }
                    // Rows without a suspend time still get the undo time saved but keep their
                    // earlier durations.
                    durationDetailEntityManager.update(durationDetail);
                }
            }
        }
    }

    /**
     * 插入手工挂起的任务标记及任务规则关系
     * @param commandContext
     */
    private void insertTaskRelation(CommandContext commandContext) {

        // 查询是否有任务标记条件，没有的话就自动生成一个
        TaskMarkEntityManager taskMarkEntityManager = commandContext.getTaskMarkEntityManager();
        // The mark is looked up by the custom-suspend name so it is created only once and then
        // reused.
        TaskMarkEntity taskMarkEntity = taskMarkEntityManager.getTaskMarkEntityByNumber(ManagementConstants.CUSTOMSUSPEND.getName());
        // The relation rows below always use this fixed id as their mark id, whether the mark was
        // found or just created with it.
        Long taskMarkId = 1573895671679822848L;
        if (taskMarkEntity == null) {
            taskMarkEntity = new TaskMarkEntityImpl();
            taskMarkEntity.setId(taskMarkId);
            taskMarkEntity.setNumber(ManagementConstants.CUSTOMSUSPEND.getName());
            taskMarkEntity.setCategorynumber("task");
            ILocaleString taskName = WfUtils.getPromptWordLocaleString("任务","SuspendTaskCmd_6","bos-wf-engine");
            taskMarkEntity.setCategoryname(taskName);
            ILocaleString markName = WfUtils.getPromptWordLocaleString("手工挂起","SuspendTaskCmd_7","bos-wf-engine");
            taskMarkEntity.setName(markName);
            taskMarkEntityManager.insert(taskMarkEntity);
        }
        // 插入时需要查询是否已存在
        RuleTaskRelationEntityManager ruleTaskRelationEntityManager = commandContext.getRuleTaskRelationEntityManager();
        // Looks up existing custom-suspend relations so tasks that already have them are not given
        // duplicates.
        QFilter f1 = new QFilter("taskid", "in", taskIds);
        QFilter f2 = new QFilter("ruletype", "=", ManagementConstants.CUSTOMSUSPEND.getName());
        List<RuleTaskRelationEntity> rtRelationEntities = ruleTaskRelationEntityManager.findByQueryFilters(new QFilter[]{f1,f2});
        // The set holds the ids of tasks that already have relations, giving constant-time skips
        // in the loop below.
        Set<Long> tIds = new HashSet<>();
        if (rtRelationEntities != null) {
            for (RuleTaskRelationEntity ruleTaskRelationEntity : rtRelationEntities) {
                tIds.add(ruleTaskRelationEntity.getTaskid());
            }
        }
        for (TaskEntity taskEntity : taskEntities) {
            if (!tIds.contains(taskEntity.getId())) {
                List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
                // One relation row is written per identity link, so a task with three links gets
                // three rows, each with that link's user id.
                for (IdentityLinkEntity identityLinkEntity : identityLinks) {
                    RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
                    relationEntity.setTaskid(taskEntity.getId());
                    relationEntity.setRuletype(ManagementConstants.CUSTOMSUSPEND.getName());
                    relationEntity.setMarkid(taskMarkId);
                    relationEntity.setUserid(identityLinkEntity.getUserId());
                    relationEntity.setCurrentSubject(taskEntity.getSubject());
                    relationEntity.setProcinstId(taskEntity.getProcessInstanceId());
                    ruleTaskRelationEntityManager.insert(relationEntity);
                }
            }
        }
    }

}
