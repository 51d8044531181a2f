package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

/**
 * Plugin of the mobile page where the handler enters the opinion of a decision taken on the older
 * mobile approval page (wf_approvalpage_mob); it submits the decision as the mobile deal page does
 * and counts as a mobile page (getTerminalWay).
 */
public class ApprovalOpinionDetailMobPlugin extends ApprovalDealPageMobilePluginNew {

    /**
     * Fixed so that serialized plugin state keeps matching the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The older page hands on the next nodes of a rejection only; those of any other decision but
     * terminate are worked out here, as the newer mobile page does, before the page is built.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String auditType = (String) params.get("auditType");
        // A map handed on by the caller is kept as it is. Terminate gets no next nodes.
        if (params.get("getNextNodeMap") == null && !"terminate".equals(auditType)) {
            // Fills the page cache from the parameters before the next nodes are worked out.
            super.setPageCacheData(params);
            String auditNumber = (String) params.get("auditNumber");
            params.put("getNextNodeMap", super.getNextNodeEntryEntityData(
                super.getNextNodeData(auditNumber, auditType, null), auditType, auditNumber, null));
        }
        // Called last, so the page is built with the next-node map already in the parameters.
        super.afterCreateNewData(evt);
    }
}
