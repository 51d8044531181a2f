/*
 * Delegation manager. findByQueryFilters loads the matching "wf_delegatesetting" records through
 * BusinessDataServiceHelper.load and wraps each loaded DynamicObject with the inherited create
 * method.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DelegateSettingEntityManagerImpl extends AbstractEntityManager<DelegateSettingEntity>
        implements DelegateSettingEntityManager {

    public DelegateSettingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DelegateSettingEntity> getManagedEntityClass() {
        return DelegateSettingEntityImpl.class;
    }

    @Override
    public List<DelegateSettingEntity> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
        // New list on each call, so an empty result gives an empty list, not null.
        List<DelegateSettingEntity> ret = new ArrayList<>();
        // Filters, select fields and order go through to load unchanged. The loop keeps the order
        // the rows come back in.
        for (DynamicObject obj : BusinessDataServiceHelper.load(getEntityName(), selectFields, filters, orderBy)) {
            // Each loaded object becomes a DelegateSettingEntity through the inherited create
            // method.
            ret.add(create(obj));
        }
        return ret;
    }
}
