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
}
