/*
 * Drives the tiled approval page for workflow tasks: it builds the decision radio group, and when
 * the chosen decision changes it shows the next-node panel, the reject-target panel or neither.
 * The current decision is kept both in curDecisionOption and as JSON under the page-cache key
 * "currDecisionOption", and the next-node link handlers read it back from the cache before calling
 * initNextNode. A show-status flag, kept in the page cache through WFApprovalPageUDTiFullBUS,
 * decides whether approve shows the full next-node list or only the links that reveal it.
 * Submission runs through click: ordinary tasks are checked in submitData and passed to
 * handleTask, while coordination tasks reply with an opinion and attachments and then close the
 * page.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalPageUDTiFullBUS;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.NextNodeVo;

public class WorkflowTilePageUDPlugin extends AbstractApprovalPageUDPlugin {
    /**
     * Decision currently selected in the radio group. It is set by initApprovalDecision,
     * modifyDecision and the next-node link handlers, and read by initNextNode, which does nothing
     * while it is null.
     */
    private DecisionOption curDecisionOption;
    protected static final String RADIOGROUPFIELD = "designradiogroupfield";
    protected static final String DECISIONFLEXPANELAP = "decisionflexpanelap";
    protected static final String NEXTNODEFLEXPANELAP = "nextnodeflexpanelap";
    protected static final String BACKTOFLEXPANELAP = "backtoflexpanelap";
    protected static final String BACKTOCOMBOFIELD = "backtocombofield";
    protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";
    protected static final String REJECTNODECOMBOFIELD = "backtocombofield";
    protected static final String SUBMIT_BUTTON = "submit_button";
    protected static final String BTNSUBMIT_TASKCOORDINATE = "btnsubmit_taskcoordinate";
    protected static final String ATTACHMENTPANELAP = "attachmentpanelap";
    protected static final String ATTACHMENTPANEL = "attachmentpanel";
    protected static final String PARTICIPANTVARIABLE = "participantvariable";

    public void initialize() {
        // Registers click listeners for the ordinary submit button, the coordination submit button
        // and the two links that reveal next-node choices; click dispatches on these same keys.
        super.addClickListeners(new String[]{SUBMIT_BUTTON, BTNSUBMIT_TASKCOORDINATE,"show_next_node_user","appointnextparticipant"});
    }

    @Override
    public void coordinateTaskShowAndHideen() {
        super.coordinateTaskShowAndHideen();
        // For a coordination task, the parent's handling runs first and then the decision,
        // next-node and reject-target panels and the ordinary submit button are hidden, which
        // leaves only the coordination submit path.
        getView().setVisible(Boolean.FALSE, new String[]{DECISIONFLEXPANELAP, NEXTNODEFLEXPANELAP, BACKTOFLEXPANELAP, SUBMIT_BUTTON});
    }

    @Override
    protected void auditTaskShowAndHideen() {
        super.auditTaskShowAndHideen();
        // Boolean.parseBoolean returns false for a missing cache entry, so the subscribe controls
        // appear only when isYunzhijiaTask is cached as "true" and isBackToBackVote is not.
        Boolean isBackToBackVote = Boolean.parseBoolean(getPageCache().get("isBackToBackVote"));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
        if(!isBackToBackVote&&isYunzhijiaTask) {
            getView().setVisible(Boolean.TRUE, new String[]{"subscribepanel","subscribe"});
        }
    }

    @Override
    protected void initCoordinateData() {
        super.initCoordinateData();
        Map<String, Object> prop = new HashMap<>(1);
        // Relabels the approval panel, the message label and the attachment label with
        // coordination wording.
        prop.put("text", WfUtils.getPromptWordLocaleString("协办处理", "WorkflowTilePageUDPlugin_4", "bos-wf-formplugin"));
        getView().updateControlMetadata("flexpanel_tileapproval", prop);
        Label msgLabel = (Label)getView().getControl("msglabelap");
        msgLabel.setText(ResManager.loadKDString("协办意见","WorkflowTilePageUDPlugin_2", "bos-wf-formplugin", new Object[0]));
        Label attachmentLabel = (Label)getView().getControl("attachmentlabelap");
        attachmentLabel.setText(ResManager.loadKDString("协办附件","WorkflowTilePageUDPlugin_3", "bos-wf-formplugin", new Object[0]));
        //初始化协办附件
        Object[] attIds = CoordinateRecordUtil.getCoordinateAttachments(getPageCache().get("taskId"), RequestContext.get().getUserId());
        getModel().setValue(ATTACHMENTPANELAP, attIds);
    }

    @Override
    protected void initApproveProcessAttachment() {
        super.initApproveProcessAttachment();
        initProcessAttachment(ATTACHMENTPANEL);
    }

    /**
     * Shows the reject-target panel in place of the next-node panel and fills the target combo
     * from the decision's reject options.
     */
    protected void initBackToPanle(DecisionOption decisionOption) {
        getView().setVisible(Boolean.TRUE, new String[]{BACKTOFLEXPANELAP, "backtonode"});
        getView().setVisible(Boolean.FALSE, new String[]{NEXTNODEFLEXPANELAP});
        showRejectBackToNode(decisionOption.getAuditType());
        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        // For the rejectToPreAuditNode scene, the configured options are replaced by the preceding
        // audit nodes derived from the next user-task nodes of this task.
        if ("rejectToPreAuditNode".equals(decisionOption.getDecisionScene())) {
            List<Map<String, Object>> nextNodeList = getNextUserTaskNode(decisionOption.getAuditType(), decisionOption.getNumber(), getFlowElement(), getPageCache().get("businesskey"), Long.valueOf(getPageCache().get("taskId")));
            rejectOptions = ApprovalPageUDUtil.getRejectPreNode(nextNodeList);
        }
        Long procId = Long.valueOf(getPageCache().get("processInstanceId"));
        // With dynamic reject, nodes the process instance has not passed through are dropped. This
        // cast assumes the current flow element is an AuditTask.
        if (((AuditTask) getFlowElement()).isDynamicReject()) {
            rejectOptions = ApprovalPageUDUtil.filterUnFlowThrough(rejectOptions, procId);
        }
        List<ComboItem> comboItems = new ArrayList<>();
        // When no options remain, a single placeholder item with value "reason" is added instead.
        // The list is therefore never empty, so the preselection below always has an item.
        if (rejectOptions != null && !rejectOptions.isEmpty()) {
            for (SelectNodesModel rejectOption : rejectOptions) {
                String name = rejectOption.getName();
                String id = rejectOption.getItemId();
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(id);
                comboItems.add(comboItem);
            }
        }else {
            String nextNodeText = ResManager.loadKDString("待定（无下一步节点）", "AbstractApprovalPageUDPlugin_4", "bos-wf-formplugin", new Object[0]);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(nextNodeText));
            comboItem.setValue("reason");
            comboItems.add(comboItem);
        }
        ComboEdit backToComboField = (ComboEdit) getControl(BACKTOCOMBOFIELD);
        backToComboField.setComboItems(comboItems);
        // Preselects the first item, which gives backtocombofield the value that submitData and
        // setRejectVariables later read.
        getView().getModel().setValue(BACKTOCOMBOFIELD, comboItems.get(0).getValue());
    }


    /**
     * 初始化下一步节点触发
     */
    protected void initNextNode() {
        // Nothing is shown until a decision has been chosen.
        if (curDecisionOption == null) {
            return;
        }
        String addSign = getPageCache().get("addsign");
        flowElement = getFlowElement();
        String auditType = curDecisionOption.getAuditType();
        // A line reject is a reject on an AuditTask without dynamic reject, and it is handled like
        // approve below, with the next-node panel. Example: auditType "reject" with
        // isDynamicReject false gives true and takes the approve branch; with isDynamicReject true
        // it gives false and goes to initBackToPanle.
        boolean isLineReject = flowElement instanceof AuditTask && !((AuditTask)flowElement).isDynamicReject() && "reject".equals(auditType);
        // While the show-status flag is false, approve shows only the next-node panel and the two
        // links. The node list is filled only after a link click sets the flag.
        if(!WFApprovalPageUDTiFullBUS.getShowStatus(getPageCache()) && auditType.equals("approve")){
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1", BACKTOFLEXPANELAP});
            getView().setVisible(Boolean.TRUE, new String[]{NEXTNODEFLEXPANELAP,"appointnextparticipant","show_next_node_user"});
            return;
        }
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        getView().setVisible(Boolean.FALSE, new String[]{"show_next_node_user"});
        if ("approve".equals(auditType) || isLineReject) {
            getView().setVisible(Boolean.TRUE, new String[]{NEXTNODEFLEXPANELAP});
            getView().setVisible(Boolean.FALSE, new String[]{BACKTOFLEXPANELAP});
            // If the page cache holds an add-sign entry, its text is shown as the next node and no
            // node list is built.
            if (addSign != null) {
                getModel().setValue("label_nextnode", addSign);
                return;
            }
            String auditNumber = curDecisionOption.getNumber();
            // The decision is cached as JSON under "decisionOption", in addition to
            // "currDecisionOption".
            getPageCache().put("decisionOption", SerializationUtils.toJsonString(curDecisionOption));
            // Next-node lists are looked up in the page cache under the decision number; on a miss
            // they are computed by getNextNodeInfo.
            String nextNodeIdAndTextListStr = getPageCache().get(auditNumber);
            List<Map<String, String>> nextNodeIdAndTextList = null;
            if (WfUtils.isEmpty(nextNodeIdAndTextListStr)) {
                nextNodeIdAndTextList = getNextNodeInfo(auditType, auditNumber);
            } else {
                nextNodeIdAndTextList = SerializationUtils.fromJsonStringToList(nextNodeIdAndTextListStr, Map.class);
            }
            // The back-to panels stay visible here only for a line reject whose AuditTask allows
            // reject and go back; for approve they are hidden.
            getView().setVisible(isLineReject && ((AuditTask)getFlowElement()).isAllowRejectAndGoBack(), new String[]{FLEXPANEL_BACKTONODE, BACKTOFLEXPANELAP});
            ApprovalPageUDUtil.setEntryEntityForNextnode(nextNodeIdAndTextList, this.getModel());
            // Each map's "nextNodId" and "nextNodeText" entries become a NextNodeVo, and the
            // resulting list is stored in the page cache through WFApprovalPageUDTiFullBUS.
            List<NextNodeVo> nextNodeVos = nextNodeIdAndTextList.stream().map(new Function<Map<String, String>, NextNodeVo>() {
                @Override
                public NextNodeVo apply(Map<String, String> item) {
                    NextNodeVo nextNodeVo = new NextNodeVo();
                    nextNodeVo.setNextNodeId(item.get("nextNodId"));
                    nextNodeVo.setNextNodeText(item.get("nextNodeText"));
                    return nextNodeVo;
                }
            }).collect(Collectors.toList());
            WFApprovalPageUDTiFullBUS.setNextNodeVos(getPageCache(),nextNodeVos);
        } else if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            initBackToPanle(curDecisionOption);
        } else if ("terminate".equals(auditType)) {
            getView().setVisible(Boolean.FALSE, new String[]{BACKTOFLEXPANELAP, NEXTNODEFLEXPANELAP});
        }
    }

    @Override
    protected void initApprovalDecision() {
        super.initApprovalDecision();
        List<DecisionOption> decisionOptions = getDecisionOptionList();
        // Builds the radio group from the decision options and replaces the decision panel's
        // metadata with it.
        FlexPanelAp headPanelAp = creatDecisionRadios(decisionOptions, DECISIONFLEXPANELAP, RADIOGROUPFIELD);
        getView().updateControlMetadata(DECISIONFLEXPANELAP, headPanelAp.createControl());
        // The first option whose defaultDecision property is true becomes the current decision and
        // is cached. If no option is marked, curDecisionOption keeps its previous value.
        for (DecisionOption decisionOptionOne : getDecisionOptionList()) {
            if ((Boolean) decisionOptionOne.getPropertyValue("defaultDecision")) {
                this.curDecisionOption = decisionOptionOne;
                getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(this.curDecisionOption));
                break;
            }
        }
        // Selects the current decision's number in the radio group.
        getView().getModel().setValue("designradiogroupfield", curDecisionOption.getNumber());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is used.
        Object newValue = changeData[0].getNewValue();
        // Decision changes are handled only when canDoOperation allows wf_participant.
        if ("designradiogroupfield".equals(propName) && canDoOperation("wf_participant", true)) {
            modifyDecision(newValue);
        }
    }

    /**
     * Finds the option whose number equals the new value's string form. On no match the current
     * decision stays unchanged, but initNextNode still runs and redraws the panels for it.
     */
    protected void modifyDecision(Object newValue) {
        List<DecisionOption> decisionOptionList = getDecisionOptionList();
        for (DecisionOption decisionOptionOne : decisionOptionList) {
            if (String.valueOf(newValue).equals(decisionOptionOne.getNumber())) {
                curDecisionOption = decisionOptionOne;
                getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(curDecisionOption));
                break;
            }
        }
        initNextNode();
    }

    @Override
    public void click(EventObject evt) {
        // Every click is ignored unless canDoOperation allows wf_participant.
        if (!canDoOperation("wf_participant", true)) {
            return;
        }
        String key = ((Control)evt.getSource()).getKey();
        // The ordinary submit acts only when the user is a task participant; otherwise the click
        // does nothing.
        if (SUBMIT_BUTTON.equals(key) && isTaskParticipant()) {
            submitData();
        } else if (BTNSUBMIT_TASKCOORDINATE.equals(key)) {
            // Coordination submit checks, in this order, the required fields, manual suspension, a
            // non-empty opinion, and whether a coordination record still exists for the task. Each
            // failure shows a notification and stops.
            boolean requiredValidatorSuccess = isRequiredValidatorSuccess();
            if (!requiredValidatorSuccess) {
                return;
            }
            try {
                if(isManualSuspend()) {
                    getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "AbstractApprovalPageUDPlugin_14", "bos-wf-formplugin", new Object[]{}));
                    return;
                }
                ILocaleString taskCoordinateOpinion = (ILocaleString)getModel().getValue("msg_approval");
                if (WfUtils.isEmpty(taskCoordinateOpinion)) {
                    getView().showErrorNotification(ResManager.loadKDString("请填写审批意见。", "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin", new Object[]{}));
                    return;
                }
                String taskId = getPageCache().get("taskId");
                boolean exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.parseLong(taskId));
                if (exists) {
                    // The bill is saved with an empty variable map before the reply is recorded,
                    // and only then is the page closed.
                    saveBillInfo(new HashMap<>(), getFlowElement());
                    taskCoordinateReply(Long.valueOf(getPageCache().get("taskId")), taskCoordinateOpinion, ATTACHMENTPANELAP);
                    showClosePage(null);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPagePluginNew_18", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            } catch (Exception e) {
                logger.warn(WfUtils.getExceptionStacktrace(e));
                getView().showTipNotification(ApprovalPageUDConstant.coordinateFailedStr(e.getMessage()));
            }
        } else if ("show_next_node_user".equals(key)) {//选择下一步节点和人员
            // The decision is restored from the page cache and the show-status flag is set before
            // initNextNode runs, so it builds the full next-node list.
            String decisionStr = getPageCache().get("currDecisionOption");
            this.curDecisionOption = (DecisionOption)SerializationUtils.fromJsonString(decisionStr, DecisionOption.class);
            WFApprovalPageUDTiFullBUS.setShowStatus(getPageCache(),true );
            initNextNode();
        } else if ("appointnextparticipant".equals(key)) {//点击指定时可选择下一步节点和人员
            // Only the first click while the flag is false has an effect; later clicks find the
            // flag already set and do nothing.
            if (!WFApprovalPageUDTiFullBUS.getShowStatus(getPageCache())) {
                WFApprovalPageUDTiFullBUS.setShowStatus(getPageCache(),true );
                String decisionStr = getPageCache().get("currDecisionOption");
                this.curDecisionOption = (DecisionOption) SerializationUtils.fromJsonString(decisionStr, DecisionOption.class);
                WFApprovalPageUDTiFullBUS.setShowStatus(getPageCache(),true );
                initNextNode();
            }
        }
    }

    protected void submitData() {
        // The decision is looked up from the radio group's current number; a null result means no
        // decision is selected.
        String auditNumber = (String)getModel().getValue("designradiogroupfield");
        DecisionOption decisionOption = getClickDecisionOption(auditNumber);
        if(decisionOption == null){
            getView().showTipNotification(ResManager.loadKDString("请检查是否选中决策项。", "WorkflowTilePageUDPlugin_1", "bos-wf-formplugin", new Object[]{}));
            return;
        }
        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
        String backToComboValue = (String)getModel().getValue("backtocombofield");
        IPageCache pageCache = getPageCache();
        DynamicObjectCollection attachmentData = (DynamicObjectCollection)getModel().getValue(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentInfoList = getAttachmentInfoList(attachmentData);
        // The attachment info list is cached before the upload check, so it is written even when
        // submission stops there.
        pageCache.put("attachmentInfoList", SerializationUtils.toJsonString(attachmentInfoList));

        IPageCache cache = (IPageCache)this.getView().getService(IPageCache.class);
        String pageId = this.getView().getPageId();
        // Uploads still in progress are recorded in the view's page cache under keys built from
        // the page id. If either entry is non-empty, submission stops before temporary attachments
        // are saved.
        String uploadingAttJson = cache.get("UploadingAtt" + pageId);
        String uploadingImgJson = cache.get("UploadingImg:" + pageId);
        boolean isNotSave = WfUtils.isNotEmpty(uploadingAttJson) || WfUtils.isNotEmpty(uploadingImgJson);
        if (isNotSave) {
            getView().showErrorNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "WorkflowAttachmePlugin_1", "bos-wf-formplugin", new Object[]{}));
            return;
        }
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String taskDefinitionKey = pageCache.get("taskDefinitionKey");
        // The flow element is reloaded from the cached definition, instance and task key, and the
        // cast below assumes it is an AuditTask.
        FlowElement flowElement = this.getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        boolean isDynamicReject = ((AuditTask)flowElement).isDynamicReject();
        // Because && binds tighter than ||, any decision other than reject or forceReject is
        // submitted. A reject needs either the rejectToPreAuditNode scene or reject options, plus
        // either a chosen target or no dynamic reject. Example: a forceReject with dynamic reject,
        // options present and an empty combo fails the last part and shows the error.
        if (!"reject".equals(decisionOption.getAuditType()) && !"forceReject".equals(decisionOption.getAuditType()) || ("rejectToPreAuditNode".equals(decisionOption.getDecisionScene()) || rejectOptions != null && !rejectOptions.isEmpty()) && (!WfUtils.isEmpty(backToComboValue) || !isDynamicReject)) {
            handleTask(decisionOption,"tile");
        } else {
            getView().showErrorNotification(ResManager.loadResFormat("请选择“驳回节点”，若无可选节点，请联系流程管理员修改流程。", "WorkFlowTilePageUDPlugin_5", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * The value cached under "dynParticipants" and the target node are put into the map before the
     * parent method runs, so the parent sees them.
     */
    protected void setRejectVariables(Map<String, Object> variablesMap) {
        variablesMap.put("dynParticipant", getPageCache().get("dynParticipants"));
        String backToComboValue = (String)getModel().getValue("backtocombofield");
        // With no target chosen, the first next node computed from the map's auditType and
        // auditNumber is used. If there is none, nextNodeId is put as null.
        if (WfUtils.isEmpty(backToComboValue)) {
            List<Map<String, String>> nextNodeInfo = getNextNodeInfo((String)variablesMap.get("auditType"), (String)variablesMap.get("auditNumber"));
            if (nextNodeInfo != null && !nextNodeInfo.isEmpty()) {
                backToComboValue = (String)((Map)nextNodeInfo.get(0)).get("nextNodId");
            }
        }
        variablesMap.put("nextNodeId", backToComboValue);
        super.setRejectVariables(variablesMap);
    }

    /**
     * The returned map is built only from the msg_approval field: the opinion text and whether the
     * page requires an opinion.
     */
    protected Map<String, Object> getAuditMessage() {
        super.getAuditMessage();
        Map<String, Object> resultMap = new HashMap<>(2);
        ILocaleString multilineMessage = (ILocaleString)getModel().getValue("msg_approval");
        resultMap.put("auditMessage", multilineMessage);
        resultMap.put("mustInputForApprovalMsg", AbstractApprovalPageUDPlugin.isMustInputForApprovalMsg(this.getView(), "msg_approval"));
        return resultMap;
    }

}
