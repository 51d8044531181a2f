/*
 * Manages rule marks through the base manager with RuleTaskRelationEntityImpl as their class, and
 * removes one user's marks of one rule on one task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class RuleTaskRelationEntityManagerImpl extends AbstractEntityManager<RuleTaskRelationEntity>
        implements RuleTaskRelationEntityManager {

    public RuleTaskRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends RuleTaskRelationEntity> getManagedEntityClass() {
        return RuleTaskRelationEntityImpl.class;
    }

    @Override
    public void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String ruleType, String userId) {
        // Deletes by three equality filters together; the user id arrives as a String and is
        // compared as given, e.g. "1001".
        deleteByFilters(new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("ruletype", "=", ruleType),
            new QFilter("userid", "=", userId) });
    }
}
