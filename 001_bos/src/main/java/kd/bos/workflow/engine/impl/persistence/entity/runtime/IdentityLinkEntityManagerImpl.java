/*
 * Ties the "wf_participant" entity to IdentityLinkEntityImpl and answers both link queries with
 * equality filters on its columns, passed to the base manager's findByQueryFilters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class IdentityLinkEntityManagerImpl extends AbstractEntityManager<IdentityLinkEntity>
        implements IdentityLinkEntityManager {

    public IdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends IdentityLinkEntity> getManagedEntityClass() {
        return IdentityLinkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_participant";
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId) {
        // Every link of the task, whatever its type or user; TaskEntityImpl loads these once and
        // keeps them.
        return findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", taskId) });
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        // Filters on task, user and type at once; the result is a list, so callers must handle no
        // match as well as several.
        return findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", userId), new QFilter("type", "=", type) });
    }
}
