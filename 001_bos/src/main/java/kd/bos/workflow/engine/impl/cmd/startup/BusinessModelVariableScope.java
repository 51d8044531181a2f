/*
 * Gives expressions the variables of a bill before any process runs on it. Transient variables set
 * on the scope are looked up first. Otherwise the name "model" yields the bill, which is either
 * handed to the constructor or fetched by business key and entity number on first request and then
 * cached.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * The variables of a business object before any process runs on it: "model" is the bill itself,
 * loaded when first asked for.
 */
public class BusinessModelVariableScope implements VariableScope {

    private DynamicObject model;
    private final String businessKey;
    private final String entityNumber;
    private final Map<String, Object> transientVariables = new HashMap<>();

    public BusinessModelVariableScope(DynamicObject model) {
        this.model = model;
        this.businessKey = null;
        // A null model leaves both entityNumber and businessKey null, so getModel returns null.
        this.entityNumber = model == null ? null : model.getDataEntityType().getName();
    }

    public BusinessModelVariableScope(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    public DynamicObject getModel() {
        // Fetches only while nothing is cached: after a successful lookup the same object is
        // returned, and a null lookup is retried on each later call.
        if (model == null && businessKey != null) {
            model = WfUtils.findBusinessObject(businessKey, entityNumber);
        }
        return model;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public Object getVariable(String variableName) {
        // Uses containsKey, so a transient "model" set to null hides the bill and gives null.
        if (transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        return "model".equals(variableName) ? getModel() : null;
    }

    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void removeTransientVariable(String variableName) {
        transientVariables.remove(variableName);
    }
}
