package kd.bos.workflow.taskcenter.plugin.udlayout.bus;

import kd.bos.form.IPageCache;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * Business rules of the approval page with the float layout.
 */
public class WFApprovalPageUDFloFullBUS {

    /**
     * Prefixed with the class name, so this page's flag stays apart from other pages' entries in
     * the cache.
     */
    private static final String NEXTNODE_SHOW_STATUS = "WFApprovalPageUDFloFullBUS::NEXTNODE_SHOW_STATUS";

    private WFApprovalPageUDFloFullBUS() {
    }

    /**
     * Whether the page shows the next nodes of a decision at once: the page's own flag, else the
     * configured precomputation of next nodes (which the page then keeps).
     */
    public static boolean getShowStatus(IPageCache pageCache) {
        String status = pageCache.get(NEXTNODE_SHOW_STATUS);
        if (status == null) {
            boolean configured = WfConfigurationUtil.getNextNodePrecomputation();
            // Stored at once, so the page keeps the first answer even if the configuration changes
            // later.
            setShowStatus(pageCache, configured);
            return configured;
        }
        // Any text but "true", in any case, reads as false.
        return Boolean.parseBoolean(status);
    }

    /**
     * Sets the page's flag, e.g. once the user asked for the next nodes.
     */
    public static void setShowStatus(IPageCache pageCache, boolean status) {
        pageCache.put(NEXTNODE_SHOW_STATUS, String.valueOf(status));
    }
}
