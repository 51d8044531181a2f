// Stand-in for the host platform's permission service: a user holds a permission item of an entity
// of an application when a "perm_userpermission" row of the store grants it (fields "user",
// "bizapp", "entity", "permitem").
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_userpermission", new QFilter[] {
            new QFilter("user", "=", userId), new QFilter("bizapp", "=", appId),
            new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId) });
    }
}
