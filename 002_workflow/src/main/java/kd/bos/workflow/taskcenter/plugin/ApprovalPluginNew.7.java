package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

    protected Map<String, Object> getNextNodeData(String auditNumber, String auditType, TaskHandleContext context) {
        Map<String, Object> nextUserTaskNodeMap = null;

        // 读取缓存的下一节点数据
        String auditNumberCache = this.getPageCache().get(auditNumber + "pcMode");
        // 获取nextNode数据是否失效的缓存值
        String auditCacheUnUsable = this.getPageCache().get("auditCacheUnUsable");
        // 加签标记
        String addsign = this.getPageCache().get("addsign");
        // 无加签且缓存有效时直接使用缓存
        if(addsign == null && null != auditNumberCache && (!WfUtils.isNotEmpty(auditCacheUnUsable) || !Boolean.parseBoolean(auditCacheUnUsable))){
            // The cached next-node data is reused only when there is no add-sign mark and the
            // invalidation flag is absent or not "true". Otherwise the data is recomputed.
            nextUserTaskNodeMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(auditNumberCache, Map.class);
        } else {
            // 重新计算下一节点数据，并清除失效标记
            nextUserTaskNodeMap = getNextUserTaskNode(auditType, auditNumber,
                    context == null ? (AuditTask) getAuditTaskElements() : (AuditTask) context.getFlowElement(),
                    this.getPageCache().get("businesskey"),
                    Long.valueOf(this.getPageCache().get("taskid")),
                    context == null ? null : context.getTask());
            // Clearing the invalidation flag lets a later call use the cached copy again, if one
            // has been stored.
            this.getPageCache().remove("auditCacheUnUsable");

        }
        return nextUserTaskNodeMap;
    }

    /**
     * 获取下一节点的实体数据
     */
    protected Map<String, Object> getNextNodeEntryEntityData(Map<String, Object> nextUserTaskNodeMap, String auditType, String auditNumber, TaskHandleContext context) {
        Map<String, String> cacheMap = new HashMap<>();
        Map<String, Object> getNextNodeMap = new HashMap<>();
        List<Map<String, Object>> nextNodeData = (List<Map<String, Object>>) nextUserTaskNodeMap.get("dataItems");
        Boolean isShowHref = false;
        List<Map<String, Object>> nextNodeMapList = new ArrayList<>();
        //获取驳回当前行信息
        String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
        Map<String, Object> nextNodeRejectMap = null;
        if (null != nextNodeMapByReject) {//驳回当前行信息不为空
            nextNodeRejectMap =
                    (Map<String, Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
        }

        AuditTask auditTask = context == null ? (AuditTask) getAuditTaskElements() : (AuditTask) context.getFlowElement();
        // With no dataItems, the result is an empty nextNodeMapList and isShowHref false.
        if (nextNodeData != null && 0 < nextNodeData.size()) {
            //如果是同意，或是不支持动态驳回的驳回
            if (("approve".equals(auditType) || ("reject".equals(auditType) && !auditTask.isDynamicReject()))) {
                nextNodeMapList = nextNodeData;
                isShowHref = (Boolean) nextUserTaskNodeMap.get("isShowHref");//沿用下一节点数据中的显示链接标志
                if ("reject".equals(auditType)) {//不支持动态驳回时取第一条数据
                    // For a reject without dynamic reject, the first row is remembered as the
                    // current row. showSubmitApprovalData later reads it back from the cache.
                    cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeData.get(0)));//驳回当前行
                }
            } else if (("reject".equals(auditType) || "forceReject".equals(auditType))) {//支持动态驳回的驳回或强制驳回
                // Nodes that this process instance never passed through are dropped from the
                // reject choices.
                List<Map<String, Object>> nextNodeDataList = filterUnFlowThrough(nextNodeData, Long.valueOf(this.getPageCache().get("processInstanceId")));//过滤掉未经过节点

                // A row chosen earlier for this audit number is kept across calls. The first row
                // of the filtered list is used only when none is stored yet.
                if (nextNodeRejectMap == null) {//如果之前没有保存数据信息
                    nextNodeRejectMap = nextNodeDataList.get(0);
                }
                nextNodeMapList.add(nextNodeRejectMap);
                //将当前行的信息存入缓存
                cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeRejectMap));//驳回当前行
                //过滤未经过节点后只剩一条时不显示链接，否则显示链接
                if (null != nextNodeDataList && nextNodeDataList.size() > 1) {
                    isShowHref = true;
                } else {
                    isShowHref = false;
                }
                // "dataItems" is returned only for dynamic or forced rejects. In the other branch,
                // callers get only nextNodeMapList.
                getNextNodeMap.put("dataItems", nextNodeDataList);//可驳回的节点列表
            }
        }
        getNextNodeMap.put("isShowHref", isShowHref);
        // isShowHref is always added, so cacheMap is never empty and the cache write below always
        // runs.
        cacheMap.put("isShowHref", isShowHref.toString());//缓存下一节点是否显示更多
        getNextNodeMap.put("nextNodeMapList", nextNodeMapList);//getNextNodeMap有dataItems、nextNodeMapList
        if (WfUtils.isNotEmptyForMap(cacheMap))
            this.getPageCache().put(cacheMap);
        return getNextNodeMap;
    }

    /**
     * 组装提交审批的参数
     * @param approvalMsg 审批意见
     * @param subscribeSign 订阅标记
     * @param pageId 页面标识
     * @param checkedValue 选中的审批项，以"_and_"分隔
     * @param dataItems 下一节点数据
     */

    public JSONObject showSubmitApprovalData(ILocaleString approvalMsg, Boolean subscribeSign, String pageId, String checkedValue, String dataItems) {

        String nextNodeText = null;
        // checkedValue needs at least three "_and_" segments: segment 1 is the audit number and
        // segment 2 is the audit type. The literal text "null" maps to null. For example,
        // "x_and_A01_and_reject" gives auditNumber "A01" and auditType "reject".
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        String nextNodeNumber = null;

        // Only rejects carry a chosen target node. For every other type, nextNodeNumber and
        // nextNodeText stay null.
        if ("reject".equals(auditType) || ("forceReject".equals(auditType))) {
            String nextNodeMapByReject = this.getPageCache().get(auditNumber + "_currentrow");
            if (null != nextNodeMapByReject) {
                Map<String, Object> nextNodeMap = (Map<String, Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
                nextNodeNumber = (String) nextNodeMap.get("nextNodeValue");
                nextNodeText = (String) nextNodeMap.get("nextNodeText");
            }
        }
        JSONObject arg = new JSONObject();

        arg.put("textAreaValue", approvalMsg);
        arg.put("subscribeSign", subscribeSign);
        arg.put("pageId", pageId);
        arg.put("checkedValue", checkedValue);
        arg.put("nextNodeNumber", nextNodeNumber);//获取选择的节点值
        arg.put("nextNodeText", nextNodeText);
        arg.put("dataItems", dataItems);
        return arg;

    }

    /**
     * 关闭修改处理人页面后的处理
     *
     * @param entryentity_nextnode 下一节点分录标识
     * @param textfield_nextnodevalue 下一节点值字段标识
     * @param returnDataList 选择的处理人
     */
    protected List<Map<String, Object>> setCloseModifyPageDataItems(String entryentity_nextnode,
                                                                    String textfield_nextnodevalue,
                                                                    List<Map<String, Object>> returnDataList) {
        String nextDealPersonValue = null;
        String nextDealPersonText = null;
        String avatar = null;
        StringBuilder nextDealPersonValueMsg = new StringBuilder();
        StringBuilder nextDealPersonTextMsg = new StringBuilder();

        Map<String, Object> selectData = new HashMap<>();
        List<Map<String, Object>> dataItems =
                SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"), List.class);
        logger.info("setCloseModifyPageDataItems -- dataItems:" + dataItems);
        int index = 0;
        String nextDealPersonValues = "";
        String selectPersonIndex = this.getPageCache().get("selectPersonIndex");
        if (selectPersonIndex != null) {
            Integer personIndex = Integer.valueOf(selectPersonIndex);
            nextDealPersonValues =
                    (String) this.getModel().getValue("textfield_nextnodevalue", personIndex.intValue());
            this.getPageCache().remove("selectPersonIndex");
        } else {
            DynamicObject object = getSelectRowData(entryentity_nextnode);
            logger.info("setCloseModifyPageDataItems -- DynamicObject:" + object);
            if (null != object && null != object.get(textfield_nextnodevalue)) {
                nextDealPersonValues = object.get(textfield_nextnodevalue).toString();
            }
        }
        logger.info("setCloseModifyPageDataItems -- nextDealPersonValues:" + nextDealPersonValues);
        // nextDealPersonValues must contain "_and_". The node value is the second segment, and
        // nodeValues keeps everything from the first separator on, separator included. For
        // example, "1001_and_UT2" gives nodeValue "UT2" and nodeValues "_and_UT2".
        String nodeValue = nextDealPersonValues.split("_and_")[1];
        int personValueIndex = nextDealPersonValues.indexOf("_and_");
        String nodeValues = nextDealPersonValues.substring(personValueIndex, nextDealPersonValues.length());
        for (Map<String, Object> data : dataItems) {
            if (data.get("nextNodeValue") != null && data.get("nextNodeValue").equals(nodeValue)) {
                selectData = data;
                index = dataItems.indexOf(data);
                break;
            }
        }
        // The row is taken out here and re-inserted at the same index below, so the order of
        // dataItems is kept. If no row matches, index stays 0 and selectData stays an empty map.
        dataItems.remove(index);
        logger.info("setCloseModifyPageDataItems -- selectData:" + selectData);
        //记录原始数据到堆栈，供撤销列表使用
        setOriginalData(nodeValue, selectData);

        // 获取控件上的展示信息
        String processDefinitionId = this.getPageCache().get("processDefinitionId");
        String processInstanceId = this.getPageCache().get("processInstanceId");
        BpmnModel bpmnModel =
                this.getRepositoryService().getBpmnModel(Long.valueOf(processDefinitionId),
                        Long.valueOf(processInstanceId));

        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        String displayInfoStr = "";
        // Participant display info is read only when the node is a user task. Otherwise
        // displayInfo stays an empty LocaleString.
        if (nodeValue != null && !"null".equals(nodeValue) && (process.getFlowElement(nodeValue) instanceof UserTask)) {
            UserTask userTask = (UserTask) process.getFlowElement(nodeValue);
            ParticipatantModel participant = userTask.getParticipant();
            displayInfoStr = participant.getDisplayInfo();
        }

        VariableScope execution = super.getTaskService()
                .getTaskExecutionById(Long.parseLong(this.getPageCache().get("taskid")));
        ILocaleString displayInfo = new LocaleString();
        Task task = this.getTaskService().getTask(Long.parseLong(this.getPageCache().get("taskid")));
        if (WfUtils.isNotEmpty(displayInfoStr)) {
            // The multi-language key is built from the current task's definition key, e.g.
            // "<key>.participant.displayInfo".
            displayInfo = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), String
                            .format("%s.participant.displayInfo", task.getTaskDefinitionKey()),
                    displayInfoStr);
        }

        String entityNumber = this.getPageCache().get("entitynumber");
        for (Map<String, Object> returnDataMap : returnDataList) {
            nextDealPersonValue =
                    (null == returnDataMap.get("returnDataUserId")) ? "" : returnDataMap.get("returnDataUserId").toString();
            nextDealPersonText = (null == returnDataMap.get("returnDataUserName")) ? "" : returnDataMap.get("returnDataUserName").toString();
            nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
            if (WfUtils.isNotEmpty(nextDealPersonValue)) {
                // Each returned entry may hold several user ids separated by commas. Every part
                // must parse as a long.
                String[] nextDealPersonValueArray = nextDealPersonValue.split(",");
                List<Long> nextDealPersonValueList = new LinkedList<>();
                for (String string : nextDealPersonValueArray) {
                    nextDealPersonValueList.add(Long.valueOf(string));
                }
                DynamicObject[] usersArray =
                        BusinessDataServiceHelper.load("bos_user",
                                "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                                new QFilter[] {new QFilter("id", "in", nextDealPersonValueList)});
                RepositoryService repositoryService = ((WorkflowService)ServiceFactory.getService(WorkflowService.class)).getRepositoryService();
                DynamicObjectCollection users = new DynamicObjectCollection();
                for (int i = 0; i < usersArray.length; i++) {
                    users.add(usersArray[i]);
                }
                // With pre-computing switched off, the plain user names are shown. Otherwise the
                // display values are formatted from displayInfo against the task execution.
                if(WfConfigurationUtil.disablePreComputeParticipantPosition()){
                    if(WfUtils.isNotEmptyForCollection(users)){
                        for (DynamicObject user : users){
                            nextDealPersonTextMsg.append(user.get("name")).append('、');
                        }
                    }
                }else {
                    Map<Long, ILocaleString> expression = repositoryService.getParticipantDisplayValue(users, execution,
                            displayInfo, entityNumber, this.getPageCache().get("businesskey"));
                    Set<Map.Entry<Long, ILocaleString>> expressionEntrySet = expression.entrySet();
                    for (Map.Entry<Long, ILocaleString> entry : expressionEntrySet) {
                        if (WfUtils.isNotEmpty(entry.getValue())) {
                            nextDealPersonTextMsg.append(entry.getValue().getLocaleValue()).append('、');
                        }
                    }
                }
            }
            // The avatar comes from the first returned entry only. Later entries are skipped once
            // one has been read.
            if (null == avatar) {
                avatar = (String) super.getTaskService()
                        .getUserInfosByUserId(Long.valueOf(nextDealPersonValue)).get("avatar");
            }
        }
        if (null == selectData) {
            selectData = new HashMap<>();
        }
        // The stored value is every chosen id followed by '、', then the "_and_…" tail. For
        // example, ids "1001,1002" and tail "_and_UT2" give "1001,1002、_and_UT2". getRealValue
        // cuts this back to "1001,1002".
        selectData.put("nextDealPersonValue", nextDealPersonValueMsg.append(nodeValues).toString());
        selectData.put("nextDealPersonText", nextDealPersonTextMsg.toString());
        // This falls back to the "nobody" picture when no avatar was found.
        if (WfUtils.isEmpty(avatar)) {
            avatar = PictureResourceEnum.NOBODY.getValue();
        }
        selectData.put("avatar", avatar);
        dataItems.add(index, selectData);

        // A snapshot now exists, so recall can be offered.
        this.getPageCache().put("isShowRecall", "true");
        return dataItems;
    }

    private void setOriginalData(String nodeValue, Map<String, Object> selectData) {
        Stack<Map<String, Object>> originalDatas = null;
        Map<String, Object> originalMap = null;
        if (null != this.getPageCache().get("originalDatas")) {
            originalDatas = (Stack<Map<String, Object>>) SerializationUtils
                    .fromJsonString(this.getPageCache().get("originalDatas"), Stack.class);
        } else {
            originalDatas = new Stack<>();
        }
        if (0 != originalDatas.size()) {
            for (Map<String, Object> map : originalDatas) {
                if (map.containsKey(nodeValue)) {
                    originalMap = map;
                    break;
                }
            }
        }
        // When this node already has a snapshot, that older entry is moved to the top of the stack
        // and the new selectData is dropped. A recall therefore restores the row as it was before
        // its first change, not before its latest one.
        if (null != originalMap) {
            originalDatas.remove(originalMap);
        } else {
            originalMap = new HashMap<>();
            originalMap.put(nodeValue, selectData);
        }
        originalDatas.push(originalMap);
        this.getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
    }

    protected List<Map<String, Object>> setChangePersonRecall() {
        Stack<Map<String, Object>> originalDatas =
                (Stack<Map<String, Object>>) SerializationUtils
                        .fromJsonString(this.getPageCache().get("originalDatas"), Stack.class);
        // The stack must hold at least one entry. It is only non-empty while the "isShowRecall"
        // flag set by the change-person path is "true".
        Map<String, Object> originalMap = originalDatas.pop();
        String nodeValue = null;
        Map<String, Object> selectData = null;
        if (null != originalMap) {
            Set<java.util.Map.Entry<String, Object>> entrySet = originalMap.entrySet();
            if (null != entrySet) {
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Each stack entry is a one-entry map of node value to row, so only the first
                    // entry is read.
                    if (WfUtils.isEmpty(nodeValue)) {
                        nodeValue = entry.getKey();
                        selectData = (Map<String, Object>) entry.getValue();
                    }
                }
            }
        }
        List<Map<String, Object>> dataItems =
                SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"), List.class);
        int index = 0;
        for (Map<String, Object> data : dataItems) {
            if (data.get("nextNodeValue") != null && data.get("nextNodeValue").equals(nodeValue)) {
                index = dataItems.indexOf(data);
                break;
            }
        }
        dataItems.remove(index);
        dataItems.add(index, selectData);
        Boolean isShowRecall = true;
        // Once the last snapshot is popped, both the cache entry and the recall option are
        // cleared.
        if (originalDatas.isEmpty()) {
            isShowRecall = false;
            this.getPageCache().remove("originalDatas");
        } else {
            this.getPageCache().put("originalDatas", SerializationUtils.toJsonString(originalDatas));
        }
        this.getPageCache().put("isShowRecall", isShowRecall.toString());
        return dataItems;
    }

    /**
     * 设置云之家协作节点进度展示页面
     */
    public void showYunzhijiaPage(Boolean isShowYunzhijiaPage, Map<String, Object> param, String flexpanelap_cameprogresspanel,
                                   String flexpanelap_subscribepanel, String progresslabel) {
        if(isShowYunzhijiaPage){
            Boolean isYunzhijiaTask = null;
            Boolean isBackToBackVote = null;
            String parentTaskIdString = null;
            Long parentTaskId = null;
            // With an empty param, every value comes from the page cache. Otherwise param must
            // hold both "isYunzhijiaTask" and "isBackToBackVote", or toString fails.
            if(param.isEmpty()) {
                parentTaskIdString = this.getPageCache().get("parenttaskid");
                isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
                isBackToBackVote = Boolean.parseBoolean(this.getPageCache().get("isBackToBackVote"));
            } else{
                parentTaskIdString = (String) param.get("parenttaskid");
                isYunzhijiaTask = Boolean.parseBoolean(param.get("isYunzhijiaTask").toString());
                isBackToBackVote = Boolean.parseBoolean(param.get("isBackToBackVote").toString());
            }
            if(isYunzhijiaTask){
                this.getView().setVisible(Boolean.TRUE, new String[] { flexpanelap_cameprogresspanel });
                // The subscribe panel is hidden for a back-to-back vote.
                this.getView().setVisible(!isBackToBackVote, new String[] { flexpanelap_subscribepanel });
                Label label = this.getControl(progresslabel);
                parentTaskId = Long.parseLong(parentTaskIdString);
                Map<String, Integer> ParticipantAndApproverCount = this.getTaskService()
                        .getSignParticipantAndApproverCount(parentTaskId);
                // The counts are fetched before this check, so a missing label still costs one
                // service call.
                if(label == null){
                    return;
                }
                int approvaledUserCount = ParticipantAndApproverCount.get("approver");
                // With zero approvers, the first-approver text is shown. Otherwise the text reads
                // approvers/participants, e.g. 2 of 5 gives "2/5".
                if (approvaledUserCount == 0) {
                    label.setText(ResManager.loadKDString("您是第一个审批的人", "ApprovalPluginNew_23",
                            "bos-wf-formplugin",new Object[0]));
                } else {
                    int yzjParticipantCount = ParticipantAndApproverCount.get("participant");
                    String text =
                            String.format(ResManager.loadKDString("%1$s/%2$s人已处理", "ApprovalPluginNew_59",
                                    "bos-wf-formplugin",new Object[0]),
                                    approvaledUserCount, yzjParticipantCount);
                    label.setText(text);
                }
            } else{
                this.getView().setVisible(Boolean.FALSE,
                        new String[] { flexpanelap_cameprogresspanel, flexpanelap_subscribepanel });
            }
        }else{
            this.getView().setVisible(Boolean.FALSE,
                    new String[] {flexpanelap_cameprogresspanel, flexpanelap_subscribepanel });
        }
    }

    /**
     * 获取真实值：截掉最后一个"、"及其后的内容，不含"、"时返回null
     */
    protected Object getRealValue(String value) {
        String realValue = null;
        int index = 0;
        if (value.contains("、")) {
            index = value.lastIndexOf(12289);
            // For example, "1001,1002、_and_UT2" gives "1001,1002". A value without '、' gives null.
            realValue = value.substring(0, index);
        }
        return realValue;
    }
    /**
     * 把表格的内容清空掉
     */
    protected void showClearEntryEntity(IDataModel model, String entryName) {
        ApprovalPluginUtil.clearEntryEntity(this.getView(), entryName);
    }
    /**
     * 设置下一节点的标题
     */
    protected void setNextNodeTitle(String auditType,String controlName,Boolean isYunzhijiaTask) {
        // The label must exist. An audit type not listed below leaves the title null, and the
        // label text is set to null.
        Label labelap_nextnode = this.getControl(controlName);
        String title = null;
        if ("approve".equals(auditType)) {
            title = ResManager.loadKDString("下一步节点", "ApprovalPluginNew_5", "bos-wf-formplugin",new Object[0]);
        }
        else if ("reject".equals(auditType)) {
            // isYunzhijiaTask must be non-null for a reject, since it is unboxed here.
            if(isYunzhijiaTask){
                title = ResManager.loadKDString("最终结果不同意驳回至",  "ApprovalPluginNew_7", "bos-wf-formplugin",new Object[0]);
            } else{
                title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin",new Object[0]);
            }
        }
        else if ("forceReject".equals(auditType)) {
            title = ResManager.loadKDString("驳回至", "ApprovalPluginNew_6", "bos-wf-formplugin",new Object[0]);
        }
        else if ("auditType_transfer".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_8", "bos-wf-formplugin",new Object[0]), WfConfigurationUtil.getTransferName());
        }
        else if ("audittype_circulation".equals(auditType)) {
            title =
                    String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_9", "bos-wf-formplugin",new Object[0]), WfConfigurationUtil.getCirculationName());
        }
        else if ("audittype_reminder".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_10", "bos-wf-formplugin",new Object[0]), WfConfigurationUtil.getUrgeName());
        }
        else if ("audittype_coordinate".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s内容", "ApprovalPluginNew_11", "bos-wf-formplugin",new Object[0]), WfConfigurationUtil.getCoordinateName());
        }
        else if ("audittype_coordinaterp".equals(auditType)) {
            title = String.format(ResManager.loadKDString("%s意见", "ApprovalPluginNew_12", "bos-wf-formplugin",new Object[0]), WfConfigurationUtil.getCoordinateName());
        }
        labelap_nextnode.setText(title);
    }

}
