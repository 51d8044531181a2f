package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * The engine's repository service: models, definitions and the entities behind them.
 */
public interface RepositoryService {

    /**
     * The entity of the entity number with the id, or null.
     */
    <T extends Entity> T findEntityById(Long id, String entityNumber, String selectFields);

    /**
     * The entities of the entity number that meet the filters, in the order given.
     */
    <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields,
            String orderBy);

    /**
     * The entities of the entity number that meet the filters.
     */
    <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters);

    /**
     * The workflow settings of a bill by their id; they must name a bill whose metadata exists.
     */
    BillSubjectModelEntity findBillSubjectByPkid(String pkId);

    /**
     * The workflow settings of the bill of the entity id, or null.
     */
    BillSubjectModelEntity findBillSubject(String billId);

    /**
     * Saves new workflow settings of a bill.
     */
    void saveBillSubject(BillSubjectModelEntity entity);

    /**
     * Saves changed workflow settings of a bill.
     */
    void updateBillSubject(BillSubjectModelEntity entity);

    /**
     * The entity of the entity number with the id, through its manager; null when there is none.
     */
    <T extends Entity> T findEntityById(Long id, String entityNumber);

    /**
     * Saves the model with the graph its resources describe ("featuresConfig": the process's
     * settings, then its nodes and flows in order).
     */
    void saveModel(ModelEntity model, Map<String, Object> resources);

    /**
     * The process categories of the application.
     */
    List<ProcessCategoryEntity> getProcateByApplicationId(String applicationId);

    /**
     * The process category of the id; null when there is none.
     */
    ProcessCategoryEntity getProcateById(Long id);

    /**
     * Saves the entity: a new one gets its id.
     */
    <T extends Entity> T saveOrUpdateEntity(T entity);

    /**
     * A new query of process models.
     */
    EntityQueryBuilder<ModelEntity> createModelQuery();

    /**
     * How many process models the query finds.
     */
    Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> query);

    /**
     * The counter a new model key of the bill ("entraBillId") starts at: one more than the
     * bill's models.
     */
    int getModelKeyAutoNumber(Map<String, String> modelInfo);

    /**
     * The model of the process definition, or of the process instance's definition when no
     * definition is given; null when there is none.
     */
    BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId);

    /**
     * The model a bill with the variables would start the definition's process on.
     */
    BpmnModel getBpmnModelForScheme(Long processDefinitionId, VariableScope variableScope);

    /**
     * What the flowchart of the process instance shows: its graph ("graphJson"), the nodes it has
     * passed ("passedNodes") and those it waits at ("activeNodes"); empty when its model is gone.
     */
    Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity processInstance);

    /**
     * The approval records of the node: of its latest stay, or with historic those of its earlier
     * stays.
     */
    List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long processInstanceId, String activityId,
            boolean historic);

    /**
     * The check points of the node's latest stay.
     */
    List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long processInstanceId, String activityId);

    /**
     * The graph resource of the id.
     */
    ResourceEntity getResourceById(Long id);

    /**
     * Deletes the running state of the process instance: its executions, tasks (with their
     * participants) and variables.
     */
    void deleteAllRuntimeDatasByProcessInstanceId(Long processInstanceId);

    /**
     * How each of the users shows as a participant, by user id, in the display format given
     * (else the configured or the default one).
     */
    Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users, VariableScope execution,
            ILocaleString displayInfo, String entityNumber, String businessKey);

    /**
     * Evaluates an automatic check point's rule (a condition on the bill) for the task:
     * "isPassed", and "failedReason" when the rule could not be evaluated. The key names where
     * the rule is used.
     */
    Map<String, Object> calculateAuditPointCheckResult(String businessRule, TaskEntity task, String key);

    /**
     * The text with each expression "${...}" on the bill replaced by its value for the task.
     */
    String getBillExpressionParsedValue(String businessKey, String entityNumber, String expression, TaskEntity task);
}
