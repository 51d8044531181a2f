package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * One operation done on a task or process instance (entity "wf_operationlog"): its type
 * ("withdraw", "suspend", "terminal_f", ...), who did it, when, and why.
 */
public interface OperationLogEntity extends Entity {

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getProcInstId();

    void setProcInstId(Long procInstId);

    String getActivityId();

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    /**
     * The operation's type code as text, such as "withdraw" or "suspend".
     */
    String getType();

    void setType(String type);

    void setCreateDate(Date createDate);

    /**
     * The owner has an id and a separate locale name, and the two setters are independent.
     */
    void setOwnerId(Long ownerId);

    void setOwner(ILocaleString owner);

    /**
     * The user the operation handed the task to, as text.
     */
    String getAssigneeId();

    /**
     * The opinion given with the operation.
     */
    void setNOpinion(ILocaleString opinion);

    void setNote(ILocaleString note);

    /**
     * The client the operation came from: web, mobile or api.
     */
    void setTerminalWay(String terminalWay);

    /**
     * Takes text, as getAssigneeId returns, while the owner's id is a Long.
     */
    void setAssigneeId(String assigneeId);
}
