/*
 * The kinds of engine event: entity deletion, job outcomes, a transfer's withdrawal and business
 * execution results.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * The kinds of engine events.
 */
public enum ActivitiEventType {
    ENTITY_DELETED,
    JOB_EXECUTION_SUCCESS,
    JOB_EXECUTION_FAILURE,
    JOB_EXECUTION_FINISH,
    JOB_FINISH_DOTESTINGPLAN,
    TASK_WITHDRAWTRANSFER,
    BUSINESS_EXECUTE_SUCCESS,
    BUSINESS_EXECUTE_FAIL
}
