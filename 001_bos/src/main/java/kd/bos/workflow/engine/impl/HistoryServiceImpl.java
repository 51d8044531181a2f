package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys,
            String activityType, String selectFields, String orderBy) {
        return findHistoricActivities(new QFilter[] { new QFilter("businesskey", "in", businessKeys),
            new QFilter("activitytype", "=", activityType) }, selectFields, orderBy);
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByActivityType(Set<Long> processInstanceIds,
            String activityType, String selectFields, String orderBy) {
        return findHistoricActivities(new QFilter[] { new QFilter("processinstanceid", "in", processInstanceIds),
            new QFilter("activitytype", "=", activityType) }, selectFields, orderBy);
    }

    private List<HistoricActivityInstanceEntity> findHistoricActivities(QFilter[] filters, String selectFields,
            String orderBy) {
        List<HistoricActivityInstanceEntity> ret = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load("wf_hiactinst", selectFields, filters, orderBy)) {
            ret.add(new HistoricActivityInstanceEntityImpl(obj));
        }
        return ret;
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId) {
        return findHistoricActivities(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) },
                null, "starttime");
    }

    @Override
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId) {
        return commandExecutor.execute(
                commandContext -> commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId));
    }
}
