/*
 * Drives the floating-window form of the task-center approval page. It builds the decision
 * toolbars, switches the opinion input between a single-line box and a multi-line or rich-text
 * box, and shows hints about the next node. It also submits approvals, rejections, terminations
 * and coordination replies. The page cache is the shared state: initApprovalDecision stores the
 * consent options that initNextNode and the all-next-nodes form read, approveDispose stores the
 * chosen option that the person-chooser callback resumes with, and the attachment paths store IDs
 * and infos that the attachment form and submitCoordinateReply read. Clicks and toolbar items are
 * routed by control key, and modal forms report back through closedCallBack by action id.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalPageUDFloFullBUS;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 任务中心审批界面用户自定义层的【悬浮窗页面】的插件类。
 */
public class WorkflowFloatPageUDPlugin extends AbstractApprovalPageUDPlugin implements InputFocusListener{
	private static final long serialVersionUID = 6045844462414543715L;
	protected static final String CONSENTDECISIONS = "consentdecisions";
	protected static final String REJECTDECISIONS = "rejectdecisions";
	protected static final String TERMINADECISIONS = "terminadecisions";
	protected static final String APPROVALDECISIONTOOLBAR = "approvaldecisiontoolbar";
	protected static final String ATTACHMENT = "attachment";
	// 附件件数
	protected static final String ATTACHMENTNUM = "attachmentnum";
	protected static final String MSG_APPROVAL = "msg_approval";
	protected static final String CALLBACK_ISCONTAINUNDOCOORDINATE = "callBack_isContainUndoCoordinate";
	protected static final String VIEWALLNEXTNODES = "viewallnextnodes";
	protected static final String MULTILLINEDECISIONTOOLBAR = "multillinedecisiontoolbar";
	protected static final String SINGLEMULTIVECTORAP = "singlemultivectorap";
	protected static final String MULTIVECTORAP = "multivectorap";
	protected static final String RICHMULTIVECTORAP = "richmultivectorap";
    protected static final String MULTIFLEXPANELAP = "multiflexpanelap";
    protected static final String SINGLEFLEXPANELAP = "singleflexpanelap";
    protected static final String RICHTEXTFLEXPANELAP = "richtextflexpanelap";
	protected static final String APPROVALFLEXPANELAP = "approvalflexpanelap";
	protected static final String MULTILINE_MSG_APPROVAL = "multiline_msg_approval";
	protected static final String MULTICOMMONAUDITCOMMENT = "multicommonauditcomment";
	protected static final String RICHCOMMONAUDITCOMMENT = "richcommonauditcomment";
	protected static final String RICHCOMMONAUDITCFLEXPANEL = "richcommonauditcflexpanel";
	protected static final String MULTICOMMONAUDITFLEXPANEL = "multicommonauditflexpanel";
	protected static final String MULTI = "multi";
    protected static final String FLOAT= "float";
	/**
	 * Page-cache key holding a JSON list of {attachmentId, attachmentName} maps;
	 * submitCoordinateReply forwards it as procAttachInfos.
	 */
	protected  static  final  String ATTACHMENTINFOS = "attachmentInfos";
    /**
     * Page-cache key holding a JSON array of attachment IDs; its string value is the same as the
     * literal "attachmentIds" used in attachmentCallBack and showAttachmentPage, so all of them
     * share one entry.
     */
    protected  static  final  String ATTACHMENTIDS = "attachmentIds";
    protected static final String SINGLEMULTIVEFLEXPANEL = "singlemultiveflexpanel";
    protected static final String RICHMULTIVECTFLEXPANEL = "richmultivectflexpanel";
    protected static final String MULTIVECTFLEXPANEL = "multivectflexpanel";
    protected static final String ATTACHMENTNAME = "attachmentName";
    protected static final String ATTACHMENTID = "attachmentId";
    
