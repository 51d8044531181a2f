package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import java.util.List;
import kd.bos.orm.query.QFilter;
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
     * The model the process instance runs on, by its definition.
     */
    BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId);

    /**
     * The model a bill with the variables would start the definition's process on.
     */
    BpmnModel getBpmnModelForScheme(Long processDefinitionId, VariableScope variableScope);
}
