package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The position and department a participant takes part in a task with, as a node that assigns the
 * participant states them.
 */
public class ParticipantPositionEntity {

    private final Long userId;
    private final ILocaleString userPosition;
    private final String type;
    private final ILocaleString dpt;

    /**
     * Any part may be null; nothing is checked.
     */
    public ParticipantPositionEntity(Long userId, ILocaleString userPosition, String type, ILocaleString dpt) {
        this.userId = userId;
        this.userPosition = userPosition;
        this.type = type;
        this.dpt = dpt;
    }

    public Long getUserId() {
        return userId;
    }

    public ILocaleString getUserPosition() {
        return userPosition;
    }

    public ILocaleString getDpt() {
        return dpt;
    }
}
