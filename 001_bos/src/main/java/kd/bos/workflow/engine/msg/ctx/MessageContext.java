/*
 * Mutable holder filled by MessageServiceUtil.buildMessageContext and read by
 * MessageServiceImpl.sendMessage, which copies its four fields into the message map as procinstid,
 * taskid, entitynumber and businesskey.
 */
package kd.bos.workflow.engine.msg.ctx;

/**
 * Where a message is sent from: its process, task and business object.
 */
public class MessageContext {

    /**
     * Null when buildMessageContext cannot find the task, as are entityNumber and businessKey.
     */
    private Long processInstanceId;
    private Long taskId;
    private String entityNumber;
    private String businessKey;

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
