// Stand-in for the host platform's mutex helper: the in-process table of data locks, keyed by
// entity, mutex group and data id. An operation's mutex group is the operation itself.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityId, String opKey) {
        return opKey;
    }

    /** Releases the lock the operation holds on the data; true when there was one. */
    public static boolean release(String entityId, String opKey, String dataObjId) {
        return LOCKS.remove(lockKey(entityId, getMutexGroupId(entityId, opKey), dataObjId));
    }

    /** Stand-in internals: takes the lock of the group on the data; false when it is held. */
    public static boolean require(String entityId, String groupId, String dataObjId) {
        return LOCKS.add(lockKey(entityId, groupId, dataObjId));
    }

    /** Stand-in internals: whether the lock of the group on the data is held. */
    public static boolean isLocked(String entityId, String groupId, String dataObjId) {
        return LOCKS.contains(lockKey(entityId, groupId, dataObjId));
    }

    private static String lockKey(String entityId, String groupId, String dataObjId) {
        return entityId + "|" + groupId + "|" + dataObjId;
    }
}
