package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import java.util.List;
import kd.bos.orm.query.QFilter;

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
     * The entity of the entity number with the id, or null.
     */
    <T extends Entity> T findEntityById(Long id, String entityNumber);

    /**
     * Saves the entity, new or changed.
     */
    <T extends Entity> T saveOrUpdateEntity(T entity);

    /**
     * The model of the process definition, as the process instance runs it.
     */
    BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId);

    /**
     * How each of the users shows as a participant, by user id, in the display format given
     * (else the configured or the default one).
     */
    Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users, VariableScope execution,
            ILocaleString displayInfo, String entityNumber, String businessKey);
}
