package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * An operation the task centre's rules can do on a task, with the form that asks for its
 * parameters.
 */
public interface ITaskCenterOperation {

    /**
     * Does the operation; the parameters name the task ("taskId"), the rule's owner ("userId") and
     * the form's values as JSON ("params").
     */
    void execute(OperationContext context, Map<String, Object> params);

    /**
     * Describes the form of the operation's parameters.
     */
    Map<String, Object> getOperationMeta();
}
