/*
 * Implements the task-facing workflow service behind the approval pages: approval records,
 * withdrawing and transferring tasks, coordination requests and replies, circulation, reminders,
 * sensitive field checks, node participant ranges, fork rejection checks, feedback and user
 * lookups. State-changing work mostly runs as engine commands through the inherited
 * commandExecutor, either a dedicated command class or an inline lambda. Read-only lookups often
 * query the history tables directly through the platform's data helpers. Several overloads of
 * queryApprovalRecord end in the two-argument form, which in turn runs GetApprovalRecordCmd, so
 * that is the one place to change how records are built.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Date;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.FollowNodePreComputor;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUserTaskNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpTaskHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateReplyCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateBillAndCompleteCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd;
import java.util.Objects;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;

public class TaskServiceImpl extends ServiceImpl implements TaskService {

    @Override
    public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
            boolean isSuspendProcess) {
        commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
    }

    @Override
    public List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String businessKey, String entityNumber,
            String selectFields, String orderBy, boolean desc) {
        // The business key is always required. The entity number narrows the search only when
        // given, and only top-level instances are kept (parent id null or 0).
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("businesskey", "=", businessKey));
        if (WfUtils.isNotEmpty(entityNumber)) {
            filters.add(new QFilter("entitynumber", "=", entityNumber));
        }
        filters.add(new QFilter("superprocessinstanceid", "is null", null).or("superprocessinstanceid", "=", 0L));
        // Descending order is appended only when an order field exists: orderBy "createdate" with
        // desc true gives "createdate desc", while an empty orderBy stays unchanged and desc is
        // ignored.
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
            // The default list is ordered oldest first, so the last id is the bill's newest
            // top-level instance.
            entities = getParentProcessInstanceInfo(businessKey, entityNumber, "id,createdate", "createdate", false);
        }
        List<Long> ids = new ArrayList<>();
        for (HistoricProcessInstanceEntity entity : entities) {
            ids.add(entity.getProcessInstanceId());
        }
        // Without allRecord only the newest instance is kept: ids [5, 9, 12] become [12]. A single
        // instance or an empty list is left as is.
        if (!allRecord && ids.size() > 1) {
            ids = ids.subList(ids.size() - 1, ids.size());
        }
        return commandExecutor.execute(new GetApprovalRecordCmd(ids));
    }

    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey) {
        // Without an instance id, the record falls back to the newest top-level instance of the
        // business key.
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
            // Each comment row is turned into an item by the same routine the approval record
            // uses, so both lists display alike.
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
        // The group id column holds text, so the numeric task id is converted before matching.
        for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment", "userid,result,message,time",
                new QFilter[] { new QFilter("groupid", "=", String.valueOf(parentTaskId)) }, "time")) {
            Long userId = comment.getLong("userid");
            // One user lookup per comment fetches the open id; a user row that no longer exists
            // leaves openId null but keeps the item.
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
        // The same two filters are reused against the history table when the runtime table has no
        // row.
        DynamicObject variable = QueryServiceHelper.queryOne("wf_variable", "value", filters);
        if (variable == null) {
            variable = QueryServiceHelper.queryOne("wf_hivariable", "value", filters);
        }
        // A row whose value is null gives null, the same as no row at all.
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

    /**
     * The user takes back the handling of the task while the task of the node it led to is
     * untouched (the instance has no later comment): that task goes and the process jumps back
     * (JumpToNodeCmd), the task of the withdrawn node coming back to the user. Withdrawing a whole
     * process from its applicant's page (by the execution) is not part of this build.
     */
    @Override
    public void withdrawTask(Long taskId, Long executionId) {
        // The checks and the jump run inside one command, so they share a command context.
        commandExecutor.execute((Command<Void>) commandContext -> {
            HistoricTaskInstanceEntity hiTask = taskId == null ? null
                    : commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            Long userId = RequestContext.get().getCurrUserId();
            // A null task id, a task without history, or a task handled by someone else all fail
            // here. This check also keeps the taskId.equals call below from seeing null.
            if (hiTask == null || !userId.equals(hiTask.getAssigneeId())) {
                throw new KDBizException(ResManager.loadKDString("只能撤回本人处理过的任务。",
                        "TaskServiceImpl_withdraw_1", "bos-wf-engine"));
            }
            QFilter ofInstance = new QFilter("processinstanceid", "=", hiTask.getProcessInstanceId());
            // Comments are newest first by id. Withdrawal is allowed only while the newest comment
            // of the instance came from this task, so any later decision blocks it.
            DynamicObject[] comments = BusinessDataServiceHelper.load("wf_hicomment", "id,taskid",
                    new QFilter[] { ofInstance }, "id desc");
            List<TaskEntity> next = commandContext.getTaskEntityManager()
                    .findByQueryFilters(new QFilter[] { ofInstance });
            // No running task means the process has ended; then there is nothing to jump from.
            if (next.isEmpty() || comments.length == 0 || !taskId.equals(comments[0].getLong("taskid"))) {
                throw new KDBizException(ResManager.loadKDString("流程已结束或后续节点已处理，不能撤回。",
                        "TaskServiceImpl_withdraw_2", "bos-wf-engine"));
            }
            // The jump is given the withdrawn task's node and the node of the first running task;
            // when several tasks run, only the first one's node is passed.
            new JumpToNodeCmd(hiTask.getProcessInstanceId(), hiTask.getTaskDefinitionKey(),
                    next.get(0).getTaskDefinitionKey()).execute(commandContext);
            return null;
        });
    }

    @Override
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type) {
        return commandExecutor.execute(new TaskRemindersCmd(executionId, reminderMsg, type, null));
    }

    @Override
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type, Long taskId) {
        return commandExecutor.execute(new TaskRemindersCmd(executionId, reminderMsg, type, taskId));
    }

    /**
     * The sensitive fields of a bill are the header fields set for its entity in the
     * configuration centre ("workflow.sensitiveFields.<entity number>", keys joined by commas); one
     * has changed when the bill on the page holds another value than the bill as stored. The
     * bill's own type names its entity, as the PC pages name the bill by its table (the entity
     * type's alias). The decision and the node type do not change which fields count.
     */
    @Override
    public SensitiveFieldInfo getSensitiveFieldInfo(String entityNumber, DynamicObject dataEntity, String auditType,
            String nodeType, Long taskId) {
        String number = dataEntity.getDataEntityType().getName();
        // No configured fields means nothing is loaded and no field counts as changed.
        String fields = WfConfigurationUtil.getConfigValue("sensitiveFields." + number);
        DynamicObject stored = WfUtils.isEmpty(fields) ? null
                : BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), number);
        List<Map<String, Object>> changed = new ArrayList<>();
        if (stored != null) {
            // Keys are trimmed, so "amount, supplier" works as two keys. Base data is compared by
            // primary key through fieldValue, so a supplier stored with id 100 and shown with id
            // 101 is one changed entry.
            for (String key : fields.split(",")) {
                Object oldValue = fieldValue(stored, key.trim());
                Object newValue = fieldValue(dataEntity, key.trim());
                if (!Objects.equals(oldValue, newValue)) {
                    Map<String, Object> field = new HashMap<>();
                    field.put("key", key.trim());
                    field.put("oldValue", oldValue);
                    field.put("newValue", newValue);
                    changed.add(field);
                }
            }
        }
        Map<String, Object> params = new HashMap<>();
        // The change key is added only when a task id is given and the task still exists. The node
        // key is lower-cased when the key is built.
        Task task = taskId == null ? null : getTask(taskId);
        if (task != null) {
            params.put("changkey", SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
                    task.getTaskDefinitionKey().toLowerCase()));
        }
        return new SensitiveFieldInfo(!changed.isEmpty(), changed, params);
    }

    @Override
    public Map<String, Object> getNextPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
            DynamicObject dataEntity, String currentNodeId) {
        // Both pre-compute methods call the same routine and differ only in the final flag, false
        // here and true in getAfterPreComputorRecordItem.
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
        // An empty scheme id means no scheme; any other value must parse as a number.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(processDefinitionId,
                WfUtils.isEmpty(schemeId) ? null : Long.valueOf(schemeId), processInstanceId);
        FlowElement node = model.getMainProcess() == null ? null : model.getFlowElement(nodeId);
        // Only user task nodes have participant settings. Another node type, a missing node or a
        // model without a main process gives null rather than an empty scope.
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
        // The black list is copied as configured; unlike the white and must lists it is not
        // filtered by whether the users are enabled.
        scope.setBlackParticipantList(new ArrayList<>(participant.getBlackPerson()));
        return scope;
    }

    private static List<Long> enabledUsers(List<Long> userIds) {
        List<Long> ret = new ArrayList<>();
        // An empty list returns at once, without calling the user service.
        if (userIds.isEmpty()) {
            return ret;
        }
        Map<Long, Boolean> enabled = UserServiceHelper.isUserEnable(userIds);
        for (Long userId : userIds) {
            // Input order is kept and repeats are dropped. A user missing from the service's
            // answer counts as disabled.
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
        // Records are concatenated in the order of the given task ids.
        for (Long taskId : taskIds) {
            records.addAll(getCoordinatorRecordCmd(taskId));
        }
        return records;
    }

    @Override
    public void repairComment(Date startDate, Date endDate) {
        // Both ends of the date range are inclusive.
        for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment", "taskid,activityname,time",
                new QFilter[] { new QFilter("time", ">=", startDate), new QFilter("time", "<=", endDate) })) {
            // Only comments missing a node name are repaired; comments that already have one are
            // never overwritten.
            if (WfUtils.isNotEmpty(comment.getString("activityname"))) {
                continue;
            }
            // The name is taken from the comment's task in the history table. A missing task or a
            // task without a name leaves the comment untouched.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(comment.get("taskid"), "wf_hitaskinst");
            if (task != null && task.get("name") != null) {
                comment.set("activityname", task.get("name"));
                // Each repaired comment is saved on its own, so comments repaired before a failure
                // stay saved.
                SaveServiceHelper.save(new DynamicObject[] { comment });
            }
        }
    }

    @Override
    public TaskHandleContext setUpTaskHandleContext(TashHandleParam param) {
        return commandExecutor.execute(new SetUpTaskHandleContextCmd(param));
    }

    @Override
    public TaskInfo findTaskByIdAndType(Long taskId, String type) {
        return commandExecutor.execute(new FindTaskByIdAndTypeCmd(taskId, type, null));
    }

    /**
     * The subject of the bill's latest task; a task has one subject for the PC and the phone.
     */
    @Override
    public ILocaleString getSubjectValue(String businessKey, String entityNumber, Boolean isPC) {
        // Newest first, so tasks[0] is the latest task of the bill in the given entity; a bill
        // with no task gives null.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_hitaskinst", "subject,createdate",
                new QFilter[] { new QFilter("businesskey", "=", businessKey),
                    new QFilter("entitynumber", "=", entityNumber) }, "createdate desc");
        return tasks.length == 0 ? null : tasks[0].getLocaleString("subject");
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(AuditTask auditTask, TaskInfo taskInfo,
            Map<String, Object> params) {
        return commandExecutor.execute(new GetNextUserTaskNodeCmd(auditTask, taskInfo.getId(), params));
    }

    @Override
    public List<Map<String, Object>> getNextUserTaskNode(AuditTask auditTask, String businessKey, Long taskId,
            Map<String, Object> params) {
        return commandExecutor.execute(new GetNextUserTaskNodeCmd(auditTask, taskId, params));
    }

    @Override
    public String updateBillAndComplete(Long taskId, DynamicObject bill, Map<String, Object> variables) {
        return commandExecutor.execute(new UpdateBillAndCompleteCmd(taskId, bill, variables));
    }

    /**
     * The transferee gets a to-do of the task.
     */
    @Override
    public void taskTransfer(Long taskId, Long transferId, ILocaleString transferOpinion, Boolean subscribe,
            Long ownerId, Boolean isAutoTransfer) {
        commandExecutor.execute(new TaskTransferCmd(taskId, transferId, transferOpinion, subscribe, ownerId,
                isAutoTransfer, Boolean.TRUE));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString circulationMsg,
            Long senderUserId) {
        return commandExecutor.execute(new TaskCirculationCmd(taskId, userIds, circulationMsg, senderUserId));
    }

    /**
     * Whether the replies are public does not change the request: the pages show them to everyone
     * who takes part in the task.
     */
    @Override
    public String taskCoordinateRequest(Long taskId, Boolean isTaskCoordinate, List<Long> userIds,
            ILocaleString coordinateMsg, Long senderUserId, Boolean isPublic) {
        return commandExecutor.execute(
                new TaskCoordinateRequestCmd(taskId, isTaskCoordinate, userIds, coordinateMsg, senderUserId));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString coordinateOpinion,
            List<HistoricAttachmentEntity> attachments) {
        // The overload taking entity attachments passes no rich text message.
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, coordinateOpinion, null, attachments));
    }

    @Override
    public String taskCoordinateWithdraw(Long taskId) {
        return commandExecutor.execute(new TaskCoordinateWithdrawCmd(taskId));
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type) {
        return commandExecutor.execute(commandContext -> commandContext.getIdentityLinkEntityManager()
                .findIdentityLinkByTaskUserAndType(taskId, userId, type));
    }

    @Override
    public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long parentTaskId) {
        List<HistoricIdentityLinkEntity> links = new ArrayList<>();
        for (DynamicObject link : BusinessDataServiceHelper.load("wf_hiparticipant", "taskid,userid,type",
                new QFilter[] { new QFilter("parenttaskid", "=", parentTaskId),
                    new QFilter("type", "=", "participant") })) {
            links.add(new HistoricIdentityLinkEntityImpl(link));
        }
        return links;
    }

    /**
     * The members are the users of the countersign's participant histories, those who decided
     * the users of the comments left under the parent task.
     */
    @Override
    public Map<String, Integer> getSignParticipantAndApproverCount(Long parentTaskId) {
        Set<Long> participants = new HashSet<>();
        // Sets count each user once: participants A, B and C with comments by A twice and by B
        // give participant 3 and approver 2.
        for (HistoricIdentityLinkEntity link : getHiParticipantByParentTaskId(parentTaskId)) {
            participants.add(link.getUserId());
        }
        Set<Long> approvers = new HashSet<>();
        // The group id column is text, so the parent task id is converted to match it.
        for (DynamicObject comment : QueryServiceHelper.query("wf_hicomment", "userid",
                new QFilter[] { new QFilter("groupid", "=", String.valueOf(parentTaskId)) })) {
            approvers.add(comment.getLong("userid"));
        }
        Map<String, Integer> counts = new HashMap<>();
        counts.put("participant", participants.size());
        counts.put("approver", approvers.size());
        return counts;
    }

    @Override
    public VariableScope getTaskExecutionById(Long taskId) {
        return commandExecutor.execute(commandContext -> {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            return task == null ? null : task.getExecution();
        });
    }

    @Override
    public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId,
            Long processDefinitionId, String actId) {
        FlowElement node = commandExecutor.execute(
                commandContext -> ProcessDefinitionUtil.getFlowElement(processDefinitionId, processInstanceId, actId));
        // The model's Task type is written in full because the engine's Task interface is imported
        // under the same simple name. Non-task nodes give null.
        return node instanceof kd.bos.workflow.bpmn.model.Task ? (kd.bos.workflow.bpmn.model.Task) node : null;
    }

    /**
     * A rejection counts when it was made at another node under the same innermost fork, on
     * another branch of it.
     */
    @Override
    public boolean judgeForkTaskCanReject(Long processInstanceId, String activityId) {
        DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst", "processdefinitionid",
                new QFilter[] { new QFilter("id", "=", processInstanceId) });
        Process process = instance == null ? null
                : commandExecutor.execute(commandContext -> ProcessDefinitionUtil
                        .getProcess(instance.getLong("processdefinitionid"), processInstanceId));
        NodeForkJoinModel node = process == null ? null : process.getForkJoinModels().get(activityId);
        // A node that is not inside any fork can never be hit by a rejection from a parallel
        // branch.
        if (node == null || node.getLatestForkNode() == null) {
            return false;
        }
        // Every rejection of the instance is checked. The first one from a different branch of the
        // same innermost fork decides true.
        for (DynamicObject comment : QueryServiceHelper.query("wf_hicomment", "activityid",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("decisiontype", "=", "reject") })) {
            NodeForkJoinModel other = process.getForkJoinModels().get(comment.getString("activityid"));
            if (other != null && node.getLatestForkNode().equals(other.getLatestForkNode())
                    && !node.getForkStructure().equals(other.getForkStructure())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, Object> getUserInfosByUserId(Long userId) {
        Map<String, Object> info = new HashMap<>();
        // A missing user gives an empty map. The name comes from the user name lookup; the loaded
        // row is used only for the avatar.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "name,picturefield");
        if (user != null) {
            info.put("username", WfUtils.getLocaleValue(WfUtils.findUserName(userId)));
            info.put("avatar", WfUtils.getAbsAvatarPath(user.get("picturefield")));
        }
        return info;
    }

    @Override
    public List<String> getUserOpenIdsByIds(List<Long> userIds) {
        List<String> openIds = new ArrayList<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "useropenid",
                new QFilter[] { new QFilter("id", "in", userIds) })) {
            // Users with an empty open id are left out, so the result can be shorter than the
            // input.
            if (WfUtils.isNotEmpty(user.getString("useropenid"))) {
                openIds.add(user.getString("useropenid"));
            }
        }
        return openIds;
    }

    /**
     * The page is the task's mobile processing page opened for the task.
     */
    @Override
    public String getWebPageUrlByTaskId(Long taskId, String processingMobilePage) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        // The URL is the "data" entry of the message service's answer, with the task id as the
        // page parameter.
        return (String) MessageCenterServiceHelper.builMessageUrl(processingMobilePage, null, null, params).get("data");
    }

    @Override
    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DynamicObject feedback : BusinessDataServiceHelper.load("wf_feedback", "feedbackmsg,creatorid,createdate",
                new QFilter[] { new QFilter("processinstanceid", "=", Long.valueOf(processInstanceId)) },
                "createdate")) {
            Long creatorId = feedback.getLong("creatorid");
            // Each entry starts from the creator's name and avatar, then gets the feedback's own
            // fields; the user info map is copied before entries are added.
            Map<String, Object> info = new HashMap<>(getUserInfosByUserId(creatorId));
            info.put("id", feedback.getString("id"));
            info.put("feedbackmsg", feedback.getLocaleString("feedbackmsg"));
            info.put("creatorid", creatorId);
            info.put("createdate", feedback.getDate("createdate"));
            infos.add(info);
        }
        return infos;
    }

    @Override
    public void saveFeedbackInfo(HashMap<String, Object> params) {
        DynamicObject feedback = BusinessDataServiceHelper.newDynamicObject("wf_feedback");
        // The parameter keys differ in case from the field names (businesskey, processInstanceId,
        // feedbackMsg), so callers must use these exact keys.
        feedback.set("businesskey", params.get("businesskey"));
        feedback.set("processinstanceid", params.get("processInstanceId"));
        feedback.set("feedbackmsg", params.get("feedbackMsg"));
        // Creator and time always come from the current request and the clock, never from the
        // parameters.
        feedback.set("creatorid", RequestContext.get().getCurrUserId());
        feedback.set("createdate", WfUtils.now());
        SaveServiceHelper.save(new DynamicObject[] { feedback });
    }

    @Override
    public void deleteFeedbackInfoById(String feedbackId) {
        // The id arrives as text and must parse as a number.
        DeleteServiceHelper.delete("wf_feedback", new QFilter[] { new QFilter("id", "=", Long.valueOf(feedbackId)) });
    }

    /**
     * The context of the approval page, which has the forms of the bill too.
     */
    @Override
    public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param) {
        return commandExecutor.execute(new SetUpTaskHandleContextCmd(param));
    }

    /**
     * The task does not change the record.
     */
    @Override
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey,
            String curTaskId) {
        return queryApprovalRecord(processInstanceId, businessKey);
    }

    @Override
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businessKey) {
        List<ApprovalRecordItem> items = new ArrayList<>();
        for (IApprovalRecordGroup group : queryApprovalRecord(processInstanceId, businessKey)) {
            // Groups without children are skipped, and only children that are ApprovalRecordItem
            // instances are kept.
            if (group.getChildren() == null) {
                continue;
            }
            for (IApprovalRecordItem item : group.getChildren()) {
                if (item instanceof ApprovalRecordItem) {
                    items.add((ApprovalRecordItem) item);
                }
            }
        }
        return items;
    }

    @Override
    public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId) {
        return commandExecutor.execute(commandContext -> commandContext.getAuditPointInstanceEntityManager()
                .findAuditPointInstancesByTaskId(taskId));
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString coordinateOpinion, Map<String, Object> attachments) {
        // The map form carries no rich text, so it delegates with a null message.
        taskCoordinateReply(taskId, coordinateOpinion, null, attachments);
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString coordinateOpinion, String richTextMessage,
            Map<String, Object> attachments) {
        commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, coordinateOpinion, richTextMessage,
                attachmentInfos(attachments)));
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type,
            String selectFields) {
        List<IdentityLinkEntity> links = new ArrayList<>();
        // The extra fields are appended to the three that are always loaded. A null selectFields
        // would be appended as the literal word "null".
        for (DynamicObject link : BusinessDataServiceHelper.load("wf_participant", "taskid,userid,type," + selectFields,
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId),
                    new QFilter("type", "=", type) })) {
            links.add(new IdentityLinkEntityImpl(link));
        }
        return links;
    }

    /**
     * The comment is of the task's process instance, node and bill, the instance's next step; the
     * attachments' infos are kept with it.
     */
    @Override
    public void addCommentWithAttachment(Comment comment, Map<String, Object> attachments) {
        commandExecutor.execute(commandContext -> {
            // The comment must be a CommentEntity, because the fields below are set through that
            // type.
            CommentEntity entity = (CommentEntity) comment;
            TaskEntity task = commandContext.getTaskEntityManager().findById(entity.getTaskId());
            if (task == null) {
                throw new WFTaskException(WFErrorCode.taskNotExist());
            }
            entity.setProcessInstanceId(task.getProcessInstanceId());
            entity.setActivityId(task.getTaskDefinitionKey());
            entity.setBusinessKey(task.getBusinessKey());
            // The step is one more than the instance's existing comments: with four comments
            // already stored, this one becomes step 5.
            entity.setStep(QueryServiceHelper.query("wf_hicomment", "id",
                    new QFilter[] { new QFilter("processinstanceid", "=", task.getProcessInstanceId()) }).size() + 1);
            // Attachment infos are stored on the comment only when the map has a "procAttachInfos"
            // entry.
            if (attachments != null && attachments.get("procAttachInfos") != null) {
                entity.getDynamicObject().set("procattachinfos", attachments.get("procAttachInfos"));
            }
            commandContext.getCommentEntityManager().insert(entity);
            return null;
        });
    }

    /**
     * The field's value, a base data value by its id.
     */
    private static Object fieldValue(DynamicObject bill, String key) {
        Object value = bill.get(key);
        // Base data values are compared by primary key, not by object identity, so two loads of
        // the same record compare equal.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * The attachments the pages name under "procAttachInfos": a JSON list of their ids
     * ("attachmentId") and names ("attachmentName", a text or a text per language).
     */
    @SuppressWarnings("unchecked")
    private static List<HistoricAttachmentEntity> attachmentInfos(Map<String, Object> attachments) {
        List<HistoricAttachmentEntity> infos = new ArrayList<>();
        Object json = attachments == null ? null : attachments.get("procAttachInfos");
        // A missing map, a missing entry or an empty text gives an empty list.
        if (WfUtils.isEmptyString(json)) {
            return infos;
        }
        for (Object item : SerializationUtils.fromJsonStringToList(json.toString(), Map.class)) {
            Map<String, Object> info = (Map<String, Object>) item;
            HistoricAttachmentEntity attachment = new HistoricAttachmentEntityImpl();
            attachment.setUrlId(WfUtils.getLongValueFromObj(info.get("attachmentId")));
            Object name = info.get("attachmentName");
            // A name given per language becomes a multi-language text. Any other value is turned
            // into text, and a missing name gives a text holding null.
            attachment.setName(name instanceof Map ? LocaleString.fromMap((Map<String, String>) name)
                    : new LocaleString(name == null ? null : name.toString()));
            infos.add(attachment);
        }
        return infos;
    }
}
