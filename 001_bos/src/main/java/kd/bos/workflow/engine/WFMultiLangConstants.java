package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the workflow shown in several places, in the current language.
 */
public class WFMultiLangConstants {

    /**
     * Only static texts; no instances.
     */
    private WFMultiLangConstants() {
    }

    /**
     * The start of a progress line of a batch update, followed by the count and ")".
     */
    public static String getUpdating() {
        // The Chinese text is the fallback when the resource key "WFMultiLangConstants_1" of
        // "bos-wf-engine" has no translation; renaming the key loses every translation.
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
     * Told when a user who does not administer an organisation's workflow tries to change it.
     */
    public static String getNotAdminForOperation() {
        return ResManager.loadKDString("您不是所属组织的流程管理员，不能进行此操作。", "WFMultiLangConstants_20", "bos-wf-engine");
    }

    /**
     * Told when a process instance has no flowchart to show.
     */
    public static String getProcessNodeNoInfo() {
        return ResManager.loadKDString("没有找到流程图信息。", "WFMultiLangConstants_21", "bos-wf-engine");
    }

    /**
     * Told when a flowchart cannot be shown, with the cause.
     */
    public static String getViewFlowChartErrorInfo() {
        // The "%s" is left for the caller to fill with the cause through String.format, so
        // translations must keep it.
        return ResManager.loadKDString("查看流程图失败，原因：%s", "WFMultiLangConstants_22", "bos-wf-engine");
    }

    /**
     * Told when a node's setting needs the node's bill and it has none.
     */
    public static String getNodeBillNotNull() {
        return ResManager.loadKDString("请先设置节点的单据。", "WFMultiLangConstants_23", "bos-wf-engine");
    }

    /**
     * Told when a bill task's setting needs its source bill and it has none.
     */
    public static String getBillTaskSourceBillNotNull() {
        return ResManager.loadKDString("请先设置单据任务的源单。", "WFMultiLangConstants_24", "bos-wf-engine");
    }

    /**
     * The caption of the automatic conversion of a bill.
     */
    public static String getAutoConvert() {
        return ResManager.loadKDString("自动转换", "WFMultiLangConstants_25", "bos-wf-engine");
    }

    /**
     * The caption of a bill pushed down by hand.
     */
    public static String getManualPush() {
        return ResManager.loadKDString("手工下推", "WFMultiLangConstants_26", "bos-wf-engine");
    }

    /**
     * The caption of a bill drawn by hand.
     */
    public static String getManualDraw() {
        return ResManager.loadKDString("手工选单", "WFMultiLangConstants_27", "bos-wf-engine");
    }

    /**
     * The name of handing a coordination on to another user.
     */
    public static String getCoTransferName() {
        // The translated pattern must keep exactly one "%s", since the configured coordination
        // name is formatted in after lookup on every call.
        return String.format(ResManager.loadKDString("%s转交", "WFMultiLangConstants_coTransferName", "bos-wf-engine"),
                WfConfigurationUtil.getCoordinateName());
    }

    /**
     * The caption of viewing the flowchart.
     */
    public static String getFlowChartName() {
        return ResManager.loadKDString("查看流程图", "WFMultiLangConstants_flowChartName", "bos-wf-engine");
    }

    /**
     * The caption of the process forecast.
     */
    public static String getPreComputatorName() {
        return ResManager.loadKDString("流程预测", "WFMultiLangConstants_preComputatorName", "bos-wf-engine");
    }

    /**
     * The caption of discussing in a group chat.
     */
    public static String getGroupDiscussName() {
        return ResManager.loadKDString("群聊讨论", "WFMultiLangConstants_groupDiscussName", "bos-wf-engine");
    }

    /**
     * The caption of discussing a countersign.
     */
    public static String getReviewDiscussName() {
        return ResManager.loadKDString("会审讨论", "WFMultiLangConstants_reviewDiscussName", "bos-wf-engine");
    }

    /**
     * Told when a user who does not handle the task tries to act on it.
     */
    public static String getIsNotTaskParticipant() {
        return ResManager.loadKDString("您不是当前任务的处理人，不能处理该任务。", "WFMultiLangConstants_isNotTaskParticipant",
                "bos-wf-engine");
    }

    /**
     * Told when a task was handled before the user submitted it.
     */
    public static String getTaskAlreadyDealName() {
        return ResManager.loadKDString("该任务已被处理。", "WFMultiLangConstants_taskAlreadyDealName", "bos-wf-engine");
    }

    /**
     * Asked for when a coordinator replies without an opinion.
     */
    public static String getTaskCoordinateMsgName() {
        // The quotation marks around "%s" are part of the translated text; the configured
        // coordination name fills the placeholder.
        return String.format(ResManager.loadKDString("请输入“%s”意见。", "WFMultiLangConstants_taskCoordinateMsgName",
                "bos-wf-engine"), WfConfigurationUtil.getCoordinateName());
    }

    /**
     * Told when the user opens a countersign task that was rejected by force.
     */
    public static String getTaskIsForceRejectName() {
        return ResManager.loadKDString("该任务已被强制驳回。", "WFMultiLangConstants_taskIsForceRejectName", "bos-wf-engine");
    }

    /**
     * The opinion a coordination request starts with.
     */
    public static String getTipsForRequestCoordinate() {
        // Built on every call, so a change of the configured coordination name shows at once.
        return String.format(ResManager.loadKDString("请%s处理。", "WFMultiLangConstants_tipsForRequestCoordinate",
                "bos-wf-engine"), WfConfigurationUtil.getCoordinateName());
    }

    /**
     * The caption of adding a signer to a task.
     */
    public static String getTitleAddSign() {
        return ResManager.loadKDString("加签", "WFMultiLangConstants_titleAddSign", "bos-wf-engine");
    }

    /**
     * Told when a signer was added.
     */
    public static String getTitleAddSignSuccess() {
        return ResManager.loadKDString("加签成功。", "WFMultiLangConstants_titleAddSignSuccess", "bos-wf-engine");
    }

    /**
     * Shown at a next node whose handlers are worked out when it is reached.
     */
    public static String getToDoTextName() {
        return ResManager.loadKDString("待定", "WFMultiLangConstants_toDoTextName", "bos-wf-engine");
    }
}
