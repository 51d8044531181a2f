package kd.bos.workflow.engine.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * An approval comment a page leaves on a task: who decided what, when, with which message.
 */
public interface Comment {

    void setTaskId(Long taskId);

    void setUserId(Long userId);

    void setTime(Date time);

    /**
     * The name of the user who decided.
     */
    void setAssignee(ILocaleString assignee);

    /**
     * The name of the decision taken.
     */
    void setResultName(ILocaleString resultName);

    /**
     * resultNumber identifies the decision; resultName is only its shown name.
     */
    void setResultNumber(String resultNumber);

    void setDecisionType(String decisionType);

    void setMessage(ILocaleString message);
}
