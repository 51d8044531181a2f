package kd.bos.workflow.engine.impl.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

/**
 * Caches of the workflow engine: user names in this process, and the marks of running jobs and
 * business keys in the distributed cache, shared by every node.
 */
public class WfCacheHelper {

    /**
     * One day in seconds (24 × 60 × 60 = 86400). It is the lifetime given on every cache write in
     * this class.
     */
    private static final int ONE_DAY = 86400;
    /**
     * Held in this JVM only, unlike the distributed marks. Each node keeps its own names, so
     * clearUserName clears them only here.
     */
    private static final Map<String, ILocaleString> USER_NAMES = new ConcurrentHashMap<>();

    private WfCacheHelper() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow",
                new DistributeCacheHAPolicy());
    }

    /**
     * Every key starts with the account id, so accounts sharing the cache do not collide.
     * key("executingbiz", "bill") gives "<acct>.wf.executingbiz.bill"; a null part becomes "null".
     */
    private static String key(Object... parts) {
        StringBuilder sb = new StringBuilder(CacheKeyUtil.getAcctId()).append(".wf");
        for (Object part : parts) {
            sb.append('.').append(part);
        }
        return sb.toString();
    }

    /**
     * Members are stored as text, so the member is compared in its String.valueOf form: Long 5
     * matches "5". The whole set is fetched on each check.
     */
    private static boolean inSet(String key, Object member) {
        return Arrays.asList(cache().getSetValues(key)).contains(String.valueOf(member));
    }

    public static ILocaleString getUserName(String userId) {
        ILocaleString name = USER_NAMES.get(userId);
        // Names pass through LocaleString.fromMap on the way in and out, rather than handing out
        // the stored instance.
        return name == null ? null : LocaleString.fromMap(name);
    }

    public static void putUserName(String userId, ILocaleString userName) {
        USER_NAMES.put(userId, LocaleString.fromMap(userName));
    }

    /**
     * Marks the job as running on this node.
     */
    public static void putCurrentExecuteJobState(Long jobId, String businessKey, String entityNumber) {
        // Only the job id goes into the mark; the business key and entity number do not.
        cache().addToSet(key("executingjob"), new String[] { String.valueOf(jobId) }, ONE_DAY);
    }

    public static boolean isCurrentExecuting(Long jobId, String businessKey) {
        return isCurrentExecutingJob(jobId);
    }

    public static boolean isCurrentExecutingJob(Long jobId) {
        return inSet(key("executingjob"), jobId);
    }

    public static void removeCurrentExecuteJobState(Long jobId, String businessKey) {
        cache().removeSetValues(key("executingjob"), new String[] { String.valueOf(jobId) });
    }

    /**
     * Marks the work named by the key as running; returns 0 when it already runs.
     */
    public static int putCurrentExecuteBySceneAndKey(String markId) {
        return cache().addToSet(key("executingscene"), new String[] { markId }, ONE_DAY);
    }

    public static void removeCurrentExecuteBySceneAndKey(String markId) {
        cache().removeSetValues(key("executingscene"), new String[] { markId });
    }

    /**
     * Marks a business key of the entity as having a running process job.
     */
    public static void putExecutingBusinesskeysByEntityNumber(String businessKey, String entityNumber) {
        // One set per entity number, holding that entity's business keys.
        cache().addToSet(key("executingbiz", entityNumber), new String[] { businessKey }, ONE_DAY);
    }

    public static void removeExecutingJobGYEntityOfCurrentBusiness(String entityNumber, String businessKey) {
        cache().removeSetValues(key("executingbiz", entityNumber), new String[] { businessKey });
    }

    /**
     * Forgets the addresses computed for the business key's process.
     */
    public static void removeAddressPks(String entityNumber, String businessKey) {
        // Removes the whole value under this entity and business key, not a member of a set.
        cache().remove(key("addresspks", entityNumber, businessKey));
    }

    public static boolean existCurrentStartProcessBusinessKey(String entityNumber, String businessKey) {
        return inSet(key("startprocess", entityNumber), businessKey);
    }

    public static void removeCurrentStartProcessBusinessKey(String entityNumber, String businessKey) {
        cache().removeSetValues(key("startprocess", entityNumber), new String[] { businessKey });
    }

    /**
     * Whether the job belongs to a bill that was withdrawn, so its jobs are being deleted.
     */
    public static boolean existWithdrawDeleteBizJobs(String entityNumber, Long jobId) {
        return inSet(key("withdrawjobs", entityNumber), jobId);
    }

    public static boolean existWithdrawTimerOrDeadJobRootId(String entityNumber, Long rootJobId) {
        return inSet(key("withdrawrootjobs", entityNumber), rootJobId);
    }

    /**
     * Queues a job that waits for the lock key's running job.
     */
    public static void putSerialJobIds(String lockKey, Long jobId) {
        cache().addToSet(key("serialjobs", lockKey), new String[] { String.valueOf(jobId) }, ONE_DAY);
    }

    /**
     * Takes the next job waiting for the lock key, or null.
     */
    public static Long getNextSerialJob(String lockKey) {
        // An empty set gives null. Otherwise the first member returned is removed and parsed as a
        // Long, so members must be numeric text, as putSerialJobIds writes them.
        String[] ids = cache().getSetValues(key("serialjobs", lockKey));
        if (ids.length == 0) {
            return null;
        }
        cache().removeSetValues(key("serialjobs", lockKey), new String[] { ids[0] });
        return Long.valueOf(ids[0]);
    }

    /**
     * Marks the root job as being consumed; returns 0 when another consumer has it.
     */
    public static int putCurrentExecuteRootJobInc(Long rootJobId) {
        return cache().addToSet(key("executingrootjob"), new String[] { String.valueOf(rootJobId) }, ONE_DAY);
    }

    public static void removeCurrentExecuteRootJob(Long rootJobId) {
        cache().removeSetValues(key("executingrootjob"), new String[] { String.valueOf(rootJobId) });
    }

    /**
     * The application of the entity, from its form metadata.
     */
    public static String getAppIdByEntityNumber(String entityNumber) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityNumber);
        return formConfig == null ? null : formConfig.getAppId();
    }

    /**
     * Whether an enabled process is bound to the entity and operation, as cached; null when it is
     * not cached.
     */
    public static Boolean cacheableOfProcessDefByEntityAndOperation(String entityNumber, String operation) {
        Object ids = cache().get(key("procdefbyentityop", entityNumber, operation));
        // "" is how "no processes" is cached, and it gives false. A missing entry gives null, so a
        // cache miss and a cached "none" stay apart. "1,2" gives true.
        return ids == null ? null : !String.valueOf(ids).isEmpty();
    }

    /**
     * Caches the ids of the enabled processes bound to the entity and operation (none is cached
     * too).
     */
    public static void putProcessToCacheDefByEntityAndOperation(String entityNumber, String operation,
            List<String> procDefIds) {
        // A null or empty list is stored as "". A later lookup then answers false instead of
        // querying again. Ids ["10", "11"] are stored as "10,11".
        cache().put(key("procdefbyentityop", entityNumber, operation),
                procDefIds == null ? "" : String.join(",", procDefIds), ONE_DAY);
    }

    /**
     * Forgets what is cached of the processes bound to the entity and operation.
     */
    public static void removeProcessDefByEntityAndOperation(String entityNumber, String operation) {
        cache().remove(key("procdefbyentityop", entityNumber, operation));
    }

    /**
     * Whether the once-per-countersign work of the parent task has been planned.
     */
    public static boolean isSettedYunzhijiaTaskParentId(Long parentTaskId) {
        return inSet(key("yzjparenttask"), parentTaskId);
    }

    public static void setYunzhijiaTaskParentId(Long parentTaskId) {
        cache().addToSet(key("yzjparenttask"), new String[] { String.valueOf(parentTaskId) }, ONE_DAY);
    }

    /**
     * Forgets the name kept of the user.
     */
    public static void clearUserName(String userId) {
        USER_NAMES.remove(userId);
    }

    /**
     * What the cache holds under the key (its text, else its set's members joined by commas);
     * null when it holds nothing.
     */
    public static String getCacheValue(String key) {
        Object value = cache().get(key);
        // The key is read as a plain value first, and only when that is absent as a set.
        if (value != null) {
            return String.valueOf(value);
        }
        String[] members = cache().getSetValues(key);
        // An empty or absent set gives null, the same as an absent value.
        return members == null || members.length == 0 ? null : String.join(",", members);
    }

    /**
     * What the cache holds under the key: its text (mode 0), its set's members (1) or its map (2).
     */
    public static Object getCacheValue(String key, int mode) {
        // Modes 1 and 2 return text. Mode 0, and any number other than 1 or 2, returns the raw
        // object, which may be null.
        switch (mode) {
            case 1:
                return String.join(",", cache().getSetValues(key));
            case 2:
                return String.valueOf(cache().getAll(key));
            default:
                return cache().get(key);
        }
    }

    /**
     * Removes the set under the key.
     */
    public static void removeAllSet(String key) {
        cache().remove(key);
    }

    /**
     * Removes the members from the set under the key.
     */
    public static void removeSetOfSome(String key, String[] members) {
        cache().removeSetValues(key, members);
    }

    /**
     * The business keys of the entity marked as having a running process job.
     */
    public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber) {
        return cache().getSetValues(key("executingbiz", entityNumber));
    }
}
