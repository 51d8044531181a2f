// Stand-in for the host platform's portal service: a user who chose the new portal has a
// "bos_portal_setting" row in the store with the flag "newportal"; anyone else has the old one.
package kd.bos.servicehelper.portal;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NewPortalServiceHelper {

    private NewPortalServiceHelper() {
    }

    public static boolean isPersonalSettingNewPortal() {
        return QueryServiceHelper.exists("bos_portal_setting", new QFilter[] {
            new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("newportal", "=", true) });
    }
}
