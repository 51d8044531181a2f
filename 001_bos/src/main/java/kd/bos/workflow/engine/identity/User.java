package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A user as the engine sees it.
 */
public interface User {

    /**
     * Null from a UserInfo built without a user.
     */
    Long getId();

    ILocaleString getName();

    String getNumber();
}
