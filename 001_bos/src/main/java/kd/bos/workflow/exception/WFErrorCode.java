package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WfUtils;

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
        // Returned unchanged; no translation happens here.
        return error;
    }

    public static ErrorCode illegAlargumentException() {
        // Each call builds a new ErrorCode and loads its text then; nothing is cached here.
        return new ErrorCode("bos.wf.illegAlargumentException",
                ResManager.loadKDString("参数错误：%s", "WFErrorCode_1", "bos-wf-engine"));
    }

    public static ErrorCode licenseVerifyException() {
        // No placeholder: the text is complete as loaded, as for the license limit below.
        return new ErrorCode("bos.wf.licenseVerifyException",
                ResManager.loadKDString("工作流许可校验未通过。", "WFErrorCode_2", "bos-wf-engine"));
    }

    public static ErrorCode licenseExceedLimitException() {
        return new ErrorCode("bos.wf.licenseExceedLimitException",
                ResManager.loadKDString("工作流许可数量已超出限制。", "WFErrorCode_3", "bos-wf-engine"));
    }

    public static ErrorCode jobHandledError() {
        // Arguments: the job id, then the detail; ExceptionUtil passes the job id and the cause's
        // message.
        return new ErrorCode("bos.wf.jobHandledError",
                ResManager.loadKDString("消息[%1$s]处理出错：%2$s", "WFErrorCode_4", "bos-wf-engine"));
    }

    public static ErrorCode jobUnKnowError() {
        // The text is only the detail, as given.
        return new ErrorCode("bos.wf.jobUnKnowError",
                ResManager.loadKDString("%s", "WFErrorCode_5", "bos-wf-engine"));
    }

    public static ErrorCode subProcessException() {
        return new ErrorCode("bos.wf.subProcessException",
                ResManager.loadKDString("子流程执行出错：%s", "WFErrorCode_6", "bos-wf-engine"));
    }

    /**
     * The detail of the failure fills the single %s, as in the other codes here with one
     * placeholder.
     */
    public static ErrorCode bizEventError() {
        return new ErrorCode("bos.wf.bizEventError",
                ResManager.loadKDString("业务事件处理出错：%s", "WFErrorCode_7", "bos-wf-engine"));
    }

    public static ErrorCode eventArgsParseJsonError() {
        return new ErrorCode("bos.wf.eventArgsParseJsonError",
                ResManager.loadKDString("事件参数解析出错：%s", "WFErrorCode_8", "bos-wf-engine"));
    }

    public static ErrorCode jobExecutingError() {
        // Same arguments as jobHandledError: the job id, then the detail.
        return new ErrorCode("bos.wf.jobExecutingError",
                ResManager.loadKDString("消息[%1$s]执行出错：%2$s", "WFErrorCode_9", "bos-wf-engine"));
    }

    public static ErrorCode conditionParseError() {
        return new ErrorCode("bos.wf.conditionParseError",
                ResManager.loadKDString("条件解析错误：%s", "WFErrorCode_conditionParseError", "bos-wf-engine"));
    }

    public static ErrorCode billCalculateError() {
        return new ErrorCode("bos.wf.billCalculateError",
                ResManager.loadKDString("单据计算出错：%s", "WFErrorCode_billCalculateError", "bos-wf-engine"));
    }

    /**
     * Arguments: calculator, entity number, business key, target entity number, source node,
     * target node, detail.
     */
    public static ErrorCode billCalcExcpetion() {
        // ExceptionUtil.createBotpCalcExeption passes "autoBotpConversion" as the calculator and
        // empty strings for missing nodes.
        return new ErrorCode("bos.wf.billCalcExcpetion", ResManager.loadKDString(
                "单据计算[%1$s]出错，单据[%2$s:%3$s]，目标单据[%4$s]，节点[%5$s]到[%6$s]：%7$s",
                "WFErrorCode_billCalcExcpetion", "bos-wf-engine"));
    }

    /**
     * Arguments: calculator, entity number, business key, target entity number, two node ids,
     * detail.
     */
    public static ErrorCode billCalcEmptyExcpetion() {
        return new ErrorCode("bos.wf.billCalcEmptyExcpetion", ResManager.loadKDString(
                "单据计算[%1$s]没有找到目标单，单据[%2$s:%3$s]，目标单据[%4$s]，节点[%5$s]、[%6$s]：%7$s",
                "WFErrorCode_billCalcEmptyExcpetion", "bos-wf-engine"));
    }

    public static ErrorCode businessBizOperationError() {
        return new ErrorCode("bos.wf.businessBizOperationError",
                ResManager.loadKDString("执行业务操作出错：%s", "WFErrorCode_businessBizOperationError", "bos-wf-engine"));
    }

    /**
     * The validation error of a business operation under the operation's own error code when it
     * has one.
     */
    public static ErrorCode businessBizOperationValidateError(String errorCode) {
        // A null or empty code falls back to the engine's own code, as the no-argument form relies
        // on; the text is only the detail.
        return new ErrorCode(WfUtils.isEmpty(errorCode) ? "bos.wf.businessBizOperationValidateError" : errorCode,
                ResManager.loadKDString("%s", "WFErrorCode_businessBizOperationValidateError", "bos-wf-engine"));
    }

    public static ErrorCode sendWorkflowMsgError() {
        return new ErrorCode("bos.wf.sendWorkflowMsgError",
                ResManager.loadKDString("发送工作流消息出错：%s", "WFErrorCode_sendWorkflowMsgError", "bos-wf-engine"));
    }

    /**
     * The assignor and the trustee would delegate to each other.
     */
    public static ErrorCode existsMutualDelegateError(String assignorName, String trusteeName) {
        // The names are filled in here, so the code's text has no placeholders left for later
        // formatting.
        return new ErrorCode("bos.wf.existsMutualDelegateError", String.format(
                ResManager.loadKDString("“%1$s”与“%2$s”之间已存在互相委托，不能保存。", "WFErrorCode_existsMutualDelegateError", "bos-wf-engine"),
                assignorName, trusteeName));
    }

    /**
     * The new delegation would close a ring of delegations back to the assignor.
     */
    public static ErrorCode existsDelegateRingError(String assignorName, String trusteeName) {
        // As with the mutual delegation, both names are filled in here.
        return new ErrorCode("bos.wf.existsDelegateRingError", String.format(
                ResManager.loadKDString("“%1$s”委托给“%2$s”后将形成闭环委托，不能保存。", "WFErrorCode_existsDelegateRingError", "bos-wf-engine"),
                assignorName, trusteeName));
    }

    /**
     * The process instance is suspended; the text asks whether to go on.
     */
    public static ErrorCode processSuspend() {
        // The process instance fills the %s.
        return new ErrorCode("bos.wf.processSuspend",
                ResManager.loadKDString("流程实例[%s]已挂起，是否激活后继续？", "WFErrorCode_processSuspend", "bos-wf-engine"));
    }

    public static ErrorCode processSuspendSimple() {
        return new ErrorCode("bos.wf.processSuspendSimple",
                ResManager.loadKDString("流程已挂起。", "WFErrorCode_processSuspendSimple", "bos-wf-engine"));
    }

    public static ErrorCode taskNotExist() {
        return new ErrorCode("bos.wf.taskNotExist",
                ResManager.loadKDString("任务不存在或已被处理。", "WFErrorCode_taskNotExist", "bos-wf-engine"));
    }

    /**
     * A bill (entity number, business key) could not be recorded on its business flow; the third
     * value is the cause.
     */
    public static ErrorCode getMountRelationException() {
        return new ErrorCode("bos.wf.mountRelationException", ResManager.loadKDString(
                "单据[%1$s:%2$s]记录流转关系出错：%3$s", "WFErrorCode_mountRelationException", "bos-wf-engine"));
    }

    public static ErrorCode workflowEngineNotConfiguration() {
        return new ErrorCode("bos.wf.workflowEngineNotConfiguration",
                ResManager.loadKDString("工作流引擎未配置。", "WFErrorCode_workflowEngineNotConfiguration", "bos-wf-engine"));
    }

    /**
     * No bill metadata (workflow settings of a bill) has the id.
     */
    public static ErrorCode metaNotFoundError() {
        // The metadata id fills the %s.
        return new ErrorCode("bos.wf.metaNotFoundError",
                ResManager.loadKDString("未找到Id为%s的单据元数据。", "WFErrorCode_metaNotFoundError", "bos-wf-engine"));
    }

    public static ErrorCode entityMetaDataNotExistError() {
        return new ErrorCode("bos.wf.entityMetaDataNotExistError",
                ResManager.loadKDString("单据实体元数据不存在。", "WFErrorCode_entityMetaDataNotExistError", "bos-wf-engine"));
    }

    /**
     * The properties of a model could not be read; the text names the cause.
     */
    public static ErrorCode startEventInitError() {
        return new ErrorCode("bos.wf.startEventInitError",
                ResManager.loadKDString("流程模型解析失败：%s", "WFErrorCode_startEventInitError", "bos-wf-engine"));
    }

    /**
     * The task's node offers no decision to choose.
     */
    public static ErrorCode decisionOptionsNotExist() {
        return new ErrorCode("bos.wf.decisionOptionsNotExist",
                ResManager.loadKDString("审批节点没有配置审批决策。", "WFErrorCode_decisionOptionsNotExist", "bos-wf-engine"));
    }

    /**
     * The next nodes cannot be worked out because the process is designed wrongly; the value is
     * the cause.
     */
    public static ErrorCode getNextNodeErrorProcessDesigenEr() {
        return new ErrorCode("bos.wf.nextNodeErrorProcessDesignEr",
                ResManager.loadKDString("获取后续节点失败，流程设计有误：%s", "WFErrorCode_nextNodeErrorProcessDesignEr", "bos-wf-engine"));
    }

    /**
     * A business operation (its name) failed with the cause.
     */
    public static ErrorCode businessOperationError() {
        return new ErrorCode("bos.wf.businessOperationError",
                ResManager.loadKDString("执行业务操作[%1$s]失败：%2$s", "WFErrorCode_businessOperationError", "bos-wf-engine"));
    }

    /**
     * The task of the bill (its number) is suspended.
     */
    public static ErrorCode taskSuspended() {
        return new ErrorCode("bos.wf.taskSuspended", ResManager.loadKDString(
                "单据[%s]的任务已挂起，不能处理，请稍后再试或联系管理员解决。", "WFErrorCode_taskSuspended", "bos-wf-engine"));
    }

    public static ErrorCode businessBizOperationValidateError() {
        // Passing null selects the engine's default code.
        return businessBizOperationValidateError(null);
    }
}
