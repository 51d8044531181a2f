package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * A stored variable of a scope.
 */
public interface VariableInstance {

    /**
     * Typed only as Object, so callers check or cast the value to the type they expect.
     */
    Object getValue();
}