	 /**
	  * Key in the chooser's returned map whose value is the per-node list of selected user IDs.
	  */
	 private static final String SELECTEDUSER = "selecteduser";
    /**
     * Label the user clicks to load the next-node text on demand; initNextNode hides it once the
     * text is shown.
     */
    private static final String CLICK_SHOW_NEXT_NODE_LABLE = "show_next_node_lable";
	@Override
	public void initialize() {
		super.initialize();
		// Both decision toolbars get item listeners because initApprovalDecision fills both of
		// them with the same buttons.
		addItemClickListeners(APPROVALDECISIONTOOLBAR, MULTILLINEDECISIONTOOLBAR);
		// 监听点击事件
		addClickListeners(ATTACHMENT,ATTACHMENTNUM, VIEWALLNEXTNODES,SINGLEMULTIVECTORAP,MULTIVECTORAP,RICHMULTIVECTORAP,
                "btnsubmit_taskcoordinate", "mbtnsubmit_taskcoordinate",RICHCOMMONAUDITCFLEXPANEL,MULTICOMMONAUDITFLEXPANEL,
                SINGLEMULTIVEFLEXPANEL,RICHMULTIVECTFLEXPANEL,MULTIVECTFLEXPANEL,CLICK_SHOW_NEXT_NODE_LABLE);
		 // 审批意见文本框监听聚焦事件
        TextEdit msagApprovalAp = (TextEdit) getControl(MSG_APPROVAL);
        // Only focus on this single-line box matters: inputFocus reacts to this key alone and
        // expands to the larger editor.
        msagApprovalAp.addInputFocusListener(this);

        // The rich-text editor gets the focus listener only when it exists and is visible;
        // otherwise the multi-line text box gets it. The cast on the chosen control assumes that
        // control is present.
        if (null == getControl("rich_msg_approval") || getControl("rich_msg_approval").isInvisible()) {
            TextEdit muliLangMsagApprovalAp = (TextEdit) getControl(MULTILINE_MSG_APPROVAL);
            muliLangMsagApprovalAp.addInputFocusListener(this);
        } else {
            RichTextEditor richText = (RichTextEditor) getControl("rich_msg_approval");
            richText.addInputFocusListener(this);
        }
	}

    @Override
    protected void initCommonPanelShow() {
        super.initCommonPanelShow();
        // Starts in single-line mode; a null previous state means that, in multi-line mode, the
        // single-line text is copied into the multi-line box, and in rich-text mode the
        // single-line box is cleared.
        this.switchSingleOrMultiLine(Boolean.TRUE,null);
    }

