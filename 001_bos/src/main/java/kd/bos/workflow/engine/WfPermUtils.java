/*
 * Each public check fixes one entity and one permission item and passes them on to hasPerm, which
 * takes the user from the current request, asks the permission service and logs the outcome at
 * debug level. The result of the permission service is returned unchanged, so denial is only ever
 * decided there.
 */
package kd.bos.workflow.engine;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Whether the current user may do a workflow operation: the permission items of the workflow
 * application on its process definitions and executions. The scene names the caller for the log.
 */
public class WfPermUtils {

    /**
     * Application under which every permission item here is checked.
     */
    public static final String WF_APP_ID = "a479ec06000000ac";
    public static final String ENTITY_PROCDEF = "wf_processdefinition";
    public static final String ENTITY_EXECUTION = "wf_execution";
    public static final String PERMITEM_QUERY = "query";
    public static final String PERMITEM_ENABLE = "enable";
    public static final String PERMITEM_DISABLE = "disable";

    private static final Log log = LogFactory.getLog(WfPermUtils.class);

    private WfPermUtils() {
    }

    public static boolean hasProcessQueryPerm(String scene) {
        return hasPerm(scene, ENTITY_PROCDEF, PERMITEM_QUERY);
    }

    public static boolean hasProcessEnablePerm(String scene) {
        return hasPerm(scene, ENTITY_PROCDEF, PERMITEM_ENABLE);
    }

    public static boolean hasProcessDisablePerm(String scene) {
        return hasPerm(scene, ENTITY_PROCDEF, PERMITEM_DISABLE);
    }

    public static boolean hasExecutionQueryPerm(String scene) {
        return hasPerm(scene, ENTITY_EXECUTION, PERMITEM_QUERY);
    }

    private static boolean hasPerm(String scene, String entityNumber, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        boolean ret = PermissionServiceHelper.hasSpecificPerm(userId, WF_APP_ID, entityNumber, permItem);
        // The message is built before the debug call on every check; for example scene "list" with
        // query on wf_processdefinition logs "list: user 5 may query on wf_processdefinition".
        log.debug(String.format("%s: user %s %s %s on %s", scene, userId, ret ? "may" : "may not", permItem, entityNumber));
        return ret;
    }
}
