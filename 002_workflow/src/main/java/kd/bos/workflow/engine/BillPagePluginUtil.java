package kd.bos.workflow.engine;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the bill pages tasks are handled in.
 */
public class BillPagePluginUtil {

    private BillPagePluginUtil() {
    }

    /**
     * Whether a form of the id exists.
     */
    public static boolean isExistForFormId(String formId) {
        return QueryServiceHelper.exists("bos_formmeta", new QFilter[] { new QFilter("number", "=", formId) });
    }
}
