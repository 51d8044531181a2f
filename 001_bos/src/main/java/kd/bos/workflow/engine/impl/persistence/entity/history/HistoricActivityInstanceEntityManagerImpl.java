/*
 * Looks up rows of "wf_hiactinst" by process instance or by task, through the inherited
 * findByQueryFilters. The single-row lookups take the first entry of the list it returns and give
 * null when that list is empty.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricActivityInstanceEntityManagerImpl extends AbstractEntityManager<HistoricActivityInstanceEntity>
        implements HistoricActivityInstanceEntityManager {

    public HistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
        return HistoricActivityInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiactinst";
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId) });
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByTaskId(Long taskId) {
        List<HistoricActivityInstanceEntity> activities = findByQueryFilters(
                new QFilter[] { new QFilter("taskid", "=", taskId) });
        // If several rows carry the task id, the first in the returned list wins, and which row
        // that is depends on the order findByQueryFilters gives.
        return activities.isEmpty() ? null : activities.get(0);
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId) {
        // The parent task's id is matched against "taskid" beside the process instance filter. For
        // example, 10 and 20 look for rows with processinstanceid 10 and taskid 20.
        List<HistoricActivityInstanceEntity> activities = findByQueryFilters(new QFilter[] {
            new QFilter("processinstanceid", "=", processInstanceId), new QFilter("taskid", "=", parentTaskId) });
        return activities.isEmpty() ? null : activities.get(0);
    }
}
