/*
 * A plain holder with one getter and setter per field, with no checks or defaults, so every field
 * stays null until set.
 */
package kd.bos.workflow.taskcenter.plugin.entity;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * What working out the next nodes of a task needs: the decision (its number and type), the task
 * and its bill, and the task's node.
 */
public class PreCalculateParam {

    /**
     * Number of the decision the handler picked.
     */
    private String auditNumber;
    /**
     * Type of that decision.
     */
    private String auditType;
    /**
     * The task's id; the accessors keep the lowercase name, getTaskid and setTaskid.
     */
    private Long taskid;
    /**
     * Key of the task's bill, kept as a String.
     */
    private String businessKey;
    /**
     * The task's node in the process model.
     */
    private AuditTask auditTask;
    /**
     * The runtime task itself, kept beside its model node.
     */
    private TaskInfo taskInfo;

    public String getAuditNumber() {
        return auditNumber;
    }

    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public Long getTaskid() {
        return taskid;
    }

    public void setTaskid(Long taskid) {
        this.taskid = taskid;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public AuditTask getAuditTask() {
        return auditTask;
    }

    public void setAuditTask(AuditTask auditTask) {
        this.auditTask = auditTask;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
}