	@Override
	protected void auditTaskShowAndHideen() {
		super.auditTaskShowAndHideen();
		// 下一节点 显示
		this.getView().setVisible(Boolean.TRUE, "nextnodeflexpanelap");

		// Boolean.parseBoolean turns a missing cache entry into false, so both flags default to
		// false.
		Boolean isBackToBackVote = Boolean.parseBoolean(getPageCache().get("isBackToBackVote"));
		Boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));

		// The subscribe control is shown only for a task flagged as a Yunzhijia task that is not a
		// back-to-back vote; in every other case it keeps whatever visibility the parent set.
		if(!isBackToBackVote) {
            if (isYunzhijiaTask) {
                this.getView().setVisible(Boolean.TRUE, "subscribe");
            }
        }
	}

	@Override
	public void coordinateTaskShowAndHideen(){
		super.coordinateTaskShowAndHideen();
		// 下一节点 不显示
		this.getView().setVisible(Boolean.FALSE,APPROVALDECISIONTOOLBAR,MULTILLINEDECISIONTOOLBAR,VIEWALLNEXTNODES,
                MULTICOMMONAUDITCOMMENT,RICHCOMMONAUDITCOMMENT,"richlabel","multi-linelabel");
        this.getView().setVisible(Boolean.TRUE,ATTACHMENT,"richcoordinatelabel","multi-linecoordinatlabel","cooflexpanelap");
	}

	/**
	 * 根据当前同意的决策选项， 查询下一审批节点信息。
	 */
	@Override
	protected void initNextNode() {
		IPageCache pageCache = this.getPageCache();
		// Written by initApprovalDecision, so that method must run first; a missing or unparsable
		// entry is treated like an empty list and hides the link.
		String consentDecisionString = pageCache.get("currConsentDecisionList");
		List<DecisionOption> consentDecisionList = SerializationUtils
				.fromJsonStringToList(consentDecisionString, DecisionOption.class);
		if (null != consentDecisionList && !consentDecisionList.isEmpty()) {
			// 同意操作的决策选项大于一个时，显示【查看全部下一节点】超链接按钮
			if (consentDecisionList.size() > 1) {
				this.getView().setVisible(Boolean.TRUE, VIEWALLNEXTNODES);
			} else {
				this.getView().setVisible(Boolean.FALSE, VIEWALLNEXTNODES);
			}
			// The next-node text is computed only after the show status is set, either by clicking
			// the label or by the person-chooser callback; until then the label is shown instead,
			// which avoids the lookup.
			if (WFApprovalPageUDFloFullBUS.getShowStatus(pageCache)) {
				// Only the first consent option drives the inline text. With options A and B, A's
				// next nodes fill the field and the view-all link is shown for the rest.
				List<Map<String, String>> nextNodeIdAndTextList = this.getNextNodeInfo(consentDecisionList.get(0).getAuditType(), consentDecisionList.get(0).getNumber());
				StringBuilder nextNodeTextSb = new StringBuilder();
				for (Map<String, String> nextNodeIdAndText : nextNodeIdAndTextList) {
					// Node texts are joined with no separator; two nodes "X" and "Y" give "XY".
					nextNodeTextSb.append(nextNodeIdAndText.get("nextNodeText"));
				}
				this.getModel().setValue("nextnode", nextNodeTextSb.toString());
				this.getView().setVisible(Boolean.FALSE, CLICK_SHOW_NEXT_NODE_LABLE);
			} else {
				this.getView().setVisible(Boolean.TRUE, CLICK_SHOW_NEXT_NODE_LABLE);
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, VIEWALLNEXTNODES);
		}
	}

	@Override
	protected void initApproveProcessAttachment() {
		super.initApproveProcessAttachment();
        // The same process attachments are loaded into both the attachment panel and the
        // attachment button.
        initProcessAttachment("attachmentflexpanel");
		initProcessAttachment(ATTACHMENT);
	}


	/**
	 * 初始化审批决策的工具栏。
	 */
	@Override
	protected void initApprovalDecision() {
		super.initApprovalDecision();
		// 得到当前任务所有的决策选项列表
		List<DecisionOption> decisionOptions = this.getDecisionOptionList();
		// 拆分出同意、驳回、终止、强制驳回等不同的决策选项列表
		List<DecisionOption> consentDecisions = new ArrayList<>(decisionOptions.size());
		List<DecisionOption> rejectDecisions = new ArrayList<>(decisionOptions.size());
		List<DecisionOption> terminaDecisions = new ArrayList<>(decisionOptions.size());
		List<DecisionOption> forceRejectDecisions = new ArrayList<>(decisionOptions.size());
		for (DecisionOption decisionOption : decisionOptions) {
			String decisionType = decisionOption.getAuditType();
			if ("approve".equals(decisionType)) {
				consentDecisions.add(decisionOption);
				continue;
			}
			if ("reject".equals(decisionType)) {
				rejectDecisions.add(decisionOption);
				continue;
			}
			if ("terminate".equals(decisionType)) {
				terminaDecisions.add(decisionOption);
				continue;
			}
			if ("forceReject".equals(decisionType)) {
				forceRejectDecisions.add(decisionOption);
				continue;
			}
		}
		// 缓存当前同意的决策选项列表
		getPageCache().put("currConsentDecisionList", SerializationUtils.toJsonString(consentDecisions));
		// One builder collects the keys of all eight toolbar calls, so the cached btnKeys covers
		// the buttons of both toolbars.
		StringBuilder btnKeys = new StringBuilder();
		// 创建按钮工具栏
		this.creatDecisionToolbar(consentDecisions, btnKeys, APPROVALDECISIONTOOLBAR);
		this.creatDecisionToolbar(rejectDecisions, btnKeys, APPROVALDECISIONTOOLBAR);
		this.creatDecisionToolbar(forceRejectDecisions, btnKeys, APPROVALDECISIONTOOLBAR);
		this.creatDecisionToolbar(terminaDecisions, btnKeys, APPROVALDECISIONTOOLBAR);

		this.creatDecisionToolbar(consentDecisions, btnKeys, MULTILLINEDECISIONTOOLBAR);
		this.creatDecisionToolbar(rejectDecisions, btnKeys, MULTILLINEDECISIONTOOLBAR);
		this.creatDecisionToolbar(forceRejectDecisions, btnKeys, MULTILLINEDECISIONTOOLBAR);
		this.creatDecisionToolbar(terminaDecisions, btnKeys, MULTILLINEDECISIONTOOLBAR);
		getPageCache().put("btnKeys", btnKeys.toString());
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Every click, including opening attachments, is blocked unless the current user passes
		// the participant check.
		if (!super.canDoOperation("wf_participant", true)) {
			return;
		}
		switch (key) {
        case ATTACHMENT:
        case ATTACHMENTNUM:
            this.showAttachmentPage();
            break;
        case "btnsubmit_taskcoordinate":
        case "mbtnsubmit_taskcoordinate":
            this.submitCoordinateReply();
            break;
        case VIEWALLNEXTNODES:
            this.showAllNextNodesPage();
            break;
        case SINGLEMULTIVECTORAP:
        case SINGLEMULTIVEFLEXPANEL:
            // Both single-line expanders open the multi-line or rich editor and, for a
            // coordination task, load its attachments.
            switchToMultiLine();
            break;
        case MULTIVECTORAP:
        case RICHMULTIVECTORAP:
        case RICHMULTIVECTFLEXPANEL:
        case MULTIVECTFLEXPANEL:
            // Collapsing back to single line passes "multi" so the multi-line text is copied into
            // the single box, or a hint is shown if the rich editor has content.
            this.switchSingleOrMultiLine(Boolean.TRUE, MULTI);
            break;
        case CLICK_SHOW_NEXT_NODE_LABLE:
            // The status is set before initNextNode runs, so that call takes the branch that fills
            // in the next-node text.
            WFApprovalPageUDFloFullBUS.setShowStatus(this.getPageCache(), true);
            this.initNextNode();
            break;
        default:
            break;
		}
	}
	 @Override
	    public void inputFocus(FireFocusEvent fireFocusEvent) {
	        // An empty key for any other source type never matches, so such events are ignored.
	        String fireFocusEventKey = "";
	        if(fireFocusEvent.getSource() instanceof TextEdit){
	            fireFocusEventKey =((TextEdit) fireFocusEvent.getSource()).getKey();
	        }else if(fireFocusEvent.getSource() instanceof RichTextEditor){
	            fireFocusEventKey =((RichTextEditor) fireFocusEvent.getSource()).getKey();
	        }
	        if (MSG_APPROVAL.equals(fireFocusEventKey)) {
	            switchToMultiLine();
	        }
	    }

	/**
	 * 切换单行为多行
	 */
	protected void switchToMultiLine() {
        //如果是单行文本，就切换成多行文本框
        this.switchSingleOrMultiLine(Boolean.FALSE,"single");
        //任务协办
        Boolean isTaskCoordinate = Boolean.valueOf(getPageCache().get("is_taskcoordinate"));
        if (isTaskCoordinate) {
            // 显示件数控件
            this.getView().setVisible(Boolean.TRUE, ATTACHMENTNUM,"attachmentflexpanel");
            String taskId = getPageCache().get("taskId");
            // Loads the attachments this user already attached to the coordination of the current
            // task.
            DynamicObject[] dynamicObjects = CoordinateRecordUtil.getCoordinateAttachmentDynamicObjects(taskId,
                    RequestContext.get().getUserId());
            if (null != dynamicObjects && dynamicObjects.length > 0) {
                Label attachmentNumControl = (Label) getControl(ATTACHMENTNUM);
                attachmentNumControl.setText(String.valueOf(dynamicObjects.length));
                // Seeds the cache so a reply can be submitted without reopening the attachment
                // form.
                storeAttachmentInfos(dynamicObjects);
            }
        }

	}

	/**
	 * Shows single-line mode when isShowSingleControl is true, and the larger editor otherwise.
	 * switchBeforeState "multi" means the larger editor is being left; any other value, including
	 * null, is treated as leaving the single box.
	 */
	protected void switchSingleOrMultiLine(Boolean isShowSingleControl,String switchBeforeState){
        boolean isShowMultiLineControl = ! isShowSingleControl;
        this.getView().setVisible(isShowSingleControl, SINGLEFLEXPANELAP);
        // The cached isMultiLine flag picks the larger editor: true means the plain multi-line
        // box, and false or missing means the rich-text editor.
        Boolean isMultiLineOrRichText = Boolean.valueOf(getPageCache().get("isMultiLine"));
        if (isMultiLineOrRichText) {
            logger.debug("AbstractApprovalPageUDPlugin :isMultiLineOrRichText is :%s" + isMultiLineOrRichText);
            // 显示多行审批意见和审批意见区域
            this.getView().setVisible(isShowMultiLineControl, MULTIFLEXPANELAP,APPROVALFLEXPANELAP);
            // 在单行与多行文本框之间拷贝内容
            if(MULTI.equals(switchBeforeState)){
                // Copy direction follows the state being left, so text typed in one box carries
                // over to the box being shown.
                String multilineMsg=String.valueOf(this.getModel().getValue(MULTILINE_MSG_APPROVAL));
                this.getModel().setValue(MSG_APPROVAL,multilineMsg);
            }else{
                String singlelineMsg=String.valueOf(this.getModel().getValue(MSG_APPROVAL));
                this.getModel().setValue(MULTILINE_MSG_APPROVAL,singlelineMsg);
            }
        }else {
            logger.debug("AbstractApprovalPageUDPlugin :isMultiLineOrRichText is :%s" + isMultiLineOrRichText);
            // 显示富文本审批意见和审批意见区域
            this.getView().setVisible(isShowMultiLineControl, RICHTEXTFLEXPANELAP,APPROVALFLEXPANELAP);
            // In rich-text mode the rich editor's content is never copied into the single box; the
            // single box gets either a hint or null.
            RichTextEditor richText = (RichTextEditor) this.getControl("rich_msg_approval");
            // 获取富文本完整审批意见
            String text = getText(richText.getText());
            //获取富文本时，判断是否为null
            String richTextStr = null;
            //WfUtils.isEmpty(text) 判空之前对非空字符串replace处理
            if(WfUtils.isNotEmpty(text)){
                // "<br>" tags are removed so an editor holding only line breaks counts as empty.
                // For example, "<br><br>" becomes "" and the single box is cleared.
                richTextStr = text.replace("<br>", "");
            }
            if(MULTI.equals(switchBeforeState) && WfUtils.isNotEmpty(richTextStr)) {
                //从富文本切回单行框时，若富文本有值，单行框显示提示语；否则单行框是空着的。
                this.getModel().setValue(MSG_APPROVAL,
                        ResManager.getLocaleString("富文本中有内容，请点击查看", "WorkflowFloatPageUDPlugin_1", "bos-wf-formplugin"));
            }else{
                this.getModel().setValue(MSG_APPROVAL,null);
            }
            if (isShowMultiLineControl) {
                // Focus is moved into the rich editor only when it is the one being shown.
                richText.setFocus();
            }
        }
    }

    /**
	 * 存储附件和附件ID到页面缓存。
	 */
	protected void storeAttachmentInfos(DynamicObject[] dynamicObjects) {

        // Both cached structures follow the input order, so index i of the ID array and of the
        // info list refer to the same attachment.
        Object[] attIds = new Object[dynamicObjects.length];
        for (int j = 0; j < dynamicObjects.length; j++) {
            attIds[j] = dynamicObjects[j].get("urlid");
        }
        this.getPageCache().put(ATTACHMENTIDS, SerializationUtils.toJsonString(attIds));
        List<Map<String,Object>> attachmentInfos = new ArrayList<>(dynamicObjects.length);
        Map<String,Object> t ;
        for (DynamicObject dynamicObject : dynamicObjects) {
            t = new HashMap<>();
            t.put(ATTACHMENTID, dynamicObject.get("urlid"));
            t.put(ATTACHMENTNAME, dynamicObject.get("name"));
            attachmentInfos.add(t);
        }
        this.getPageCache().put(ATTACHMENTINFOS, SerializationUtils.toJsonString(attachmentInfos));
    }

	protected void submitCoordinateReply() {
		// 表单验证
		boolean requiredValidatorSuccess = this.isRequiredValidatorSuccess();
		if (!requiredValidatorSuccess) {
			return;
		}
		if (this.isManualSuspend()) {
			this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。",
					"AbstractApprovalPageUDPlugin_14", "bos-wf-formplugin", new Object[0]));
			return;
		}
		// 判断审批意见是否为空
		if (this.isApprovalOpinionEmpty()) {
			return;
		}

		String taskId = getPageCache().get("taskId");
		// The record is re-checked because another handler may have processed the task since the
		// page opened; in that case only a tip is shown.
		boolean exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.parseLong(taskId));
		if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPagePluginNew_18",
                    "bos-wf-formplugin", new Object[0]));
			return;
		}
        String attachmentInfos = getPageCache().get(ATTACHMENTINFOS);
        Map<String, Object> attch = new HashMap<>();
        // procAttachInfos is passed only when attachment infos are cached; otherwise the reply
        // goes with an empty map.
        if(WfUtils.isNotEmpty(attachmentInfos)){
            attch.put("procAttachInfos", attachmentInfos);
        }
		Map<String, Object> auditMessage = this.getAuditMessage();
        ILocaleString taskCoordinateOpinion = null;
        String richTextMessage = null;
        // A null message map leaves both opinion values null. isApprovalOpinionEmpty has already
        // returned true and stopped this method in that case, though.
        if (auditMessage != null) {
            taskCoordinateOpinion = (ILocaleString) auditMessage.get("auditMessage");
            richTextMessage = (String) auditMessage.get("richTextMessage");
        }
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        try {
            // The bill is saved before the reply is sent, so a save failure lands in the catch and
            // no reply is made.
            saveBillInfo(new HashMap<>(), getFlowElement());
            wfService.getTaskService().taskCoordinateReply(Long.valueOf(getPageCache().get("taskId")),
                    taskCoordinateOpinion,richTextMessage, attch);
            // The page closes only after the reply call returns; any exception is logged and shown
            // as a tip, and the page stays open.
            this.showClosePage(null);
        } catch (Exception e) {
            this.logger.warn(WfUtils.getExceptionStacktrace(e));
            this.getView().showTipNotification(ApprovalPageUDConstant.coordinateFailedStr(e.getMessage()));
        }
    }

	protected void showAllNextNodesPage() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(
				ResManager.loadKDString("所有可能的下一步节点", "WorkflowFloatPageUDPlugin_2", "bos-wf-formplugin", new Object[0]));
		parameter.setCloseCallBack(new CloseCallBack(this, VIEWALLNEXTNODES));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_approvalpage_allnextno");
		// 当前所有可执行的同意决策选项列表
		String currConsentDecisionListStr = this.getPageCache().get("currConsentDecisionList");
		// Passes the cached consent options so the modal can list the next nodes for every option,
		// not just the first.
		parameter.setCustomParam("currConsentDecisionList", currConsentDecisionListStr);
		// Archive routing is set on the parameter before showForm, so the modal opens with the
		// same archive route as this view.
		ArchiveFormService.create().setArchiveRouteInfo(this.getView(), parameter);
		IPageCache pageCache = this.getPageCache();
		// These task identifiers come from the page cache and are passed on unchanged; a missing
		// entry is passed as null.
		parameter.setCustomParam("processInstanceId", pageCache.get("processInstanceId"));
		parameter.setCustomParam("processDefinitionId", pageCache.get("processDefinitionId"));
		parameter.setCustomParam("taskDefinitionKey", pageCache.get("taskDefinitionKey"));
		parameter.setCustomParam("businesskey", pageCache.get("businesskey"));
		parameter.setCustomParam("taskId", pageCache.get("taskId"));
		this.showForm(parameter);
	}

	protected void showAttachmentPage() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(
				ResManager.loadKDString("附件", "WorkflowFloatPageUDPlugin_3", "bos-wf-formplugin", new Object[0]));
		// Closing the form calls closedCallBack with action id ATTACHMENT, which hands the
		// returned data to attachmentCallBack.
		parameter.setCloseCallBack(new CloseCallBack(this, ATTACHMENT));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_approvalpageud_attachm");
		// 缓存附件ID，传给附件界面进行回写
		String attachmentIds = this.getPageCache().get("attachmentIds");
		// Previously picked IDs go along so the attachment form opens with them, and its result
		// replaces them through attachmentCallBack.
		parameter.setCustomParam("attachmentIds", attachmentIds);
		ArchiveFormService.create().setArchiveRouteInfo(this.getView(), parameter);
		this.showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		String key = e.getActionId();
		// Routes each modal result by action id; an action id not listed here is ignored.
		if (ATTACHMENT.equals(key)) {
			// 暂存附件回调
			this.attachmentCallBack(returnData);
		} else if ("rejectSetting".equals(key)) {
			// 打回参数设置回调
			this.submitRejectSetting(returnData);
		} else if ("returnPersonCallBack".equals(key)) {
			// 选人回调
            if(returnData == null || returnData instanceof ListSelectedRowCollection){
                // A null or plain row-selection result means no participant change, so the
                // next-node text is just refreshed.
                WFApprovalPageUDFloFullBUS.setShowStatus(this.getPageCache(), true);
                this.initNextNode();
            }else{
                this.modifyPersonCallBack(e);
            }
		} else if (returnData != null && "WfSensitiveCallBackFlag".equals(e.getActionId())) {
			// 执行任务前，输入敏感字段回调
			boolean isContinue = ApprovalPluginUtil.setCloseSensitiveFieldPageData(e.getReturnData(), this.getPageCache());
			if (isContinue) {
				// 还原参数，继续执行任务
				IPageCache pageCache = this.getPageCache();
                // The decision option and scene are read back from the cache so handleTask resumes
                // with the same options.
                String decisionOptionStr = pageCache.get("SENSTIVEFIELD_DECISIONOPTION");
                String scene = pageCache.get("SENSTIVEFIELD_SCENE");
				this.handleTask((DecisionOption) SerializationUtils.fromJsonString(decisionOptionStr, DecisionOption.class), scene);
			}
		}
	}

    private void modifyPersonCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        String key = e.getActionId();
        if (returnData != null && "returnPersonCallBack".equals(key)) {
            if(!(returnData instanceof ListSelectedRowCollection)){
                // The result is expected to map "selecteduser" and "defaultuser" to per-node lists
                // of user IDs.
                Map<String, Map<String, List<String>>> returnInfo = (Map<String, Map<String, List<String>>>) e.getReturnData();
                Map<String, List<String>> selectRowInfo = returnInfo.get(SELECTEDUSER);
                Map<String, List<String>> defaultUserInfo = returnInfo.get("defaultuser");
                // The chooser's default per-node handlers are cached as JSON before the comparison
                // below.
                getPageCache().put("defaultUserInfo", SerializationUtils.toJsonString(defaultUserInfo));
                // 取默认下一节点+修改后的节点集合
                Map<String, List<String>> finalUserInfo = new LinkedHashMap<>();
                // A node is kept in finalUserInfo only when its selection differs from its default
                // or has no default. Default [a,b] with selection [b,a] is kept because the order
                // differs. Default [a] with selection [a] is dropped. Default [] with selection []
                // is kept by the last clause.
                for (Map.Entry<String, List<String>> finalNode : selectRowInfo.entrySet()) {
                    String finalNodekey = finalNode.getKey();
                    List<String> tempUserList = finalNode.getValue();
                    if (null == defaultUserInfo || null == defaultUserInfo.get(finalNodekey)) {
                        finalUserInfo.put(finalNodekey, tempUserList);
                        continue;
                    }
                    List<String> defaultUserList = defaultUserInfo.get(finalNodekey);
                    if (null != defaultUserList) {
                        // 判断修改前后的节点处理人是否不同：大小、包含的ID、顺序任一不同，或两者同时为空
                        if (defaultUserList.size() != tempUserList.size() || ! tempUserList.containsAll(defaultUserList) || !defaultUserList.equals(tempUserList)
                                || defaultUserList.isEmpty() && tempUserList.isEmpty()) {
                            finalUserInfo.put(finalNodekey, tempUserList);
                        }
                    }
                }
                String currDecisionOption = getPageCache().get("currDecisionOption");
                // 放到到selectrowinfo里面传到后台
                if (WfUtils.isNotEmpty(currDecisionOption) && !finalUserInfo.isEmpty()) {
                    DecisionOption decisionOption =
                            (DecisionOption) SerializationUtils.fromJsonString(currDecisionOption, DecisionOption.class);
                    Map<String, String> returnParticipantMap = new HashMap<>();
                    returnParticipantMap.put(decisionOption.getNumber(), SerializationUtils.toJsonString(finalUserInfo));
                    getPageCache().put("decisionparticipant", SerializationUtils.toJsonString(returnParticipantMap));
                }
                // task选人
                selectRowInfo.remove("isF7select");
                Map<String, String> resultMap = new HashMap<>(2);
                resultMap.put("selectRowInfo", SerializationUtils.toJsonString(selectRowInfo));
                resultMap.put("isHandelTask", SerializationUtils.toJsonString(true));
                // isHandelTask is cached as "true", which makes getVariables add the selection as
                // participants for an approval.
                getPageCache().put(resultMap);
                String curDecisionOptionStr = getPageCache().get("currDecisionOption");
                DecisionOption decisionOption =
                        (DecisionOption) SerializationUtils.fromJsonString(curDecisionOptionStr, DecisionOption.class);
                // Resumes the approval with the option that approveDispose cached before the
                // chooser opened.
                this.handleTask(decisionOption, "float");
            }
        }
    }

    /**
     * The next handlers chosen in the chooser go on with an approval as dynamic participants.
     */
    @Override
    protected Map<String, Object> getVariables(DecisionOption decisionOption) {
        Map<String, Object> variablesMap = super.getVariables(decisionOption);
        // Participants are added only for an approval after the person chooser has returned;
        // otherwise the parent's variables are returned unchanged.
        if ("approve".equals(decisionOption.getAuditType()) && Boolean.parseBoolean(getPageCache().get("isHandelTask"))) {
            // Copies the chooser's selection under the key that the inherited addModifyPerson
            // uses.
            getPageCache().put(MODIFYPERSON_PARTICIPANTVARIABLE, getPageCache().get("selectRowInfo"));
            addModifyPerson(variablesMap);
        }
        return variablesMap;
    }

    @Override
    protected void setRejectVariables(Map<String, Object> variablesMap) {
        // Both entries are put before the parent runs, so they are already in the map when it
        // does; rejectNode comes from submitRejectSetting and is null if that never ran.
        variablesMap.put("dynParticipant", this.getPageCache().get("dynParticipants"));
        variablesMap.put("nextNodeId", this.getPageCache().get("rejectNode"));
        super.setRejectVariables(variablesMap);
    }

    private void submitRejectSetting(Object returnData) {
		// Any result that is not a map, including null when the form is closed without confirming,
		// leaves the task unhandled.
		if (!(returnData instanceof Map)) {
			return;
		}
		Map<String, String> returnDataMap = (Map<String, String>) returnData;
		String auditNumber = returnDataMap.get("auditNumber");
		this.getPageCache().put("rejectNode", returnDataMap.get("rejectNode"));
        // The flag is cached before handleTask so that it is already set while the task is
        // handled.
        this.getPageCache().put("notShowRejectPage","true");
		DecisionOption decisionOption = getClickDecisionOption(auditNumber);
		this.handleTask(decisionOption, FLOAT);
	}

	protected void attachmentCallBack(Object returnData) {
		// Only a collection result is handled: a non-empty one replaces the cached infos and IDs,
		// an empty one just hides the count, and anything else changes nothing.
		if (returnData instanceof DynamicObjectCollection && !((DynamicObjectCollection) returnData).isEmpty()) {
			DynamicObjectCollection cols = (DynamicObjectCollection) returnData;


		    List<Map<String,Object>> attachmentInfos = this.getAttachmentInfos(cols);
            this.getPageCache().put(ATTACHMENTINFOS, SerializationUtils.toJsonString(attachmentInfos));

			List<Map<String, Object>> attachmentInfoList = this.getAttachmentInfoList(cols);
			this.getView().setVisible(Boolean.TRUE, ATTACHMENTNUM);
            Label attachmentNumControl = (Label) this.getControl(ATTACHMENTNUM);
            // The count shown is the number of returned rows, not the length of the derived info
            // list.
            attachmentNumControl.setText(String.valueOf(cols.size()));
			this.getPageCache().put("attachmentInfoList", SerializationUtils.toJsonString(attachmentInfoList));
			// The ID array is rewritten only when the info list has entries; otherwise the
			// previous cached IDs stay.
			if (!attachmentInfoList.isEmpty()) {
				Object[] attachmentIds = new Object[attachmentInfoList.size()];
				for (int i = 0; i < attachmentInfoList.size(); i++) {
					attachmentIds[i] = (attachmentInfoList.get(i).get("attachmentId"));
				}
				this.getPageCache().put("attachmentIds", SerializationUtils.toJsonString(attachmentIds));
			}

		} else if (returnData instanceof DynamicObjectCollection
				&& ((DynamicObjectCollection) returnData).isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, ATTACHMENTNUM);
		}
	}
    /**
     * Builds {attachmentId, attachmentName} maps from each row's base-data reference; returns null
     * for a null or empty collection.
     */
    private List<Map<String, Object>> getAttachmentInfos(DynamicObjectCollection cols){
        List<Map<String, Object>> taskCoordinateAttachmentInfos = null;
        if (cols != null && !cols.isEmpty()) {
            taskCoordinateAttachmentInfos = new ArrayList<>();
            Long attachmentId = null;
            ILocaleString attachmentName = null;
            DynamicObject dynamicObject = null;
            for (DynamicObject obj : cols) {
                attachmentId = obj.getLong("fbasedataid_id");
                dynamicObject = (DynamicObject) obj.get("fbasedataid");
                if(null != dynamicObject){
                    attachmentName = dynamicObject.getLocaleString("name");
                }
                Map<String, Object> t = new HashMap<>();
                t.put(ATTACHMENTID, attachmentId);
                t.put(ATTACHMENTNAME, attachmentName);
                taskCoordinateAttachmentInfos.add(t);
            }
            //保存临时附件
            AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        }
        return taskCoordinateAttachmentInfos;
    }


	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Toolbar clicks from a user who fails the task-participant check are ignored.
		if (!isTaskParticipant()) {
			return;
		}
		// The item key is the decision option's key, so the clicked button maps back to its
		// option.
		DecisionOption decisionOption = this.getClickDecisionOption(key);
		switch (decisionOption.getAuditType()) {
		// 同意操作时，进行必填项的处理
		case "approve":
			this.approveDispose(decisionOption);
			break;
		case "reject":
		case "forceReject":
			rejectDispose(decisionOption);
			break;
		case "terminate":
			// 判断审批意见是否为空
            if (isApprovalOpinionEmpty())
                return;
			this.handleTask(decisionOption, FLOAT);
			break;
		default:
			break;
		}
	}

    /*
    判断审批意见是否为空
     */
    private boolean isApprovalOpinionEmpty() {
        Map<String, Object> messageMap = this.getAuditMessage();
        if (null != messageMap) {
            ILocaleString auditMessage = (ILocaleString) messageMap.get("auditMessage");
            String richAuditMessage = (String) messageMap.get("richTextMessage");
            Boolean mustInputObj = (Boolean) messageMap.get("mustInputForApprovalMsg");
            // The rich opinion is passed through getText before the check, so only its text
            // content counts.
            if (mustInputObj && WfUtils.isEmpty(auditMessage) && WfUtils.isEmpty(getText(richAuditMessage))) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写审批意见。", "AbstractApprovalPageUDPlugin_9",
                        "bos-wf-formplugin", new Object[0]));
                return true;
            } else {
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请填写审批意见。", "AbstractApprovalPageUDPlugin_9",
                    "bos-wf-formplugin", new Object[0]));
            return true;
        }
    }

    private void rejectDispose(DecisionOption decisionOption) {
		// 判断审批意见是否为空
		if (isApprovalOpinionEmpty() || decisionOption == null)
			return;
		this.handleTask(decisionOption, FLOAT);
    }
    
	private void approveDispose(DecisionOption decisionOption) {
        // 判断审批意见是否为空
        if (isApprovalOpinionEmpty()) return;
		// 提交选择的决策选项
		DecisionOption submitDecisionOption = decisionOption;
		// Caches the chosen option so that, if the approval opens the person chooser,
		// modifyPersonCallBack can resume with this same option.
		this.getPageCache().put("currDecisionOption", SerializationUtils.toJsonString(submitDecisionOption));
		this.handleTask(decisionOption,FLOAT);
	}




}
