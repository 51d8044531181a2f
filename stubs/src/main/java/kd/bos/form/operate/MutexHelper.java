// Stand-in for the host platform's mutex helper over the data mutex: an operation's mutex group is
// the operation itself.
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {

    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityId, String opKey) {
        return opKey;
    }

    /** Releases the lock the operation holds on the data; true when there was one. */
    public static boolean release(String entityId, String opKey, String dataObjId) {
        return DataMutex.release(dataObjId, getMutexGroupId(entityId, opKey), entityId);
    }
}
