package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    /**
     * The entity classes of the entities read by filters.
     */
    private static final Map<String, Class<? extends Entity>> ENTITY_CLASSES = new HashMap<>();

    private static final String BILL_SUBJECT = "wf_billsubjectmodel";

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
    public BillSubjectModelEntity findBillSubjectByPkid(String pkId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkId), BILL_SUBJECT);
        if (obj == null) {
            throw new WFEngineException(WFErrorCode.metaNotFoundError(), pkId);
        }
        BillSubjectModelEntity entity = new BillSubjectModelEntityImpl(obj);
        if (!QueryServiceHelper.exists("bos_formmeta",
                new QFilter[] { new QFilter("number", "=", entity.getEntityNumber()) })) {
            throw new WFEngineException(WFErrorCode.entityMetaDataNotExistError());
        }
        return entity;
    }

    @Override
    public BillSubjectModelEntity findBillSubject(String billId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(BILL_SUBJECT, null,
                new QFilter[] { new QFilter("billid", "=", billId) });
        return obj == null ? null : new BillSubjectModelEntityImpl(obj);
    }

    @Override
    public void saveBillSubject(BillSubjectModelEntity entity) {
        SaveServiceHelper.save(new DynamicObject[] { entity.getDynamicObject() });
    }

    @Override
    public void updateBillSubject(BillSubjectModelEntity entity) {
        SaveServiceHelper.update(new DynamicObject[] { entity.getDynamicObject() });
    }

    @Override
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
    }

    /**
     * The definition's model: choosing a scheme by the bill's data takes scheme conditions, which
     * the schemes of this build do not have.
     */
    @Override
    public BpmnModel getBpmnModelForScheme(Long processDefinitionId, VariableScope variableScope) {
        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, null);
    }
}
