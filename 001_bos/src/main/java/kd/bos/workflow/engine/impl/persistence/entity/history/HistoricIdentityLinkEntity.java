package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history of a user's part in a task (entity "wf_hiparticipant").
 */
public interface HistoricIdentityLinkEntity extends Entity {

    void setUserId(Long userId);

    void setUserName(ILocaleString userName);

    /**
     * A second name per language, stored apart from the one setUserName writes.
     */
    void setUserNameFormatter(ILocaleString userNameFormatter);

    void setOwnerId(Long ownerId);

    void setTransferOpinion(ILocaleString transferOpinion);

    void setReadTime(Date readTime);

    /**
     * An int, so this setter cannot leave the priority null.
     */
    void setPriority(int priority);

    /**
     * "participant", "coordinate", ...
     */
    String getType();

    Long getTaskId();

    /**
     * The user who delegated the task to this user, or null.
     */
    Long getDelegateId();

    Long getUserId();
}
