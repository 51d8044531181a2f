package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

import kd.bos.workflow.api.AgentTask;

/**
 * Told of the events of the tasks of a node (created, completed, approver changed, ...).
 */
public interface TaskListener extends Serializable {

    /**
     * Implementations are Serializable, so their fields must be serializable or transient.
     */
    void notify(AgentTask task);
}
