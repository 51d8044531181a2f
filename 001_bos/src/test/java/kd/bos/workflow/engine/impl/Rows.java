package kd.bos.workflow.engine.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The host's part of the engine tests: rows in the store, and the engine to run commands on.
 */
public final class Rows {

    /**
     * One engine configuration, taken from the default engine when the class loads, shared by all
     * the engine tests.
     */
    public static final ProcessEngineConfigurationImpl CONFIG = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    private Rows() {
    }

    /** Stores a row of the entity with the properties given as name, value pairs. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate property name and value; an odd count throws at keyValues[i + 1],
        // and a name that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static List<DynamicObject> find(String entity, QFilter... filters) {
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters));
    }

    public static QFilter eq(String property, Object value) {
        return new QFilter(property, "=", value);
    }
}
