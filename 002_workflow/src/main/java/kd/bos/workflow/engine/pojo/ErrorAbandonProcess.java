/*
 * Holds one failed abandon: BatchAbandonTask fills it with the instance id and the exception's
 * message, and ErrorAbandonVo carries a list of them.
 */
package kd.bos.workflow.engine.pojo;

/**
 * A process instance that could not be abandoned, and why.
 */
public class ErrorAbandonProcess {

    private Long processInstanceId;
    private String message;

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
