/*
 * Answers history queries by loading rows of "wf_hiactinst" and "wf_hiprocinst" and wrapping each
 * row in an entity object. Every activity query builds its filters and goes through one private
 * loader, which keeps the load's order. Single-result lookups give null when nothing matches. It
 * also deletes the runtime data of every process instance whose history has an end time.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;

public class HistoryServiceImpl extends ServiceImpl implements HistoryService {

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByBusinessKeysAndActType(Set<String> businessKeys,
            String activityType, String selectFields, String orderBy) {
        // Both filters must match: a business key in the set and the given activity type.
        // selectFields and orderBy go to the load unchanged.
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
        // Each loaded row becomes one entity, so no match gives an empty list rather than null.
        for (DynamicObject obj : BusinessDataServiceHelper.load("wf_hiactinst", selectFields, filters, orderBy)) {
            ret.add(new HistoricActivityInstanceEntityImpl(obj));
        }
        return ret;
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceId(Long processInstanceId) {
        // No select fields are named, and the rows come ordered by starttime.
        return findHistoricActivities(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) },
                null, "starttime");
    }

    @Override
    public HistoricProcessInstanceEntity getHistoricProcessInstance(Long processInstanceId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(processInstanceId, "wf_hiprocinst");
        // Loads by primary key; a missing row gives null rather than an entity wrapping nothing.
        return obj == null ? null : new HistoricProcessInstanceEntityImpl(obj);
    }

    @Override
    public HistoricActivityInstanceEntity getHistoricActivityByProcessInstanceIdAndActivityInstId(
            Long processInstanceId, Long activityInstanceId) {
        // The id alone picks the row. The process instance filter makes a row that belongs to
        // another instance count as no match.
        List<HistoricActivityInstanceEntity> ret = findHistoricActivities(new QFilter[] {
            new QFilter("processinstanceid", "=", processInstanceId), new QFilter("id", "=", activityInstanceId) },
                null, null);
        // An id matches at most one row, so the first row is the answer, or null if there is none.
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public List<HistoricActivityInstanceEntity> getHistoricActivityByProcessInstanceIdAndActivityId(
            Long processInstanceId, String activityId) {
        return findHistoricActivities(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
            new QFilter("activityid", "=", activityId) }, null, "starttime");
    }

    @Override
    public void deleteFinishedProcessDatas() {
        List<Long> ended = new ArrayList<>();
        // Only instances with an end time are collected. All ids are gathered before any delete
        // runs.
        for (DynamicObject instance : BusinessDataServiceHelper.load("wf_hiprocinst", "id,endtime",
                new QFilter[] { new QFilter("endtime", "is not null", null) })) {
            ended.add(instance.getLong("id"));
        }
        for (Long processInstanceId : ended) {
            // Instances are deleted one at a time through the repository service, so a failure
            // partway leaves the earlier ones already deleted.
            ServiceFactory.getService(WorkflowService.class).getRepositoryService()
                    .deleteAllRuntimeDatasByProcessInstanceId(processInstanceId);
        }
    }
}
