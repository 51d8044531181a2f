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

    public static ErrorCode bizEventError() {
        return new ErrorCode("bos.wf.bizEventError",
                ResManager.loadKDString("业务事件处理出错：%s", "WFErrorCode_7", "bos-wf-engine"));
    }

    public static ErrorCode eventArgsParseJsonError() {
        return new ErrorCode("bos.wf.eventArgsParseJsonError",
                ResManager.loadKDString("事件参数解析出错：%s", "WFErrorCode_8", "bos-wf-engine"));
    }

    public static ErrorCode jobExecutingError() {
        return new ErrorCode("bos.wf.jobExecutingError",
                ResManager.loadKDString("消息[%1$s]执行出错：%2$s", "WFErrorCode_9", "bos-wf-engine"));
    }
}
