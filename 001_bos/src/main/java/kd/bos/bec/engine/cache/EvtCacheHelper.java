/*
 * Keeps event-engine state in a distributed sessionless cache of the "workflow" region, under keys
 * prefixed with the current account id and ".bec.". It holds source events per trace or job, the
 * event numbers per entity with their subscription and event maps, and daily counters of event
 * messages sent directly and consumed. It also holds a sharing id per db route key, set-based
 * locks, and the job ids acquired per sharing id. Most entries expire by TTL; the day-keyed
 * counters of the previous day are removed explicitly.
 */
package kd.bos.bec.engine.cache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class EvtCacheHelper {
    public static final String KEY_TRACE = "_trace";
    private static Log logger = LogFactory.getLog(EvtCacheHelper.class);

    /**
     * Three days in seconds (3 × 86400), used for entity event sets; a third of it, 86400 seconds,
     * is used for sharing ids.
     */
    private static final int ThreeDays = 259200;
    /**
     * Half an hour in seconds, used for subscription maps, event maps and acquired job ids.
     */
    private static final int HalfOneHour = 1800;
    private static final String BECTRIGGERSUBSCRIPTIONS = "Bec_Trigger_Subscriptions";
    private static final String BECTRIGGEREVENT = "Bec_Trigger_Event";

    /**
     * Created on first use by getDisCache and reused by every later call.
     */
    private static DistributeSessionlessCache disCache = null;

    public static final String WORKFLOWDISTRICT = "workflow";

    private static DistributeSessionlessCache getDisCache() {
        if (disCache == null) {
            disCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache(WORKFLOWDISTRICT, new DistributeCacheHAPolicy());
        }
        return disCache;
    }

    public static String getAccountId() {
        return CacheKeyUtil.getAcctId();

    }

    /**
     * Key layout: the account id, then ".bec.", then the args appended by WfUtils.strAppend with
     * "." as the separator.
     */
    public static String getWholeKey(String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(getAccountId()).append(".bec.");
        return WfUtils.strAppend(sb.toString(), ".", args);
    }

    /**
     * Trace ids and job ids share one key space, since only the bare id follows the prefix.
     */
    public static String[] getSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        return getDisCache().getSetValues(key);
    }

    public static void removeSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        getDisCache().remove(key);
    }

    public static void setSourceEvtsByTrace(String traceId, String[] sourceEvts) {
        String key = getWholeKey(traceId);
        // Trace sets expire after 600 seconds; the job variant below passes no TTL argument.
        getDisCache().addToSet(key, sourceEvts, 600);
    }

    public static String[] getSourceEvtsByJob(Long jobId) {
        String key = getWholeKey(String.valueOf(jobId));
        return getDisCache().getSetValues(key);
    }

    public static void removeSourceEvtsByJob(Long jobId) {
        String key = getWholeKey(String.valueOf(jobId));
        getDisCache().remove(key);
    }

    public static void setSourceEvtsByJob(Long jobId, String[] sourceEvts) {
        String key = getWholeKey(String.valueOf(jobId));
        getDisCache().addToSet(key, sourceEvts);
    }

    /**
     * The entity event sets and the subscription and event maps all sit under the "cacheEvent"
     * segment; the maps add a fixed segment before the event number.
     */
    public static String getCacheEventKey(String entityNumber) {
        return getWholeKey("cacheEvent", entityNumber);
    }

    public static void removeCacheEvents(String[] keys) {

        // Null or empty arrays are skipped, so remove is never called with nothing.
        if (keys != null && keys.length > 0) {
            getDisCache().remove(keys);
        }
    }

    public static void removeCacheEvent(String entityNumber) {
        logger.debug(String.format("removeCacheEvent %s", entityNumber));
        getDisCache().remove(getCacheEventKey(entityNumber));
    }

    public static String[] getCacheEvent(String entityNumber) {
        return getDisCache().getSetValues(getCacheEventKey(entityNumber));
    }

    /**
     * 此接口存储订阅数据
     *
     * @param eventNumber
     *            事件编码
     * @param params
     *            map 数据
     */
    public static void addCacheSubscriptionMap(String eventNumber, Map<String, String> params) {
        // Stored as a map of string pairs for half an hour, and read back whole by
        // getCacheSubscriptionMap through getAll.
        getDisCache().put(getWholeKey("cacheEvent", BECTRIGGERSUBSCRIPTIONS, eventNumber), params, HalfOneHour);
    }

    /**
     * 获取订阅数据
     *
     * @param eventNumber
     *            事件编码
     * @return
     */
    public static Map<String, String> getCacheSubscriptionMap(String eventNumber) {
        return getDisCache().getAll(getWholeKey("cacheEvent", BECTRIGGERSUBSCRIPTIONS, eventNumber));
    }

    public static void removeCacheSubscriptionMap(List<String> eventNumber) {
        if (eventNumber == null) {
            return;
        }
        int size = eventNumber.size();
        if (size < 1) {
            return;
        }
        // All keys are built first so the whole list is removed in one remove call.
        String[] keys = new String[size];
        for (int i = 0; i < size; i++) {
            keys[i] = getWholeKey("cacheEvent", BECTRIGGERSUBSCRIPTIONS, eventNumber.get(i));
        }
        if (keys.length > 0) {
            getDisCache().remove(keys);
        }
    }

    /**
     * 此接口存储事件信息数据
     *
     * @param eventNumber
     *            事件编码
     * @param params
     *            map 数据
     */
    public static void addCacheEventMap(String eventNumber, Map<String, String> params) {
        getDisCache().put(getWholeKey("cacheEvent", BECTRIGGEREVENT, eventNumber), params, HalfOneHour);
    }

    /**
     * 此接口获取事件信息数据
     *
     * @param eventNumber
     *            事件编码
     */
    public static Map<String, String> getCacheEventMap(String eventNumber) {
        return getDisCache().getAll(getWholeKey("cacheEvent", BECTRIGGEREVENT, eventNumber));
    }

    /**
     * 此接口删除事件信息数据
     *
     * @param eventNumber
     *            事件编码
     */
    public static void removeCacheEventMap(List<String> eventNumber) {
        if (eventNumber == null) {
            return;
        }
        int size = eventNumber.size();
        if (size < 1) {
            return;
        }
        String[] keys = new String[size];
        for (int i = 0; i < size; i++) {
            keys[i] = getWholeKey("cacheEvent", BECTRIGGEREVENT, eventNumber.get(i));
        }
        if (keys.length > 0) {
            getDisCache().remove(keys);
        }
    }

    public static void addCacheEvent(String entityNumber, String[] eventNumbers) {
        StringBuilder sb = new StringBuilder();
        // The event numbers are joined only for the debug log; a null eventNumbers array makes
        // this loop throw.
        for (String en : eventNumbers) {
            sb.append(en).append(',');
        }
        logger.debug(String.format("addCacheEvent %s , %s", entityNumber, sb));
        // Adds the event numbers to the entity's set with a three-day TTL.
        getDisCache().addToSet(getCacheEventKey(entityNumber), eventNumbers, ThreeDays);
    }

    /**
     * 按天累计直接发送的事件消息条数
     */
    public static void incSentEventMqDirectlyDayAmount(int amount) {

        // Counting happens only while a threshold is configured; without one,
        // ifCanSendEventMqDirectly returns true before reading any counter.
        if (null != WfConfigurationUtil.getSendEvtMqThreshold()) {
            // The key ends with today's date as yyyyMMdd, so each day starts a fresh counter.
            getDisCache().incrBy(getWholeKey("sentEventMqDirectlyDayAmount",
                    new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())), amount);
        }
    }

    /**
     * 按天累计直接发送的事件消息中已消费的条数
     */
    public static void incSentEventMqDirectlyDayConsumeAmount() {

        if (null != WfConfigurationUtil.getSendEvtMqThreshold()) {
            getDisCache().inc(getWholeKey("sentEventMqDirectlyDayConsumeAmount",
                    new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
        }
    }

    /**
     * 判断当天未消费的直接发送消息条数是否低于阈值，即是否还可以直接发送事件消息
     */
    public static boolean ifCanSendEventMqDirectly() {
        try {
            String sendEvtMqThreshold = WfConfigurationUtil.getSendEvtMqThreshold();
            if (sendEvtMqThreshold == null) {
                return true;
            }
            // Counters are read back as Strings and parsed; a counter missing for today means
            // nothing has been counted yet, so sending is allowed.
            String sentEventMqDirectlyDayAmount = (String) getDisCache()
                    .get(getWholeKey("sentEventMqDirectlyDayAmount",
                            new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
            if (sentEventMqDirectlyDayAmount == null) {
                return true;
            }

            String sentEventMqDirectlyDayConsumeAmount = (String) getDisCache()
                    .get(getWholeKey("sentEventMqDirectlyDayConsumeAmount",
                            new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
            if (sentEventMqDirectlyDayConsumeAmount == null) {
                return true;
            }
            // Example: threshold "1000", sent 5200, consumed 4300 leaves 900 outstanding, which is
            // below 1000, so true. With 4100 consumed, 1100 is not below the threshold, so false.
            return Long.parseLong(sentEventMqDirectlyDayAmount) - Long.parseLong(sentEventMqDirectlyDayConsumeAmount)
                    < Long.parseLong(sendEvtMqThreshold);
        } catch (Exception e) {
            // Every failure, such as a non-numeric stored value, is logged and falls through to
            // true, so an error never blocks sending.
            logger.error(String.format("校验阈值失败，错误信息: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return true;
    }

    /**
     * Removes yesterday's two counters; Calendar.add with DATE -1 rolls over months and years, so
     * on 1 March it targets the last day of February.
     */
    public static void removeSentEventMqDirectlyDayAmount() {
        if (null != WfConfigurationUtil.getSendEvtMqThreshold()) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
            String key1 = getWholeKey("sentEventMqDirectlyDayAmount", date);
            String key2 = getWholeKey("sentEventMqDirectlyDayConsumeAmount", date);
            String[] keys = { key1, key2 };
            getDisCache().remove(keys);
            logger.debug(String.format("removeSentEventMqDirectlyDayAmount %1$s, %2$s", key1, key2));
        }
    }

    public static void putSharingIdOfDbRouteKey(String dbRouteKey, String sharingId) {
        // Kept for one day (ThreeDays / 3 = 86400 seconds).
        getDisCache().put(getWholeKey(String.format("becSharingId-%s", dbRouteKey)), sharingId, ThreeDays / 3);
    }

    public static String getSharingIdOfDbRouteKey(String dbRouteKey) {
        return (String) getDisCache().get(getWholeKey(String.format("becSharingId-%s", dbRouteKey)));
    }

    public static int putLockInc(String lockName, String lockId, int timeOutSeconds) {
        // The lock is a one-member set keyed by lock name and id that expires after
        // timeOutSeconds; the int from addToSet is returned unchanged.
        return getDisCache().addToSet(getWholeKey(lockName, lockId), new String[] { lockId }, timeOutSeconds);
    }

    public static void removeLockId(String lockName, String lockId) {
        // Removes only the lockId member from the lock's set.
        getDisCache().removeSetValues(getWholeKey(lockName, lockId), new String[] { lockId });
    }

    public static String[] getAcquireEvtJobIds(String sharingId) {
        return getDisCache().getSetValues(getWholeKey("evtCacheSharingId", sharingId));
    }

    public static void putAcquireEvtJobId(String sharingId, String[] jobids) {
        // Recorded ids expire after half an hour; EvtEngineUtils.checkIfContinue reads them and
        // clears the key once every job is done.
        getDisCache().addToSet(getWholeKey("evtCacheSharingId", sharingId), jobids, HalfOneHour);
    }

    public static void removeAcquireEvtJobId(String sharingId) {
        getDisCache().remove(getWholeKey("evtCacheSharingId", sharingId));
    }

}
