package kd.bos.workflow.engine;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The workflow administrators: a user administers the workflow of the organisations that
 * "wf_adminorg" rows (user, org) give him.
 */
public class WfAdminUtil {

    private WfAdminUtil() {
    }

    /**
     * Whether the user may maintain workflow data of the organisation.
     */
    public static boolean canDoOperation(long userId, Long orgId) {
        return QueryServiceHelper.exists("wf_adminorg",
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("org", "=", orgId) });
    }
}
