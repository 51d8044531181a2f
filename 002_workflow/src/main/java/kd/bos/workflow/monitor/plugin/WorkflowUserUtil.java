package kd.bos.workflow.monitor.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;

/**
 * Helpers of the workflow's user fields.
 */
public class WorkflowUserUtil {

    private WorkflowUserUtil() {
    }

    /**
     * Makes the pick lists of the user fields offer every kind of user, external ones included.
     */
    public static void showUsersAddCustomParam(IFormView view, String[] keys) {
        // Every key must name a base data field of the view. A listener is added on each call.
        for (String key : keys) {
            BasedataEdit edit = view.getControl(key);
            edit.addBeforeF7SelectListener(e -> ((ListShowParameter) e.getFormShowParameter())
                    .setCustomParam("externalUserType", "all"));
        }
    }
}
