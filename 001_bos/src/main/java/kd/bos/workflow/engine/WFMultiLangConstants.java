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
     * The name of handing a coordination on to another user.
     */
    public static String getCoTransferName() {
        return String.format(ResManager.loadKDString("%s转交", "WFMultiLangConstants_coTransferName", "bos-wf-engine"),
                WfConfigurationUtil.getCoordinateName());
    }

    public static String getFlowChartName() {
        return ResManager.loadKDString("查看流程图", "WFMultiLangConstants_flowChartName", "bos-wf-engine");
    }

    public static String getPreComputatorName() {
        return ResManager.loadKDString("流程预测", "WFMultiLangConstants_preComputatorName", "bos-wf-engine");
    }

    public static String getGroupDiscussName() {
        return ResManager.loadKDString("群聊讨论", "WFMultiLangConstants_groupDiscussName", "bos-wf-engine");
    }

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
        return String.format(ResManager.loadKDString("请%s处理。", "WFMultiLangConstants_tipsForRequestCoordinate",
                "bos-wf-engine"), WfConfigurationUtil.getCoordinateName());
    }

    public static String getTitleAddSign() {
        return ResManager.loadKDString("加签", "WFMultiLangConstants_titleAddSign", "bos-wf-engine");
    }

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
