package kd.bos.workflow.engine.management.batchsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The answer to a request for the batch setting lock: whether it was granted, and otherwise who
 * holds the lock.
 */
public class MutexResult {

    private boolean success;
    private Long userId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The user who holds the lock, when known.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * The name of the user who holds the lock; null when not known.
     */
    public String getUserName() {
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? null : user.getString("name");
    }
}
