/*
 * Serializable mutable bean with four independent fields and no validation, so any field that is
 * never set stays null.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * A circulated task as the circulation event tells of it: the task and its bill.
 */
public class TaskCirculateEventParams implements Serializable {

    /**
     * Fixed version id, so a serialized instance stays readable by this class while its fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Long rather than long, so an unset task id reads as null, not 0.
     */
    private Long taskId;
    private String billNo;
    private String businessKey;
    private String entityNumber;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
