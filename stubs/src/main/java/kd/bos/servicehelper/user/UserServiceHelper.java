// Stand-in for the host platform's user service: answers from the "bos_user" and
// "bos_userposition" rows of the in-memory store. A "bos_userposition" row is one job of a user:
// "user", its department "org" ("bos_org"), its position "post" ("bos_position"), the position's
// name "position", "ispartjob" and "isincharge" (the user is in charge of the department).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** Whether each stored user is enabled; users that are not stored are left out. */
    public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
        Map<Long, Boolean> ret = new HashMap<>();
        for (DynamicObject user : DataStore.find("bos_user", new QFilter[] {new QFilter("id", "in", userIds)})) {
            ret.put(user.getLong("id"), user.getBoolean("enable"));
        }
        return ret;
    }

    /** Whether the user is stored and enabled. */
    public static boolean isUserEnable(Long userId) {
        DynamicObject user = DataStore.get("bos_user", userId);
        return user != null && user.getBoolean("enable");
    }

    /** The name of the user's main (not part-time) position, or "" when there is none. */
    public static String getUserMainJob(long userId) {
        List<DynamicObject> jobs = DataStore.find("bos_userposition", new QFilter[] {
            new QFilter("user.id", "=", userId), new QFilter("ispartjob", "=", Boolean.FALSE)});
        return jobs.isEmpty() ? "" : jobs.get(0).getString("position");
    }

    /** The stored user's properties; empty for a user that is not stored. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        List<Map<String, Object>> users = getUserInfoByID(Collections.singletonList(userId));
        return users.isEmpty() ? new HashMap<>() : users.get(0);
    }

    /** The stored users' properties, one map per user. */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (DynamicObject user : DataStore.find("bos_user", new QFilter[] {new QFilter("id", "in", userIds)})) {
            Map<String, Object> info = new HashMap<>();
            for (String name : user.getPropertyNames()) {
                info.put(name, user.get(name));
            }
            ret.add(info);
        }
        return ret;
    }

    /**
     * The stored users' jobs: per user its "id" and, under "entryentity" (absent when the user has
     * no job), one map per job with the asked fields: "position" (the position's name), "dpt" (the
     * department), "post" (the position) and "ispartjob".
     */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] userFields, String[] entryFields) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (DynamicObject user : DataStore.find("bos_user", new QFilter[] {new QFilter("id", "in", userIds)})) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", user.getLong("id"));
            List<Map<String, Object>> jobs = new ArrayList<>();
            for (DynamicObject job : DataStore.find("bos_userposition",
                    new QFilter[] {new QFilter("user.id", "=", user.getLong("id"))})) {
                jobs.add(jobFields(job, entryFields));
            }
            if (!jobs.isEmpty()) {
                info.put("entryentity", jobs);
            }
            ret.add(info);
        }
        return ret;
    }

    /** The stored users' jobs with their department, position and part-time flag. */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        return get(userIds, null, new String[] {"dpt", "post", "position", "ispartjob"});
    }

    private static Map<String, Object> jobFields(DynamicObject job, String[] fields) {
        Map<String, Object> map = new HashMap<>();
        for (String field : fields) {
            switch (field) {
                case "position":
                    map.put(field, job.getLocaleString("position"));
                    break;
                case "dpt":
                    map.put(field, reference(job.get("org"), "bos_org"));
                    break;
                case "post":
                    map.put(field, reference(job.get("post"), "bos_position"));
                    break;
                case "ispartjob":
                    map.put(field, job.getBoolean("ispartjob"));
                    break;
                default:
                    map.put(field, job.get(field));
                    break;
            }
        }
        return map;
    }

    /** A reference kept as an id is loaded whole. */
    private static DynamicObject reference(Object value, String entity) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return DataStore.get(entity, value);
    }

    /** The department of the user's main job, or 0 when the user has none. */
    public static long getUserMainOrgId(Long userId) {
        List<DynamicObject> jobs = DataStore.find("bos_userposition", new QFilter[] {
            new QFilter("user.id", "=", userId), new QFilter("ispartjob", "=", Boolean.FALSE)});
        return jobs.isEmpty() ? 0L : jobs.get(0).getLong("org");
    }

    /**
     * Adds to userIds the persons the query finds for the organization: for MANAGER_OF_ORG those
     * whose job in it is marked "isincharge". Returns "" when someone is found, else why not.
     */
    public static String getPerson(Long orgId, long userId, PersonQueryType type, List<Long> userIds) {
        List<DynamicObject> jobs = DataStore.find("bos_userposition", new QFilter[] {
            new QFilter("org.id", "=", orgId), new QFilter("isincharge", "=", Boolean.TRUE)});
        for (DynamicObject job : jobs) {
            Long manager = job.getLong("user");
            if (!userIds.contains(manager)) {
                userIds.add(manager);
            }
        }
        return jobs.isEmpty() ? String.format("组织%s没有负责人。", orgId) : "";
    }
}
