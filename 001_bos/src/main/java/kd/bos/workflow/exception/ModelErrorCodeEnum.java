/*
 * Each constant pairs the code returned by getCode with a bridge that holds the default text, a
 * resource key and the resource project. getDesc asks that bridge for the text. No constant keeps
 * other state, so the codes can be compared and passed around freely.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * Error codes of the model API, each pairing a string code with a localized message loaded on
 * demand; the messages of the "_WITHERROR" codes take the cause.
 */
public enum ModelErrorCodeEnum {

    /**
     * Resource keys run ModelErrorCodeEnum_1 to _17 in declaration order. A new constant needs its
     * own unused key in the bos-wf-engine project.
     */
    PARAMS_CHECK_ERROR("603", new MultiLangEnumBridge("参数可能为null或者格式错误，请检查。", "ModelErrorCodeEnum_1", "bos-wf-engine")),
    GETPROCESSINFOBYENTITYNUMBER_FAIL("38001", new MultiLangEnumBridge("根据单据实体编码获取流程失败。", "ModelErrorCodeEnum_2", "bos-wf-engine")),
    GETPROCDEFINFOBYID_FAIL("38002", new MultiLangEnumBridge("根据流程id获取流程定义信息失败。", "ModelErrorCodeEnum_3", "bos-wf-engine")),
    ENABLEPROCESS_FAIL("38003", new MultiLangEnumBridge("启用流程失败。", "ModelErrorCodeEnum_4", "bos-wf-engine")),
    /**
     * The text of a _WITHERROR constant holds one %s. getDesc returns it unformatted, so the
     * caller must fill in the cause, for example with String.format(getDesc(), message).
     */
    ENABLEPROCESS_FAIL_WITHERROR("38004", new MultiLangEnumBridge("启用流程失败，原因：%s", "ModelErrorCodeEnum_5", "bos-wf-engine")),
    DISABLEPROCESS_FAIL("38005", new MultiLangEnumBridge("禁用流程失败。", "ModelErrorCodeEnum_6", "bos-wf-engine")),
    DISABLEPROCESS_FAIL_WITHERROR("38006", new MultiLangEnumBridge("禁用流程失败，原因：%s", "ModelErrorCodeEnum_7", "bos-wf-engine")),
    GETPROCDEFINFOBYSCHEMEID_FAIL("38007", new MultiLangEnumBridge("根据方案id获取流程方案失败。", "ModelErrorCodeEnum_8", "bos-wf-engine")),
    GETPROCDEFBYSCHEMENUMBER_FAIL("38008", new MultiLangEnumBridge("根据方案编码获取流程方案失败。", "ModelErrorCodeEnum_9", "bos-wf-engine")),
    GETPROCELEMENTSBYPROCDEFID_FAIL("38009", new MultiLangEnumBridge("根据流程定义id获取节点信息失败。", "ModelErrorCodeEnum_10", "bos-wf-engine")),
    GETPROCELEMENTSBYSCHEMEID_FAIL("38010", new MultiLangEnumBridge("根据方案id获取节点信息失败。", "ModelErrorCodeEnum_11", "bos-wf-engine")),
    GETPROCELEMENTSBYSCHEMENUMBER_FAIL("38011", new MultiLangEnumBridge("根据方案编码获取节点信息失败。", "ModelErrorCodeEnum_12", "bos-wf-engine")),
    GETPROCDEFINFOBYNUMBERANDVERSON_FAIL("38012", new MultiLangEnumBridge("根据编码和版本号获取流程定义失败。", "ModelErrorCodeEnum_13", "bos-wf-engine")),
    GETDYNCONFSCHEMESBYPROCDEFID_FAIL("38013", new MultiLangEnumBridge("根据流程定义id获取方案列表失败。", "ModelErrorCodeEnum_14", "bos-wf-engine")),
    GETVARIABLESBYPROCINSTID_FAIL("38014", new MultiLangEnumBridge("根据流程实例id获取变量信息失败。", "ModelErrorCodeEnum_15", "bos-wf-engine")),
    GETPROCESSCATEGORYDATAERROR("38015", new MultiLangEnumBridge("获取流程分类树数据失败。", "ModelErrorCodeEnum_16", "bos-wf-engine")),
    GETWORKFLOWRESOURCEIDSBYCATEGORYIDERROR("38016", new MultiLangEnumBridge("根据流程类别获取工作流多语言词条失败。", "ModelErrorCodeEnum_17", "bos-wf-engine"));

    /**
     * Every constant has a different code (603 and 38001 to 38016), so a code maps back to a
     * single constant.
     */
    private final String code;
    private final MultiLangEnumBridge multiLangEnumBridge;

    ModelErrorCodeEnum(String code, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Each call goes to the bridge again, and nothing is cached in the enum.
     */
    public String getDesc() {
        return multiLangEnumBridge.loadKDString();
    }
}
