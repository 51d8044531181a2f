package kd.bos.workflow.management.plugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of the mobile bill summaries ("wf_mbillsummary_cfg"): which fields of a bill a summary
 * shows, each a row of its entry.
 */
public class WFBillSummaryUtil {

    private WFBillSummaryUtil() {
    }

    /**
     * Whether the summary lets the handler change the bill: one of its fields is editable.
     */
    public static boolean editable(DynamicObject summary) {
        // A summary with no rows is not editable. The first editable row settles the answer.
        for (DynamicObject field : summary.getDynamicObjectCollection("entryentity")) {
            if (field.getBoolean("editable")) {
                return true;
            }
        }
        return false;
    }
}
