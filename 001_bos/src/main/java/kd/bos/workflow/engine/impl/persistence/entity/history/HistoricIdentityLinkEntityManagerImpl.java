/*
 * Looks up the users' parts in tasks in "wf_hiparticipant" and hands the rows back as
 * HistoricIdentityLinkEntityImpl. Both finders build an array of equality filters and pass it to
 * the inherited findByQueryFilters, so their lists come from that method.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricIdentityLinkEntityManagerImpl extends AbstractEntityManager<HistoricIdentityLinkEntity>
        implements HistoricIdentityLinkEntityManager {

    public HistoricIdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricIdentityLinkEntity> getManagedEntityClass() {
        return HistoricIdentityLinkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiparticipant";
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId,
            String type) {
        // Filters on taskid, userid and type only, each as an equality.
        return findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", userId), new QFilter("type", "=", type) });
    }

    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long userId) {
        // Matches on parenttaskid rather than taskid, so it returns the user's rows for the
        // children of the given task, not for that task itself.
        return findByQueryFilters(new QFilter[] { new QFilter("parenttaskid", "=", parentTaskId),
            new QFilter("userid", "=", userId) });
    }
}
