/*
 * Defines the error codes reported by the workflow engine API. Each code string is paired with a
 * multi-language message given as default Chinese text, a resource key and the "bos-wf-engine"
 * project. getDesc resolves that message through MultiLangEnumBridge.loadKDString when it is
 * called. The static getDescByCode and isExistCode find a code by scanning values() in declaration
 * order. The setters change the shared enum constants themselves, so a changed code or description
 * is seen by every later caller and by both lookups.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 异常枚举类
 */
public enum EngineAPIExceptionEnum {
    //参数错误
    CHECKERRORCODE("39500",
            new MultiLangEnumBridge("参数错误，请检查。","ApiEngineController_1",
                    "bos-wf-engine")),

    /**
     * 39501 carries the general add-sign failure text, while 39509 and 39510 below cover the
     * before and after add-sign failures.
     */
    SYSTEMERRORCODE("39501",
            new MultiLangEnumBridge("加签失败。","ApiEngineController_2",
                    "bos-wf-engine")),

    /**
     * 39502 reports that the requested process instance does not exist.
     */
    NOTEXIETRRORCODE("39502",
            new MultiLangEnumBridge("该流程实例不存在，请检查参数是否正确。","ApiEngineController_22",
                    "bos-wf-engine")),

    /**
     * 39503 to 39508 are the overall failures of activation, manual resume, manual suspend, skip
     * and forced abort; no constant holds 39506, so lookups of it return null or false.
     */
    ACTIVEERRORCODE("39503",
            new MultiLangEnumBridge("流程异常激活失败。","ApiEngineController_6",
                    "bos-wf-engine")),

    REVOKEERRORCODE("39504",
            new MultiLangEnumBridge("手工解挂失败。","ApiEngineController_8",
                    "bos-wf-engine")),

    SUSPENDERRORCODE("39505",
            new MultiLangEnumBridge("手工挂起失败。","ApiEngineController_10",
                    "bos-wf-engine")),

    SKIPERRORCODE("39507",
            new MultiLangEnumBridge("流程跳转失败。","ApiEngineController_14",
                    "bos-wf-engine")),

    ABORTERRORCODE("39508",
            new MultiLangEnumBridge("流程实例强制终止失败。","ApiEngineController_16",
                    "bos-wf-engine")),

    ADDBEFOREERRORCODE("39509",
            new MultiLangEnumBridge("前加签失败。","ApiEngineController_18",
                    "bos-wf-engine")),

    ADDAFTERERRORCODE("39510",
            new MultiLangEnumBridge("后加签失败。","ApiEngineController_20",
                    "bos-wf-engine")),

    /**
     * 39511 covers failure to fetch the pre-computed result and 39512 failure to fetch the process
     * instance id.
     */
    NEXTERRORCODE("39511",
            new MultiLangEnumBridge("获取预计算结果失败。","ApiEngineController_21",
                    "bos-wf-engine")),

    GETIDRRORCODE("39512",
            new MultiLangEnumBridge("获取流程实例id失败。","ApiEngineController_24",
                    "bos-wf-engine")),

    /**
     * 39513 to 39516 are the preconditions for manual suspend: already suspended, already
     * finished, retrying or running, and business flow.
     */
    ALREADYERRORCODE("39513",
            new MultiLangEnumBridge("流程已挂起，无需再次手工挂起。","ApiEngineController_25",
                    "bos-wf-engine")),

    FINISHERRORCODE("39514",
            new MultiLangEnumBridge("流程已结束，不能手工挂起。","ApiEngineController_26",
                    "bos-wf-engine")),

    RUNERRORCODE("39515",
            new MultiLangEnumBridge("流程正在重试或正在运行，不能手工挂起。","ApiEngineController_27",
                    "bos-wf-engine")),

    BUSINESSERRORCODE("39516",
            new MultiLangEnumBridge("不允许手工挂起业务流。","ApiEngineController_28",
                    "bos-wf-engine")),

    /**
     * 39517 to 39520 repeat those four checks for manual resume, with "not suspended" in place of
     * "already suspended".
     */
    REVOKEALREADYERRORCODE("39517",
            new MultiLangEnumBridge("流程未挂起，无需手工解挂。","ApiEngineController_29",
                    "bos-wf-engine")),

    REVOKEFINISHERRORCODE("39518",
            new MultiLangEnumBridge("流程已结束，不能手工解挂。 ","ApiEngineController_30",
                    "bos-wf-engine")),

    REVOKERUNERRORCODE("39519",
            new MultiLangEnumBridge("流程正在重试或正在运行，不能手工解挂。","ApiEngineController_31",
                    "bos-wf-engine")),

