package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Comment;

/**
 * One approval comment of a task (entity "wf_hicomment"): who decided what at which node, in the
 * order of its step; a countersign member's comment names the parent task as its group.
 */
public interface CommentEntity extends Entity, Comment {

    Long getTaskId();

    void setTaskId(Long taskId);

    void setProcessInstanceId(Long processInstanceId);

    String getActivityId();

    void setActivityId(String activityId);

    void setBusinessKey(String businessKey);

    void setUserId(Long userId);

    /**
     * The parent task id of a countersign member's comment, as text.
     */
    String getGroupId();

    /**
     * The group id is text, so a parent task id must be turned into a string first: 123 becomes
     * "123".
     */
    void setGroupId(String groupId);

    /**
     * The number of the decision taken.
     */
    void setResultNumber(String resultNumber);

    /**
     * What the decision does: "approve", "reject", ...
     */
    void setDecisionType(String decisionType);

    void setMessage(ILocaleString message);

    /**
     * Comments are ordered by this step, so it must follow the order in which the decisions were
     * taken.
     */
    void setStep(int step);

    void setTime(Date time);

    /**
     * The bill fields whose change made the comment's node be approved again; empty when none.
     */
    String getSensitivefieldchange();
}
