package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The workflow's administrators: the super administrator ("issuperadmin" of the user) and
 * administrators of organizations, whose data is limited to the organizations they manage (rows
 * "wf_adminorg" of the user and the org).
 */
public class WfAdminUtil {

    private WfAdminUtil() {
    }

    /**
     * Whether the current user's data is limited to the organizations the user manages.
     */
    public static boolean needFilterData() {
        // True as soon as the user has one "wf_adminorg" row. The super administrator flag plays
        // no part here.
        return !managedOrgIds(Long.parseLong(RequestContext.get().getUserId())).isEmpty();
    }

    /**
     * Limits the list's rows of the entity to those of the organizations the current user manages.
     */
    public static void addWfOrgFilter(SetFilterEvent e, String entityNumber) {
        List<Long> orgIds = managedOrgIds(Long.parseLong(RequestContext.get().getUserId()));
        // This adds to the list's own filters. A user managing no organization leaves the "in"
        // list empty; needFilterData tells that case apart.
        e.getCustomQFilters().add(new QFilter("orgid", "in", orgIds));
    }

    /**
     * Whether the user is the super administrator, whose buttons of the workflow's base data are
     * off.
     */
    public static boolean controlBtnByAdmin(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "issuperadmin",
                new QFilter[] { new QFilter("id", "=", userId) });
        // A user with no "bos_user" row does not count as super administrator.
        return user != null && user.getBoolean("issuperadmin");
    }

    /**
     * Whether the user may act on data of the organization: a user who manages no organization
     * may, an administrator only on the organizations managed.
     */
    public static boolean canDoOperation(long userId, Long orgId) {
        List<Long> orgIds = managedOrgIds(userId);
        // An empty list means no limit. A null orgId passes only then, because the list holds only
        // non-null ids.
        return orgIds.isEmpty() || orgIds.contains(orgId);
    }

    /**
     * One query per call. Duplicate rows stay duplicated, and no rows give an empty list.
     */
    private static List<Long> managedOrgIds(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_adminorg", "org",
                new QFilter[] { new QFilter("user", "=", userId) })) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }
}