    REVOKEBUSINESSERRORCODE("39520",
            new MultiLangEnumBridge("不允许手工解挂业务流。","ApiEngineController_32",
                    "bos-wf-engine")),

    /**
     * 39521 to 39524 repeat them for activation, with "not in error" as the first case.
     */
    ACTIVEALREADYERRORCODE("39521",
            new MultiLangEnumBridge("流程未异常，无需激活。","ApiEngineController_33",
                    "bos-wf-engine")),

    ACTIVEFINISHERRORCODE("39522",
            new MultiLangEnumBridge("流程已结束，不能激活。","ApiEngineController_34",
                    "bos-wf-engine")),

    ACTIVERUNERRORCODE("39523",
            new MultiLangEnumBridge("流程正在重试或正在运行，不能激活。","ApiEngineController_35",
                    "bos-wf-engine")),

    ACTIVEBUSINESSERRORCODE("39524",
            new MultiLangEnumBridge("不能激活业务流。","ApiEngineController_36",
                    "bos-wf-engine")),

    /**
     * 39525 to 39527 cover forced abort, and 39528 to 39530 below cover skipping; both sets check
     * only finished, retrying or running, and business flow.
     */
    ABORTFINISHERRORCODE("39525",
            new MultiLangEnumBridge("流程已结束，不能强制终止。","ApiEngineController_37",
                    "bos-wf-engine")),

    ABORTRUNERRORCODE("39526",
            new MultiLangEnumBridge("流程正在重试或正在运行，不能强制终止。","ApiEngineController_38",
                    "bos-wf-engine")),

    ABORTEBUSINESSERRORCODE("39527",
            new MultiLangEnumBridge("不允许强制终止业务流。","ApiEngineController_39",
                    "bos-wf-engine")),

    SKIPFINISHERRORCODE("39528",
            new MultiLangEnumBridge("流程已结束，不能跳转。","ApiEngineController_40",
                    "bos-wf-engine")),

    SKIPRUNERRORCODE("39529",
            new MultiLangEnumBridge("流程正在重试或正在运行，不能跳转。","ApiEngineController_41",
                    "bos-wf-engine")),

    SKIPBUSINESSERRORCODE("39530",
            new MultiLangEnumBridge("业务流不允许跳转。","ApiEngineController_42",
                    "bos-wf-engine")),

    /**
     * 39531 covers a task that cannot be found for taskId, and 39532 and 39533 a missing jump
     * source or target node.
     */
    ADDSIGNNOIDERRORCODE("39531",
            new MultiLangEnumBridge("任务不存在，请检查“taskId”是否正确。","ApiEngineController_43",
                    "bos-wf-engine")),

    JUMPSRCNODEERRORCODE("39532",
            new MultiLangEnumBridge("源节点不存在。","ApiEngineController_44",
                    "bos-wf-engine")),

    JUMPTARNODEERRORCODE("39533",
            new MultiLangEnumBridge("目标节点不存在。","ApiEngineController_45",
                    "bos-wf-engine")),

    /**
     * 39534 to 39536 refuse pre-computation for a business flow, a suspended process and a
     * finished process.
     */
    PREBUSINESSERRORCODE("39534",
            new MultiLangEnumBridge("业务流不支持预计算。","ApiEngineController_46",
                    "bos-wf-engine")),

    PRESUSPANDERRORCODE("39535",
            new MultiLangEnumBridge("流程已挂起，不能预计算。","ApiEngineController_47",
                    "bos-wf-engine")),

    PREFINISHERRORCODE("39536",
            new MultiLangEnumBridge("流程已结束，不能预计算。","ApiEngineController_48",
                    "bos-wf-engine")),

    /**
     * 39537 covers a caller without operation rights, and 39538 and 39539 wrong source or target
     * node parameters.
     */
    RIGHTERRORCODE("39537",
            new MultiLangEnumBridge("您没有操作权限。","ApiEngineController_49",
                    "bos-wf-engine")),

    SRCNODEERRORCODE("39538",
            new MultiLangEnumBridge("源节点错误，请检查参数是否正确。","ApiEngineController_50",
                    "bos-wf-engine")),

    DESTNODEERRORCODE("39539",
            new MultiLangEnumBridge("目标节点错误，请检查参数是否正确。","ApiEngineController_51",
                    "bos-wf-engine")),

    /**
     * 39540 to 39551 are the add-sign rule violations: coordinator, suspended task, node without
     * add-sign enabled, non-approval node, business flow, split, combine and countersign node
     * limits, boundary branch, delegated task, invalid combination, and wrong add-sign users.
     */
    ADDSIGNCOORDINATEERRORCODE("39540",
            new MultiLangEnumBridge("协办人不允许加签。","ApiEngineController_52",
                    "bos-wf-engine")),

