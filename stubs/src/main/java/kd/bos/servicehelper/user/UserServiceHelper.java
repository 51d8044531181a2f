// Stand-in for the host platform's user service: answers from the "bos_user" and
// "bos_userposition" rows of the in-memory store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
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

    /** The name of the user's main (not part-time) position, or "" when there is none. */
    public static String getUserMainJob(long userId) {
        List<DynamicObject> jobs = DataStore.find("bos_userposition", new QFilter[] {
            new QFilter("user.id", "=", userId), new QFilter("ispartjob", "=", Boolean.FALSE)});
        return jobs.isEmpty() ? "" : jobs.get(0).getString("position");
    }

    /** The stored user's properties; empty for a user that is not stored. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        List<Map<String, Object>> users = getUserInfoByID(java.util.Collections.singletonList(userId));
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
}
