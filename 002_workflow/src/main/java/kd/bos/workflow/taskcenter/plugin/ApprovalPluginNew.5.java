package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    /**
     * 获取提交数据
     */
    private Map<String, Object> getSubmitData(JSONObject args) {
        // Returns early with only "error" when a check fails. "confirmTips" is only a prompt: the
        // rest of the map is still filled in and returned.
        Map<String, Object> variables = new HashMap<>(2);
        String nextDealPerson = null;
        String[] nextDealPersons = null;
        String nextDealPersonNumber = null;
        int personNum = 0;
        String nodeId = null;
        String userIds = null;
        Map<String, String> dynParticipantMap = null;
        List<Map<String, String>> nextNodeDealPersonList = new ArrayList<>();

        ILocaleString auditMessage = (ILocaleString) args.get("textAreaValue");
        String checkedValue = args.getString("checkedValue");
        String nextNodeNumber = args.getString("nextNodeNumber");
        // subscribeSign must be present, since the Boolean is unboxed. It is only put into the
        // result when true.
        boolean subscribeSign = args.getBoolean("subscribeSign");
        // checkedValue must hold at least three "_and_" parts: index 1 is the audit number and
        // index 2 the audit type. The literal text "null" in either part becomes a Java null.
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        Object isauthallow = args.get("denyConfirm");
        //审批意见控制
        Object mustInputObj = args.get("mustInputForApprovalMsg");
        // mustInputForApprovalMsg must be present, since it is unboxed. A message that is null, or
        // has an empty locale value, fails the check.
        if ((Boolean) mustInputObj && (null ==
                auditMessage || (null != auditMessage && WfUtils.isEmpty(auditMessage.getLocaleValue())))) {
            variables.put("error", ResManager.loadKDString("请填写审批意见。", "ApprovalPluginNew_19",
                    "bos-wf-formplugin", new Object[0]));
            return variables;
        }

        // After this step the Chinese value is never null when a message exists.
        if (null != auditMessage && null == auditMessage.getLocaleValue_zh_CN()) {
            auditMessage.setLocaleValue_zh_CN("");
        }
        Map<String, List<String>> nodeInfo = new LinkedHashMap<>();
        Boolean isPCShow = true;
        if (args.get("isPCShow") != null) {
            // isPCShow is expected as a String. When absent, the PC layout is assumed.
            isPCShow = Boolean.valueOf((String) args.get("isPCShow"));
        }
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        List<Map<String, Object>> dataItems = new ArrayList<>();
        long cuttentTime = System.currentTimeMillis();
        // Termination skips every next-node participant check.
        if (!"terminate".equals(auditType)) {
            String argForDataItems = args.getString("dataItems");
            // Page-built items are used only when the argument is absent or an empty JSON array or
            // object. Otherwise the argument is parsed below.
            if (argForDataItems == null || "[]".equals(argForDataItems) || "{}".equals(argForDataItems)) {
                if (this instanceof ApprovalPagePluginNew) {
                    dataItems = ((ApprovalPagePluginNew) this).buildDateItem();
                } else if (this instanceof ApprovalDealPageMobilePluginNew) {
                    dataItems = ((ApprovalDealPageMobilePluginNew) this).buildDateItem();
                }
            }
            if (WfUtils.isNotEmpty(argForDataItems) || !dataItems.isEmpty()) {
                if (dataItems.isEmpty()) {
                    dataItems = SerializationUtils.fromJsonString(args.getString("dataItems"), List.class);
                }
                if (dataItems.size() != 0) {
                    StringBuilder validAllowNextPersonTips = new StringBuilder();
                    StringBuilder checkParticipantEmpty = new StringBuilder();
                    StringBuilder checkParticipantSingle = new StringBuilder();
                    String nextNodeType = null;
                    boolean isPersonNotExist = true;
                    for (Map<String, Object> data : dataItems) {
                        // Reset for every item. It stays true when the item has no usable ids. The
                        // empty-participant and single-person branches skip the allowance check
                        // below by using continue.
                        isPersonNotExist = true;
                        if (!WfUtils.isEmptyString(data.get("nextDealPersonValue"))) {
                            nextDealPerson = data.get("nextDealPersonValue").toString();
                            logger.info("nextDealPerson:" + nextDealPerson);
                            nextDealPersons = nextDealPerson.split("、");
                            personNum = nextDealPersons.length;
                            // A value made only of "、" splits into an empty array, so such an item
                            // assigns nothing.
                            if (0 != personNum) {
                                nextDealPersonNumber = nextDealPerson.split("_and_")[0];
                                //校验参与人为空
                                Boolean isEmptyParticipant = (Boolean) data.get("isemptyparticipant");
                                // isemptyparticipant must be present on any item that has a person
                                // value. A node with a null name blocks submission without
                                // appearing in the message.
                                if (isEmptyParticipant && nextDealPersonNumber.length() == 0) {
                                    String nextNodeName = (String) data.get("nextNodeText");
                                    if (nextNodeName != null && checkParticipantEmpty.length() > 0) {
                                        checkParticipantEmpty.append('、');
                                        checkParticipantEmpty.append(nextNodeName);
                                        continue;
                                    } else if (nextNodeName != null) {
                                        checkParticipantEmpty.append(nextNodeName);
                                    }
                                    continue;
                                }
                                if (0 < nextDealPersonNumber.length()) {
                                    isPersonNotExist = false;
                                    dynParticipantMap = new HashMap<>();
                                    // The value has the form "<ids>_and_<nodeId>". Dropping the
                                    // last character of the ids part and turning "、" into ","
                                    // gives, for "u1、u2、_and_n5", userIds "u1,u2" and nodeId "n5".
                                    userIds = nextDealPersonNumber.substring(0, nextDealPersonNumber.length() - 1)
                                            .replaceAll("、", ",");

                                    String[] userArray = userIds.split(",");
                                    //增加节点是否为单人审批处理
                                    Boolean isSinglePersonAssign = (Boolean) data.get("issinglepersonassign");
                                    // issinglepersonassign must be present. More than one id on
                                    // such a node is collected as an error.
                                    if (isSinglePersonAssign && userArray.length > 1) {
                                        String nextNodeName = (String) data.get("nextNodeText");
                                        if (nextNodeName != null && checkParticipantSingle.length() > 0) {
                                            checkParticipantSingle.append('、');
                                            checkParticipantSingle.append(nextNodeName);
                                            continue;
                                        } else if (nextNodeName != null) {
                                            checkParticipantSingle.append(nextNodeName);
                                        }
                                        continue;
                                    }

                                    nodeId = nextDealPerson.split("_and_")[1];
                                    // A repeated nodeId overwrites the earlier entry here.
                                    // nextNodeDealPersonList still keeps both entries.
                                    nodeInfo.put(nodeId, Arrays.asList(userArray));
                                    dynParticipantMap.put("nodeId", nodeId);
                                    dynParticipantMap.put("userIds", userIds);
                                    nextNodeDealPersonList.add(dynParticipantMap);
                                }
                            }
                        }
                        // Allowance checks run only when denyConfirm is absent, and only for
                        // audit-type nodes.
                        if (isPersonNotExist && isauthallow == null) {
                            nextNodeType = (String) data.get("nextNodeType");
                            if (WfUtils.isAuditTypeNode(nextNodeType)) {
                                String way = getPageCache().get("allowNextPersonWayAssign");
                                if (!allowNoneParticipant((String) data.get("nextNodeValue"))) {
                                    // The "empty" way stops at the first offending node. This
                                    // error wins over the lists collected later in the loop.
                                    if ("empty".equals(way)) {
                                        String format = String.format(
                                                ResManager.loadKDString("%s节点参与人为空，请指定参与人。", "ApprovalPluginNew_51", "bos-wf-formplugin", new Object[0])
                                                , data.get("nextNodeText"));
                                        variables.put("error", format);
                                        return variables;
                                    }
                                    String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
                                    // Unless submitting without a next person is switched on, the
                                    // node is only collected for a confirmation prompt, not
                                    // rejected.
                                    if (WfUtils.isEmpty(isSubmitWhenNoNextNode) ||
                                            !Boolean.parseBoolean(isSubmitWhenNoNextNode))
                                        validAllowNextPersonTips.append(data.get("nextNodeText")).append(
                                                ResManager.loadKDString("节点、", "ApprovalPluginNew_21",
                                                        "bos-wf-formplugin", new Object[0]));
                                }
                            }
                        }
                    }
                    logger.info("getSubmitData participant verify cost:"
                            + (System.currentTimeMillis() - cuttentTime) + "ms");
                    // Empty-participant errors are reported before single-person errors, and both
                    // before the confirmation prompt.
                    if (checkParticipantEmpty.length() > 0) {
                        checkParticipantEmpty.insert(0, '[');
                        // Wraps the collected names, for example "A、B" becomes "[A、B]".
                        checkParticipantEmpty.insert(checkParticipantEmpty.length(), ']');
                        variables.put("error", String.format(ResManager.loadKDString("%s节点”参与人不能为空“，请为该节点指定参与人。",
                                "ApprovalParticipantChoosePlugin_3", "bos-wf-formplugin", new Object[0]),
                                checkParticipantEmpty.toString()));
                        return variables;
                    }
                    if (checkParticipantSingle.length() > 0) {
                        checkParticipantSingle.insert(0, '[');
                        checkParticipantSingle.insert(checkParticipantSingle.length(), ']');
                        checkParticipantSingle.append(ResManager.loadKDString("节点“参与人只能选择一个人”，请为该节点指定一位参与人。",
                                "ApprovalParticipantChoosePlugin_2", "bos-wf-formplugin", new Object[0]));
                        variables.put("error", checkParticipantSingle.toString());
                        return variables;
                    }

                    Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
                    if (!ignoreNextNode && WfUtils.isNotEmpty(validAllowNextPersonTips.toString())) {
                        String tips = String.format(ResManager.loadKDString("%s参与人为空，是否确定提交？",
                                "ApprovalPluginNew_22", "bos-wf-formplugin", new Object[0]),
                                validAllowNextPersonTips.substring(0, validAllowNextPersonTips.length() - 1));
                        variables.put("confirmTips", tips);
                    }
                }
            }
        }

        if (WfUtils.isNotEmptyForCollection(nextNodeDealPersonList)) {
            variables.put("nextnodedealperson", SerializationUtils.toJsonString(nextNodeDealPersonList));
        }

        String taskDefinitionKey = getPageCache().get("taskdefinitionkey");
        Map<String, Map<String, List<String>>> dynParticipant = new HashMap<>();
        String participantVariable = getPageCache().get("participantvariable");
        // Dynamic participants are only gathered for non-approve actions, or when original data or
        // a participant variable is cached. The cached variable wins over nodeInfo. nodeInfo is
        // used on mobile, or on the PC only for reject and forceReject.
        if (!"approve".equals(auditType) || WfUtils.isNotEmpty(getPageCache().get("originalDatas")) || StringUtils.isNotBlank(participantVariable)) {
            if (StringUtils.isNotBlank(participantVariable)) {
                Map<String, List<String>> selectRowInfo = SerializationUtils.fromJsonString(participantVariable, Map.class);
                dynParticipant.put(taskDefinitionKey, selectRowInfo);
            } else if (!isPCShow && nodeInfo.size() > 0) {
                dynParticipant.put(taskDefinitionKey, nodeInfo);
            } else if (nodeInfo.size() > 0 && ("forceReject".equals(auditType) || "reject".equals(auditType))) {
                dynParticipant.put(taskDefinitionKey, nodeInfo);
            }
        }

        // When a reject has a next node and chosen people, only the reject key is written and any
        // dynamic participants are not sent. Both keys are built from lower-cased node or task
        // keys.
        if (("reject".equals(auditType) || "forceReject".equals(auditType))
                && WfUtils.isNotEmpty(nextNodeNumber)
                && CollectionUtil.isNotEmpty(nextNodeDealPersonList)) {
            variables.put((nextNodeNumber.toLowerCase() + "rejectParticipant"), SerializationUtils.toJsonString(nextNodeDealPersonList));
        } else {
            if (0 != dynParticipant.size()) {
                // taskDefinitionKey must be cached whenever dynParticipant is non-empty, or this
                // lower-casing throws.
                variables.put((taskDefinitionKey.toLowerCase() + "assignparticipant"), SerializationUtils.toJsonString(dynParticipant));
            }
        }

        variables.put("auditNumber", auditNumber);
        variables.put("auditName", getAuditNameByNumber(auditNumber));
        variables.put("auditType", auditType);
        variables.put("auditMessage", auditMessage);
        cuttentTime = System.currentTimeMillis();
        List<HistoricAttachmentEntity> procAttachInfos = getAttachmentInfos("process_attachment");
        if (null == procAttachInfos) {
            // A null attachment list makes the whole method return null instead of a map, so
            // callers must handle null as well as an "error" entry.
            return null;
        }
        logger.info("getSubmitData getAttachmentInfos verify cost:"
                + (System.currentTimeMillis() - cuttentTime) + "ms");
        if (WfUtils.isNotEmptyForCollection(procAttachInfos)) {
            variables.put("procAttachInfos", SerializationUtils.toJsonString(procAttachInfos));
        }

        if (subscribeSign) {
            // Only a true flag is put into the map, so the key is missing rather than false.
            variables.put("subscribeSign", subscribeSign);
        }
        //驳退标识符传参
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            variables.put("nextNodeId", nextNodeNumber);
            variables.put("dynType", "dynReject");
            AuditTask auditTask = (AuditTask) getAuditTaskElements();
            // Go-back settings are sent for every reject, but for forceReject only when the task
            // is a YunzhijiaTask.
            if (auditTask != null && ("reject".equals(auditType)
                    || ((Object) auditTask instanceof YunzhijiaTask && "forceReject".equals(auditType)))) {
                variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
                variables.put("rejectBackToNode", String.valueOf(getModel().getValue("rejectbacktonode")));
            }
        } else if ("terminate".equals(auditType)) {
            variables.put("dynType", "auditAbort");
        }
        //添加清空特殊字段组织KEY
        String senstiveFieldInfoStr = getPageCache().get("sensitivefieldinfo");
        if (StringUtils.isNotBlank(senstiveFieldInfoStr)) {
            Map<String, Object> sensitiveFieldInfoMap = SerializationUtils.fromJsonString(senstiveFieldInfoStr, Map.class);
            Map<String, Object> params = (Map<String, Object>) sensitiveFieldInfoMap.get("params");
            if (params != null && params.get("changkey") != null) {
                // The value stored under the cached "changkey" name is the whole cached JSON text,
                // not just its params.
                variables.put((String) params.get("changkey"), senstiveFieldInfoStr);
            }
        }
        return variables;
    }


    /**
     * False when the task or its next-person setting is missing.
     */
    protected boolean AllowNextPersonSettingStatus(AuditTask elements) {
        if (elements == null) return false;
        AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
        if (allowNextPersonSettingModel == null) return false;
        return allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
    }
}
