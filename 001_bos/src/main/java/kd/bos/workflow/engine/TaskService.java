package kd.bos.workflow.engine;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.task.Task;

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
}
