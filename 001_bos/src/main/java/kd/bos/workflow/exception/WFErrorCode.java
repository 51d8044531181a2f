package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the workflow engine.
 */
public class WFErrorCode {

    private WFErrorCode() {
    }

    /**
     * Text shown to the administrator; the texts are kept in the default language, which is the
     * administrator's.
     */
    public static String getAdminLangError(String error) {
        return error;
    }

    public static ErrorCode illegAlargumentException() {
        return new ErrorCode("bos.wf.illegAlargumentException",
                ResManager.loadKDString("参数错误：%s", "WFErrorCode_1", "bos-wf-engine"));
    }

    public static ErrorCode licenseVerifyException() {
        return new ErrorCode("bos.wf.licenseVerifyException",
                ResManager.loadKDString("工作流许可校验未通过。", "WFErrorCode_2", "bos-wf-engine"));
    }

    public static ErrorCode licenseExceedLimitException() {
        return new ErrorCode("bos.wf.licenseExceedLimitException",
                ResManager.loadKDString("工作流许可数量已超出限制。", "WFErrorCode_3", "bos-wf-engine"));
    }

    public static ErrorCode jobHandledError() {
        return new ErrorCode("bos.wf.jobHandledError",
                ResManager.loadKDString("消息[%1$s]处理出错：%2$s", "WFErrorCode_4", "bos-wf-engine"));
    }

    public static ErrorCode jobUnKnowError() {
        return new ErrorCode("bos.wf.jobUnKnowError",
                ResManager.loadKDString("%s", "WFErrorCode_5", "bos-wf-engine"));
    }

    public static ErrorCode subProcessException() {
        return new ErrorCode("bos.wf.subProcessException",
                ResManager.loadKDString("子流程执行出错：%s", "WFErrorCode_6", "bos-wf-engine"));
    }

    /**
     * The assignor and the trustee would delegate to each other.
     */
    public static ErrorCode existsMutualDelegateError(String assignorName, String trusteeName) {
        return new ErrorCode("bos.wf.existsMutualDelegateError", String.format(
                ResManager.loadKDString("“%1$s”与“%2$s”之间已存在互相委托，不能保存。", "WFErrorCode_existsMutualDelegateError", "bos-wf-engine"),
                assignorName, trusteeName));
    }

    /**
     * The new delegation would close a ring of delegations back to the assignor.
     */
    public static ErrorCode existsDelegateRingError(String assignorName, String trusteeName) {
        return new ErrorCode("bos.wf.existsDelegateRingError", String.format(
                ResManager.loadKDString("“%1$s”委托给“%2$s”后将形成闭环委托，不能保存。", "WFErrorCode_existsDelegateRingError", "bos-wf-engine"),
                assignorName, trusteeName));
    }
}
