package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    /**
     * The entity classes of the entities read by filters.
     */
    private static final Map<String, Class<? extends Entity>> ENTITY_CLASSES = new HashMap<>();

    static {
        ENTITY_CLASSES.put("wf_hiprocinst", HistoricProcessInstanceEntityImpl.class);
        ENTITY_CLASSES.put("wf_circulaterelation", CirculateRelationEntityImpl.class);
        ENTITY_CLASSES.put("bpm_billrelationmodel", BillRelationModelEntityImpl.class);
    }

    @Override
    public <T extends Entity> T findEntityById(Long id, String entityNumber, String selectFields) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(id, entityNumber));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters,
            String selectFields, String orderBy) {
        Class<? extends Entity> entityClass = ENTITY_CLASSES.get(entityNumber);
        if (entityClass == null) {
            throw new IllegalArgumentException("no entity class of " + entityNumber);
        }
        List<T> ret = new ArrayList<>();
        try {
            for (DynamicObject obj : BusinessDataServiceHelper.load(entityNumber, selectFields, filters, orderBy)) {
                ret.add((T) entityClass.getConstructor(DynamicObject.class).newInstance(obj));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + entityClass.getName(), e);
        }
        return ret;
    }

    @Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters) {
        return findEntitiesByFilters(entityNumber, filters, null, null);
    }

    @Override
    public <T extends Entity> T findEntityById(Long id, String entityNumber) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(id, entityNumber));
    }

    @Override
    public <T extends Entity> T saveOrUpdateEntity(T entity) {
        return commandExecutor.execute(new SaveEntityCmd<T>(entity));
    }

    @Override
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        return commandExecutor.execute(
                commandContext -> ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId));
    }

    @Override
    public Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users, VariableScope execution,
            ILocaleString displayInfo, String entityNumber, String businessKey) {
        return commandExecutor.execute(commandContext -> ParticipantExpressionParsing.getParticipantExpressionParsing()
                .getParticipantDisplayValue(users, execution, displayInfo, entityNumber, businessKey));
    }
}
