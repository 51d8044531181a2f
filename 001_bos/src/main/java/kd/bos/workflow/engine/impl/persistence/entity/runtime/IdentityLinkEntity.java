package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A user's part in a running task (entity "wf_participant"): a participant, a coordinator, ...;
 * the owner is the user the task was transferred from.
 */
public interface IdentityLinkEntity extends Entity {

    /**
     * "participant", "coordinate", ...
     */
    String getType();

    /**
     * The user the link is for.
     */
    Long getUserId();

    void setUserId(Long userId);

    void setUserName(ILocaleString userName);

    /**
     * The user's name in the approver display format.
     */
    void setUserNameFormatter(ILocaleString userNameFormatter);

    /**
     * The user the task was transferred from.
     */
    Long getOwnerId();

    void setOwnerId(Long ownerId);

    void setTransferOpinion(ILocaleString transferOpinion);

    void setReadTime(Date readTime);

    /**
     * A plain int, so it is never null.
     */
    void setPriority(int priority);

    /**
     * The parent task of the link's task (a countersign member's task).
     */
    void setParenttaskid(Long parentTaskId);

    ILocaleString getUserName();

    ILocaleString getUserNameFormatter();

    /**
     * The name of the user who entrusted the task to this one; empty when it was not entrusted.
     */
    String getTrustName();

    /**
     * The task the link belongs to.
     */
    Long getTaskId();

    /**
     * What the user who handed the task on wrote.
     */
    ILocaleString getTransferOpinion();
}
