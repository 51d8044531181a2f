// Stand-in for the host platform's message centre cache: values live in the in-process
// distributed cache of the "message" region.
package kd.bos.message.channel.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class MsgServiceCacheHelper {

    private static final String MC_ENTITY_NAME = "mc.entityname";
    private static final int ONE_DAY = 86400;

    private MsgServiceCacheHelper() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("message",
                new DistributeCacheHAPolicy());
    }

    /** The names of the bill types the message centre shows, as JSON; null when none are kept. */
    public static String getMCEntityNameCache() {
        Object value = cache().get(MC_ENTITY_NAME);
        return value == null ? null : value.toString();
    }

    public static void putMCEntityNameCache(String value) {
        cache().put(MC_ENTITY_NAME, value, ONE_DAY);
    }
}
