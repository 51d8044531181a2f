package kd.bos.workflow.engine.extitf;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Runs an external interface of one kind (class, script) for a caller. The arguments of a call are
 * handed to the interface's method; the execution among them, if any, is the one the call runs in.
 */
public abstract class AbstractExtItfExecutor {

    /**
     * getClass() names the concrete executor, so each subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Runs the interface the value sets and returns what its method returns.
     */
    public abstract Object executeExtItf(ExtItfCallerType type, Object value, Object... args);

    /**
     * The execution among the arguments, or null.
     */
    protected AgentExecution getAgentExecution(Object[] args) {
        if (args != null) {
            // The first execution found wins; null args give null.
            for (Object arg : args) {
                if (arg instanceof AgentExecution) {
                    return (AgentExecution) arg;
                }
            }
        }
        return null;
    }

    /**
     * The arguments the interface's method is called with.
     */
    protected Object[] getMicroServiceInvokeParams(Object[] args) {
        // Never null, so the call can take the array as it is.
        return args == null ? new Object[0] : args;
    }

    /**
     * Takes back the variables the interface set while it ran. The interface runs in this process,
     * on the execution itself, so its variables are already in place and nothing is left to merge.
     */
    protected void mergeMicroVariable(DelegateExecution execution) {
        // nothing was set elsewhere
    }

    /**
     * Removes the variables of the call from the execution once it is over.
     */
    protected void clearOperationOfMicroVariable(DelegateExecution execution) {
        // A null execution is ignored; only this one variable is removed.
        if (execution != null) {
            execution.removeVariable("microservice_variablesid");
        }
    }
}
