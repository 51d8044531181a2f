package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * An entity that is also a variable scope; transient variables are kept in memory only.
 */
public abstract class VariableScopeImpl extends AbstractEntity implements VariableScope {

    protected Map<String, Object> transientVariables = new HashMap<>();

    protected VariableScopeImpl() {
        super();
    }

    protected VariableScopeImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getVariable(String variableName) {
        return transientVariables.get(variableName);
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
