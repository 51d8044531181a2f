package kd.bos.workflow.engine.impl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Caches of the workflow engine.
 */
public class WfCacheHelper {

    private static final Map<String, ILocaleString> USER_NAMES = new ConcurrentHashMap<>();

    private WfCacheHelper() {
    }

    public static ILocaleString getUserName(String userId) {
        ILocaleString name = USER_NAMES.get(userId);
        return name == null ? null : LocaleString.fromMap(name);
    }

    public static void putUserName(String userId, ILocaleString userName) {
        USER_NAMES.put(userId, LocaleString.fromMap(userName));
    }
}
