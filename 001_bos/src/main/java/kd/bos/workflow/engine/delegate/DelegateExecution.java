package kd.bos.workflow.engine.delegate;

/**
 * The execution a delegate (listener, behaviour, service) runs in.
 */
public interface DelegateExecution extends VariableScope {

    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getBusinessKey();

    String getEntityNumber();

    /**
     * Keeps a variable of the execution, stored with it.
     */
    void setVariable(String variableName, Object value);

    void removeVariable(String variableName);

    /**
     * The execution this one runs under (a multi-instance root for its instances), or null.
     */
    DelegateExecution getParent();

    Object getVariableLocal(String variableName);

    void setVariableLocal(String variableName, Object value);

    /**
     * Transient variables are not stored; they last only as long as this object.
     */
    Object getTransientVariable(String variableName);

    Long getCurrentTaskId();

    /**
     * The id of the node the execution is at.
     */
    String getCurrentActivityId();
}
