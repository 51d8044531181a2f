package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A user read from a "bos_user" object; built from null, it knows nothing.
 */
public class UserInfo implements User {

    private final DynamicObject user;

    /**
     * A null user is allowed; every getter then returns null instead of throwing.
     */
    public UserInfo(DynamicObject user) {
        this.user = user;
    }

    @Override
    public Long getId() {
        return user == null ? null : user.getLong("id");
    }

    @Override
    public ILocaleString getName() {
        return user == null ? null : user.getLocaleString("name");
    }

    @Override
    public String getNumber() {
        return user == null ? null : user.getString("number");
    }
}
