package kd.bos.workflow.engine.task;

/**
 * The business events the engine triggers for tasks, by the event's number.
 */
public enum TaskEventTypeEnum {
    TASK_WITHDRAW_TRANSFER_EVENT("wf_task_withdrawtransfer"),
    TASk_CIRCULATE_EVENT("wf_task_circulate"),
    TASK_CREATE_EVENT("wf_task_create");

    /**
     * The event's number as triggered; each constant stands for its code, so the strings must stay
     * as they are.
     */
    private final String code;

    TaskEventTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
