// Stand-in for the host platform's data mutex: an in-process table of locks on data, keyed by
// entity, mutex group and data id, each with the information of its holder.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private Map<String, String> lockInfo;

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /**
     * Takes the lock of the group on the data for the current user. A lock held by another user is
     * not taken; one held by the same user is taken again only when not strict. When the lock is not
     * taken, getLockInfo() tells its holder.
     */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey,
            boolean isStrict) {
        String userId = RequestContext.get().getUserId();
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        info.put("entitykey", entityKey);
        info.put("opkey", operationKey);
        synchronized (LOCKS) {
            Map<String, String> held = LOCKS.get(lockKey(dataObjId, groupId, entityKey));
            if (held != null && (isStrict || !held.get("userid").equals(userId))) {
                lockInfo = new HashMap<>(held);
                return false;
            }
            LOCKS.put(lockKey(dataObjId, groupId, entityKey), info);
        }
        lockInfo = null;
        return true;
    }

    /** The holder's information of the lock, or null when nobody holds it. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> held = LOCKS.get(lockKey(dataObjId, groupId, entityKey));
        return held == null ? null : new HashMap<>(held);
    }

    /** The holder's information of the lock the last require of this mutex could not take. */
    public Map<String, String> getLockInfo() {
        return lockInfo;
    }

    /** Stand-in internals: gives the lock back; true when it was held. */
    public static boolean release(String dataObjId, String groupId, String entityKey) {
        return LOCKS.remove(lockKey(dataObjId, groupId, entityKey)) != null;
    }

    private static String lockKey(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    @Override
    public void close() throws IOException {
        // the locks stay until they are released
    }
}
