package kd.bos.workflow.engine.enumeration;

/**
 * Why task listeners are invoked: NOTWITHDRAW for a change that is not a withdrawal.
 */
public enum TaskListenerInvocationType {
    NOTWITHDRAW
}
