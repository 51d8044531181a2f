package kd.bos.workflow.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The engine's Task service.
 */
public interface TaskService {

    /**
     * Skips the task the execution waits on (or moves the execution on when there is none), with
     * the variables; a suspended process is activated first.
     */
    void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
            boolean isSuspendProcess);

    /**
     * The histories of the bill's process instances that no other process called, ordered by the
     * field (descending with desc).
     */
    List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String businessKey, String entityNumber,
            String selectFields, String orderBy, boolean desc);

    /**
     * The approval record of the bill: of all its process instances (those given, else those of
     * the bill), or else of its latest one.
     */
    List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String entityNumber, boolean allRecord,
            List<HistoricProcessInstanceEntity> entities);

    /**
     * The approval record of the process instance, or with no instance of the bill's latest one.
     */
    List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey);

    /**
     * The approval record of the process instance (else of the bill's latest one), as a page asks
     * for it with its parameters.
     */
    List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, Long processInstanceId,
            Map<String, Object> params);

    /**
     * The approval record of the process instance (else of the bill's latest one), as the page of
     * a task asks for it.
     */
    List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String curTaskId,
            Boolean isNewApprovalRecord);

    /**
     * The records of the tasks a node's task group coordinated with other users by itself.
     */
    List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long groupId);

    /**
     * The records of the tasks under the parent task, as maps of their fields.
     */
    List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId);

    /**
     * The value, as text, of the process instance's variable of the name; null if it has none.
     */
    String findVariableInstancesByExecutionAndNames(Long processInstanceId, String name);

    /**
     * The running task, or null.
     */
    Task getTask(Long taskId);

    /**
     * The task's hand-offs of the type, oldest first.
     */
    List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type);

    /**
     * Takes back a handled task (by its id) or the whole process of an applied bill (by its
     * execution's id).
     */
    void withdrawTask(Long taskId, Long executionId);

    /**
     * Reminds the participants of the execution's tasks ("query" only tells whom it would remind).
     */
    Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type);

    /**
     * Reminds the participants of the task ("query" only tells whom it would remind).
     */
    Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type, Long taskId);

    /**
     * Which sensitive fields of the bill changed while the task was being handled.
     */
    SensitiveFieldInfo getSensitiveFieldInfo(String entityNumber, DynamicObject dataEntity, String auditType,
            String nodeType, Long taskId);

    /**
     * The nodes that follow the current node and the users worked out for them: "afternodes" (a
     * list of IPreComputorRecordItem) and "schemeid", the configuration scheme the model comes
     * from (null when there is none).
     */
    Map<String, Object> getNextPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
            DynamicObject dataEntity, String currentNodeId);

    /**
     * Every later node after the current node, taken with the decision, and the users worked out
     * for them, as getNextPreComputorRecordItem gives them.
     */
    Map<String, Object> getAfterPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
            DynamicObject dataEntity, String currentNodeId, DecisionOption decisionOption);

    /**
     * The range of users who may be chosen as the node's participants; null when the node is not
     * handled by people.
     */
    ParticipantScope getNodeParticipant(String schemeId, String businessKey, String nodeId, Long processDefinitionId,
            Long processInstanceId, Long taskId, DynamicObject dataEntity);

    /**
     * The records of the users the task was coordinated with, oldest first.
     */
    List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId);

    /**
     * The records of the users the tasks were coordinated with, task by task.
     */
    List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> taskIds);

    /**
     * Completes the comments left in the period: a comment without its node's name takes the name
     * of its task.
     */
    void repairComment(Date startDate, Date endDate);

    /**
     * How the current user may open the task the page names, with the task's node, the forms of
     * its bill and the process variables the page asked for.
     */
    TaskHandleContext setUpTaskHandleContext(TashHandleParam param);

    /**
     * The running task of the id, else its history; null when there is neither.
     */
    TaskInfo findTaskByIdAndType(Long taskId, String type);

    /**
     * The subject the bill's tasks show (on the PC or, with isPC false, on the phone), or null.
     */
    ILocaleString getSubjectValue(String businessKey, String entityNumber, Boolean isPC);

    /**
     * The nodes the task's node leads to for the decision in the parameters, each as a map of
     * "nextNode" (the node) and "users" (its handlers).
     */
    List<Map<String, Object>> getNextUserTaskNode(AuditTask auditTask, TaskInfo taskInfo, Map<String, Object> params);

    /**
     * As getNextUserTaskNode of the task with the id.
     */
    List<Map<String, Object>> getNextUserTaskNode(AuditTask auditTask, String businessKey, Long taskId,
            Map<String, Object> params);

    /**
     * Submits the task with the page's variables ("auditNumber", "auditType", "auditMessage",
     * ...), after saving the bill when one is given; the reply is JSON of "success" and "message".
     */
    String updateBillAndComplete(Long taskId, DynamicObject bill, Map<String, Object> variables);

    /**
     * Hands the task of the owner to the transferee.
     */
    void taskTransfer(Long taskId, Long transferId, ILocaleString transferOpinion, Boolean subscribe, Long ownerId,
            Boolean isAutoTransfer);

    /**
     * Sends the task to the users to read; the reply has "issuccess" and, on failure, "message".
     */
    Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString circulationMsg,
            Long senderUserId);

    /**
     * Asks the users to coordinate the task; the reply is the text to show.
     */
    String taskCoordinateRequest(Long taskId, Boolean isTaskCoordinate, List<Long> userIds,
            ILocaleString coordinateMsg, Long senderUserId, Boolean isPublic);

    /**
     * The coordinator's reply to the task, with its attachments.
     */
    void taskCoordinateReply(Long taskId, ILocaleString coordinateOpinion, List<HistoricAttachmentEntity> attachments);

    /**
     * Takes back the coordination of the task; the reply is the text to show.
     */
    String taskCoordinateWithdraw(Long taskId);

    /**
     * The user's links of the type to the task.
     */
    List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type);

    /**
     * The participants' histories of the tasks under the parent task (a countersign's members).
     */
    List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long parentTaskId);

    /**
     * Of a countersign (its parent task): how many members it has ("participant") and how many
     * have decided ("approver").
     */
    Map<String, Integer> getSignParticipantAndApproverCount(Long parentTaskId);

    /**
     * The execution of the task, or null.
     */
    VariableScope getTaskExecutionById(Long taskId);

    /**
     * The node of the id in the model the process instance runs, when it is a task node; else
     * null.
     */
    kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId, Long processDefinitionId, String actId);

    /**
     * Whether another branch of the fork the node is in has already rejected in the process
     * instance, so that the node may not reject now.
     */
    boolean judgeForkTaskCanReject(Long processInstanceId, String activityId);

    /**
     * The user's name ("username") and picture ("avatar").
     */
    Map<String, Object> getUserInfosByUserId(Long userId);

    /**
     * The messenger open ids of the users that have one.
     */
    List<String> getUserOpenIdsByIds(List<Long> userIds);

    /**
     * The address of the page that opens the task on the phone.
     */
    String getWebPageUrlByTaskId(Long taskId, String processingMobilePage);

    /**
     * The feedback left on the process instance, oldest first, each as a map of "id",
     * "feedbackmsg", "creatorid", "username", "avatar" and "createdate".
     */
    List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId);

    /**
     * Leaves the current user's feedback ("feedbackMsg") on the process instance
     * ("processInstanceId") of the bill ("businesskey").
     */
    void saveFeedbackInfo(HashMap<String, Object> params);

    /**
     * The id is the "id" that getFeedbackInfosByProcessInstanceId gives for each feedback entry.
     */
    void deleteFeedbackInfoById(String feedbackId);

    /**
     * How the current user may open the task the page names, with the forms its bill is shown in.
     */
    AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param);

    /**
     * The approval record of the process instance (else of the bill's latest one), as the page of
     * a task asks for it.
     */
    List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businessKey, String curTaskId);

    /**
     * Every item of the approval record of the process instance (else of the bill's latest one),
     * group after group.
     */
    List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businessKey);

    /**
     * The check points of the task's approval.
     */
    List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId);

    /**
     * The coordinator's reply to the task, with its attachments ("procAttachInfos").
     */
    void taskCoordinateReply(Long taskId, ILocaleString coordinateOpinion, Map<String, Object> attachments);

    /**
     * The coordinator's reply to the task, also as rich text, with its attachments.
     */
    void taskCoordinateReply(Long taskId, ILocaleString coordinateOpinion, String richTextMessage,
            Map<String, Object> attachments);

    /**
     * The user's links of the type to the task, with the fields named (comma separated) loaded.
     */
    List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type,
            String selectFields);

    /**
     * Writes the comment a page left on the task, with its attachments ("procAttachInfos").
     */
    void addCommentWithAttachment(Comment comment, Map<String, Object> attachments);
}
