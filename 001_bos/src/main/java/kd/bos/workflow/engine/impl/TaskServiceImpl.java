package kd.bos.workflow.engine.impl;

import kd.bos.servicehelper.SaveServiceHelper;
import java.util.Date;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.FollowNodePreComputor;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.Task;

public class TaskServiceImpl extends ServiceImpl implements TaskService {

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
            boolean isSuspendProcess) {
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
    }

    @Override
    public List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String businessKey, String entityNumber,
            String selectFields, String orderBy, boolean desc) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("businesskey", "=", businessKey));
        if (WfUtils.isNotEmpty(entityNumber)) {
            filters.add(new QFilter("entitynumber", "=", entityNumber));
        }
        filters.add(new QFilter("superprocessinstanceid", "is null", null).or("superprocessinstanceid", "=", 0L));
        String order = desc && WfUtils.isNotEmpty(orderBy) ? orderBy + " desc" : orderBy;
        List<HistoricProcessInstanceEntity> ret = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load("wf_hiprocinst", selectFields,
                filters.toArray(new QFilter[0]), order)) {
            ret.add(new HistoricProcessInstanceEntityImpl(obj));
        }
        return ret;
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String entityNumber, boolean allRecord,
            List<HistoricProcessInstanceEntity> entities) {
        if (entities == null) {
            entities = getParentProcessInstanceInfo(businessKey, entityNumber, "id,createdate", "createdate", false);
        }
        List<Long> ids = new ArrayList<>();
        for (HistoricProcessInstanceEntity entity : entities) {
            ids.add(entity.getProcessInstanceId());
        }
        if (!allRecord && ids.size() > 1) {
            ids = ids.subList(ids.size() - 1, ids.size());
        }
        return commandExecutor.execute(new GetApprovalRecordCmd(ids));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey) {
        if (WfUtils.isEmpty(processInstanceId)) {
            return queryApprovalRecord(businessKey, null, false, null);
        }
        return commandExecutor.execute(new GetApprovalRecordCmd(Collections.singletonList(processInstanceId)));
    }

    /**
     * The parameters tell why the page asks; the record is the same.
     */
    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, Long processInstanceId,
            Map<String, Object> params) {
        return queryApprovalRecord(processInstanceId, businessKey);
    }

    /**
     * The task and the kind of page do not change the record.
     */
    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String curTaskId,
            Boolean isNewApprovalRecord) {
        return queryApprovalRecord(processInstanceId, businessKey);
    }

    /**
     * The records of the comments the node's coordinating users left in the group (comments of
     * type "autocoordinate" of the "groupid"), oldest first.
     */
    @Override
    public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long groupId) {
        List<IApprovalRecordItem> items = new ArrayList<>();
        for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment",
                "activityname,taskid,userid,result,decisiontype,message,time",
                new QFilter[] { new QFilter("groupid", "=", String.valueOf(groupId)),
                    new QFilter("type", "=", "autocoordinate") }, "time")) {
            items.add(GetApprovalRecordCmd.commentRecord(comment));
        }
        return items;
    }

    /**
     * Of each comment left under the parent task (its "groupid"), oldest first: the user's id,
     * name and open id, the result, the message and the time.
     */
    @Override
    public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment", "userid,result,message,time",
                new QFilter[] { new QFilter("groupid", "=", String.valueOf(parentTaskId)) }, "time")) {
            Long userId = comment.getLong("userid");
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "useropenid");
            Map<String, Object> item = new HashMap<>();
            item.put("userId", userId);
            item.put("userName", WfUtils.getLocaleValue(WfUtils.findUserName(userId)));
            item.put("openId", user == null ? null : user.getString("useropenid"));
            item.put("result", comment.getString("result"));
            item.put("message", comment.getString("message"));
            item.put("time", WfUtils.parseToUserZoneDateString(comment.getDate("time")));
            items.add(item);
        }
        return items;
    }

    /**
     * The process instance's own variable, else the variable in its history.
     */
    @Override
    public String findVariableInstancesByExecutionAndNames(Long processInstanceId, String name) {
        QFilter[] filters = { new QFilter("processinstanceid", "=", processInstanceId),
            new QFilter("name", "=", name) };
        DynamicObject variable = QueryServiceHelper.queryOne("wf_variable", "value", filters);
        if (variable == null) {
            variable = QueryServiceHelper.queryOne("wf_hivariable", "value", filters);
        }
        return variable == null || variable.get("value") == null ? null : variable.getString("value");
    }

    @Override
    public Task getTask(Long taskId) {
        return commandExecutor.execute(commandContext -> commandContext.getTaskEntityManager().findById(taskId));
    }

    @Override
    public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type) {
        return commandExecutor.execute(commandContext -> commandContext.getTaskHandleLogEntityManager()
                .getTaskHandleLogs(taskId, "createdate", new String[] { type }));
    }

    @Override
    public void withdrawTask(Long taskId, Long executionId) {
        throw new UnsupportedOperationException("withdrawing a task is BPMN execution");
    }

    @Override
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type) {
        throw new UnsupportedOperationException("reminding participants is not yet part of this build");
    }

    @Override
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type, Long taskId) {
        throw new UnsupportedOperationException("reminding participants is not yet part of this build");
    }

    @Override
    public SensitiveFieldInfo getSensitiveFieldInfo(String entityNumber, DynamicObject dataEntity, String auditType,
            String nodeType, Long taskId) {
        throw new UnsupportedOperationException("checking sensitive fields is not yet part of this build");
    }

    @Override
    public Map<String, Object> getNextPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
            DynamicObject dataEntity, String currentNodeId) {
        return FollowNodePreComputor.preCompute(processInstanceId, processDefinitionId, currentNodeId, false);
    }

    @Override
    public Map<String, Object> getAfterPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
            DynamicObject dataEntity, String currentNodeId, DecisionOption decisionOption) {
        return FollowNodePreComputor.preCompute(processInstanceId, processDefinitionId, currentNodeId, true);
    }

    /**
     * The range the node's participant settings give: the enabled users of the range (white list)
     * and of those who must be chosen, and those who must not be.
     */
    @Override
    public ParticipantScope getNodeParticipant(String schemeId, String businessKey, String nodeId,
            Long processDefinitionId, Long processInstanceId, Long taskId, DynamicObject dataEntity) {
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(processDefinitionId,
                WfUtils.isEmpty(schemeId) ? null : Long.valueOf(schemeId), processInstanceId);
        FlowElement node = model.getMainProcess() == null ? null : model.getFlowElement(nodeId);
        if (!(node instanceof UserTask)) {
            return null;
        }
        ParticipatantModel participant = ((UserTask) node).getParticipant();
        ParticipantScope scope = new ParticipantScope();
        scope.setIsPersonRangeOpen(participant.isPersonRangeOpen());
        scope.setPersonScopeHasData(!participant.getPersonRange().isEmpty());
        scope.setIsAllowAddPerson(participant.isAllowAddPerson());
        scope.setWhiteParticipantList(enabledUsers(participant.getPersonRange()));
        scope.setMustParticipantList(enabledUsers(participant.getMustPerson()));
        scope.setBlackParticipantList(new ArrayList<>(participant.getBlackPerson()));
        return scope;
    }

    private static List<Long> enabledUsers(List<Long> userIds) {
        List<Long> ret = new ArrayList<>();
        if (userIds.isEmpty()) {
            return ret;
        }
        Map<Long, Boolean> enabled = UserServiceHelper.isUserEnable(userIds);
        for (Long userId : userIds) {
            if (Boolean.TRUE.equals(enabled.get(userId)) && !ret.contains(userId)) {
                ret.add(userId);
            }
        }
        return ret;
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId) {
        return CoordinateRecordUtil.getCoordinateRecords(String.valueOf(taskId), false);
    }

    @Override
    public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
        List<IApprovalRecordItem> records = new ArrayList<>();
        for (Long taskId : taskIds) {
            records.addAll(getCoordinatorRecordCmd(taskId));
        }
        return records;
    }

    @Override
    public void repairComment(Date startDate, Date endDate) {
        for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment", "taskid,activityname,time",
                new QFilter[] { new QFilter("time", ">=", startDate), new QFilter("time", "<=", endDate) })) {
            if (WfUtils.isNotEmpty(comment.getString("activityname"))) {
                continue;
            }
            DynamicObject task = BusinessDataServiceHelper.loadSingle(comment.get("taskid"), "wf_hitaskinst");
            if (task != null && task.get("name") != null) {
                comment.set("activityname", task.get("name"));
                SaveServiceHelper.save(new DynamicObject[] { comment });
            }
        }
    }
}
