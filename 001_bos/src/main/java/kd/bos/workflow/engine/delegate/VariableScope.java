package kd.bos.workflow.engine.delegate;

/**
 * Something that holds process variables. Transient variables live only as long as this object.
 */
public interface VariableScope {

    Object getVariable(String variableName);

    /**
     * Not stored with the scope; lost once this object is gone.
     */
    void setTransientVariable(String variableName, Object variableValue);

    void removeTransientVariable(String variableName);
}
