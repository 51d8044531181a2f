package kd.bos.workflow.taskcenter.plugin.udlayout;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * Texts shared by the approval pages of user-designed layouts.
 */
public class ApprovalPageUDConstant {

    private ApprovalPageUDConstant() {
    }

    /**
     * Tells that the coordinator's reply failed, and why.
     */
    public static String coordinateFailedStr(String reason) {
        // The positional %1$s (the configured coordinator's name) and %2$s (the reason) let a
        // translation put them in either order.
        return String.format(ResManager.loadKDString("%1$s提交失败，原因：%2$s", "ApprovalPageUDConstant_1",
                "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName(), reason);
    }
}
