/*
 * Maps each picture an approval page uses to one fixed path string, which getValue returns exactly
 * as declared. The person placeholder lives under /images/pc. Every other constant lives under
 * /icons/mobile/workflow, and its file name repeats the constant's name in lower case.
 */
package kd.bos.workflow.taskcenter.plugin.util;

/**
 * The pictures the approval pages show, by their path under the web application.
 */
public enum PictureResourceEnum {
    /**
     * The placeholder picture of a person, the only path outside the mobile workflow icons.
     */
    NOBODY("/images/pc/emotion/default_person_82_82.png"),
    DISCUSS_YZJ_YDSP("/icons/mobile/workflow/discuss_yzj_ydsp.png"),
    MOBILE_APPROVAL_AGREE("/icons/mobile/workflow/approval_agree.png"),
    MOBILE_APPROVAL_AGREE_NOT("/icons/mobile/workflow/approval_agree_not.png"),
    /**
     * Some states come as three pictures that differ only in the _cn, _tw or _us suffix of the
     * file name. PENDINGON has only _cn and _tw, and UNAUDITED has only _en.
     */
    MOBILE_APPROVAL_COMPLETE_CN("/icons/mobile/workflow/approval_complete_cn.png"),
    MOBILE_APPROVAL_COMPLETE_TW("/icons/mobile/workflow/approval_complete_tw.png"),
    MOBILE_APPROVAL_COMPLETE_US("/icons/mobile/workflow/approval_complete_us.png"),
    MOBILE_APPROVAL_MORE("/icons/mobile/workflow/approval_more.png"),
    MOBILE_APPROVAL_NOT_PASS_CN("/icons/mobile/workflow/approval_not_pass_cn.png"),
    MOBILE_APPROVAL_NOT_PASS_TW("/icons/mobile/workflow/approval_not_pass_tw.png"),
    MOBILE_APPROVAL_NOT_PASS_US("/icons/mobile/workflow/approval_not_pass_us.png"),
    MOBILE_APPROVAL_PENDINGON_CN("/icons/mobile/workflow/approval_pendingon_cn.png"),
    MOBILE_APPROVAL_PENDINGON_TW("/icons/mobile/workflow/approval_pendingon_tw.png"),
    MOBILE_APPROVAL_PENDING_CN("/icons/mobile/workflow/approval_pending_cn.png"),
    MOBILE_APPROVAL_PENDING_TW("/icons/mobile/workflow/approval_pending_tw.png"),
    MOBILE_APPROVAL_PENDING_US("/icons/mobile/workflow/approval_pending_us.png"),
    MOBILE_APPROVAL_REMIND("/icons/mobile/workflow/approval_remind.png"),
    MOBILE_APPROVAL_UNAUDITED_EN("/icons/mobile/workflow/approval_unaudited_en.png"),
    MOBILE_APPROVAL_WITHDRAW("/icons/mobile/workflow/approval_withdraw.png"),
    MOBILE_BILL_NOTEXIST("/icons/mobile/workflow/bill_notexist.png"),
    MOBILE_CO_ORGANIZE("/icons/mobile/workflow/co_organize.png"),
    MOBILE_DISCUSS("/icons/mobile/workflow/discuss.png"),
    MOBILE_DISCUSS_BAR("/icons/mobile/workflow/discuss_bar.png"),
    MOBILE_GENERAL_FUNCTION("/icons/mobile/workflow/general_function.png"),
    MOBILE_TRANSFER("/icons/mobile/workflow/transfer.png");

    /**
     * Set once by the constructor and never changed.
     */
    private final String value;

    PictureResourceEnum(String value) {
        this.value = value;
    }

    /**
     * The path with its leading slash and no host part.
     */
    public String getValue() {
        return value;
    }
}