    ADDSIGNSUSPENDERRORCODE("39541",
            new MultiLangEnumBridge("已挂起任务，不允许加签。","ApiEngineController_53",
                    "bos-wf-engine")),

    ADDSIGNALLOWERRORCODE("39542",
            new MultiLangEnumBridge("当前节点未开启允许加签参数，不允许加签。","ApiEngineController_54",
                    "bos-wf-engine")),

    ADDSIGNAUDITERRORCODE("39543",
            new MultiLangEnumBridge("当前节点不是审批节点，不允许加签。","ApiEngineController_55",
                    "bos-wf-engine")),

    ADDSIGNBUSINESSERRORCODE("39544",
            new MultiLangEnumBridge("加签暂不支持业务流。","ApiEngineController_56",
                    "bos-wf-engine")),

    ADDSIGNSPLITERRORCODE("39545",
            new MultiLangEnumBridge("拆分节点不允许后加签。","ApiEngineController_57",
                    "bos-wf-engine")),

    ADDSIGNCOMBINEERRORCODE("39546",
            new MultiLangEnumBridge("汇聚节点不允许前加签。","ApiEngineController_58",
                    "bos-wf-engine")),

    ADDSIGNALLERRORCODE("39547",
            new MultiLangEnumBridge("会审节点不允许后加签。","ApiEngineController_59",
                    "bos-wf-engine")),

    ADDSIGNBORDERERRORCODE("39548",
            new MultiLangEnumBridge("边界分支的节点不能加签。","ApiEngineController_60",
                    "bos-wf-engine")),

    ADDSIGNTOERRORCODE("39549",
            new MultiLangEnumBridge("被委托的任务不允许加签。","ApiEngineController_61",
                    "bos-wf-engine")),

    ADDSIGNCOMERRORCODE("39550",
            new MultiLangEnumBridge("加签处理方式、会审模式、加签人组合有误，请参考文档。","ApiEngineController_62",
                    "bos-wf-engine")),

    ADDSIGNUSERERRORCODE("39551",
            new MultiLangEnumBridge("加签人错误，请检查。","ApiEngineController_63",
                    "bos-wf-engine")),

    /**
     * Its code 39036 lies outside the 395xx block and its resource key uses the
     * TaskRequestCodeEnum prefix, yet getDescByCode and isExistCode find it like any other
     * constant.
     */
    USER_DONT_HAVE_PERMISSION("39036",
            new MultiLangEnumBridge("当前登录人(接口调用人)不是管理员或不具备该操作的权限或者不是当前任务的参与人，无法操作。","TaskRequestCodeEnum_36",
                    "bos-wf-engine")),

    /**
     * 39600 is the only code in the 396xx range and reports failure to query archive routing data.
     */
    ARCHIVEQUERYERROR("39600",
            new MultiLangEnumBridge("查询归档路由数据失败。","ApiEngineController_23",
                    "bos-wf-engine"));

    /**
     * 异常code
     */
    private String code;
    /**
     * 异常描述
     */
    private MultiLangEnumBridge multiLangEnumBridge;

    /**
     * Every constant listed above is built through this constructor, so each has a non-null bridge
     * unless setDesc replaces it.
     */
    EngineAPIExceptionEnum(String code, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    EngineAPIExceptionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Changes the code on the shared constant for every later caller; both lookups then match the
     * new code and no longer the old one.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Resolves the text through loadKDString on each call; no string is kept in the constant.
     */
    public String getDesc() {
        return multiLangEnumBridge.loadKDString();
    }

    /**
     * Replaces the bridge on the shared constant, which changes all later getDesc and
     * getDescByCode results for it.
     */
    public void setDesc(MultiLangEnumBridge desc) {
        this.multiLangEnumBridge = desc;
    }

    /**
     * A null or empty code returns null without scanning; otherwise the first constant whose code
     * is exactly equal wins, so "39513" yields the already-suspended message, while "39506" and "
     * 39513" yield null.
     */
    public static String getDescByCode(String code){
        if (code == null || "".equals(code)){
            return null;
        }
        for (EngineAPIExceptionEnum value : EngineAPIExceptionEnum.values()){
            if (value.getCode().equals(code)){
                return value.getDesc();
            }
        }
        return null;
    }

    /**
     * Uses the same scan as getDescByCode but only reports whether the code is known, returning
     * false for null, empty and unknown codes without loading any description.
     */
    public static boolean isExistCode(String code){
        if (code == null || "".equals(code)){
            return false;
        }
        for (EngineAPIExceptionEnum value : EngineAPIExceptionEnum.values()){
            if (value.getCode().equals(code)){
                return true;
            }
        }
        return false;
    }

}
