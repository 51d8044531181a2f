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
}
