package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the workflow shown in several places, in the current language.
 */
public class WFMultiLangConstants {

    private WFMultiLangConstants() {
    }

    /**
     * The start of a progress line of a batch update, followed by the count and ")".
     */
    public static String getUpdating() {
        return ResManager.loadKDString("正在更新(", "WFMultiLangConstants_1", "bos-wf-engine");
    }

    /**
     * Told when a process was abandoned with its cause.
     */
    public static String getAbandonCauseSuccess() {
        return ResManager.loadKDString("流程已废弃。", "WFMultiLangConstants_2", "bos-wf-engine");
    }

    /**
     * Told when an action needs selected rows and none is selected.
     */
    public static String getNoDataSelectedTip() {
        return ResManager.loadKDString("请选择要执行的数据。", "WFMultiLangConstants_3", "bos-wf-engine");
    }

    /**
     * Told when the user may not act on the organization of the data.
     */
    public static String getNotAdminForOperation() {
        return ResManager.loadKDString("您不是该组织的管理员，不能执行该操作。", "WFMultiLangConstants_4", "bos-wf-engine");
    }
}
