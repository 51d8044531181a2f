package kd.bos.workflow.taskcenter.plugin.udlayout.bus;

import kd.bos.form.IPageCache;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.taskcenter.plugin.ApprovalPagePluginNew;

/**
 * Business rules of the mobile approval pages.
 */
public class WFApprovalMobilePageBUS {

    private WFApprovalMobilePageBUS() {
    }

    /**
     * Whether the page shows the next nodes of a decision at once: the page's own flag, else the
     * configured precomputation of next nodes (which the page then keeps).
     */
    public static boolean getShowStatus(IPageCache pageCache) {
        // The same cache key as ApprovalPagePluginNew's, so both read and write one flag.
        String status = pageCache.get(ApprovalPagePluginNew.REDIS_NEXTNODE_SHOW_STATUS);
        if (status == null) {
            boolean configured = WfConfigurationUtil.getNextNodePrecomputation();
            // Stored at once, so later calls on this page keep the first answer even if the
            // configuration changes.
            pageCache.put(ApprovalPagePluginNew.REDIS_NEXTNODE_SHOW_STATUS, String.valueOf(configured));
            return configured;
        }
        // Any text but "true", in any case, reads as false.
        return Boolean.parseBoolean(status);
    }
}
