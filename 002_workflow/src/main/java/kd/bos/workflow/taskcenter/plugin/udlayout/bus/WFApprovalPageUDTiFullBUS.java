package kd.bos.workflow.taskcenter.plugin.udlayout.bus;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.NextNodeVo;

/**
 * Business rules of the approval page with the tile layout.
 */
public class WFApprovalPageUDTiFullBUS {

    /**
     * Prefixed with the class name, so these entries stay apart from other pages' entries in the
     * cache.
     */
    private static final String NEXTNODE_SHOW_STATUS = "WFApprovalPageUDTiFullBUS::NEXTNODE_SHOW_STATUS";
    private static final String NEXTNODEVOS = "WFApprovalPageUDTiFullBUS::NEXTNODEVOS";

    private WFApprovalPageUDTiFullBUS() {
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

    /**
     * Keeps the next nodes the page lists for the chosen decision.
     */
    public static void setNextNodeVos(IPageCache pageCache, List<NextNodeVo> nextNodeVos) {
        // Kept as JSON text because the page cache holds strings; a later call replaces the
        // earlier list.
        pageCache.put(NEXTNODEVOS, SerializationUtils.toJsonString(nextNodeVos));
    }
}
