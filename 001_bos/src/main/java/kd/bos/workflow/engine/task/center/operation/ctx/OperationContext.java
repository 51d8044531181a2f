package kd.bos.workflow.engine.task.center.operation.ctx;

/**
 * What a task centre operation runs in; the operation's own parameters come with it separately.
 */
public class OperationContext {
}
