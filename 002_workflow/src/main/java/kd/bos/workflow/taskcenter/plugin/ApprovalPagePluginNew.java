/*
 * Drives the PC approval page of a workflow task. On load it reads a TaskHandleContext, decides
 * whether the page is view-only, fills either the task-deal tab or the coordination tab, and
 * builds the toolbar from collected button settings that a custom event may replace. Decision
 * values are strings of the form name_and_number_and_auditType, and most handlers split them to
 * decide what the next-node entry, participant chooser, reject-back panel and decision event show.
 * The page cache is the state shared across server round trips: task ids, flags such as onlyView
 * and is_taskcoordinate, the serialized decision list, next-node data items and participant
 * overrides per decision number. Submitting runs audit-point, decision, suspension, participant
 * and coordination checks before doSubmit; closing either closes the view or starts a progress bar
 * whose onProgress reloads the page read-only.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.YzjChat;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.engine.task.auditpoint.AuditPointType;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.entity.PreCalculateParam;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalDecisionCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

/**
 * 业务场景--pc版审批页签插件
 */
public class ApprovalPagePluginNew extends ApprovalPluginNew implements RowClickEventListener,TabSelectListener,ProgresssListener {
	private static final long serialVersionUID = 8414258301711270766L;

	private static final String SELECTDESIGNTIP="selectdesigntip";

    private static final String APPROVAL_PAGE_PLUGIN_NEW_18 = "ApprovalPagePluginNew_18";

    private static final String TOOLBARAP = "toolbarap";

    private static final String BTNWORKFLOW = "btnworkflow";

    private static final String BTNCIRCULATION="btncirculation";

    private static final String BTNCIRCULATELOG="circulatelog";

	private static final String BTNEXIT = "btnexit";

    private static final String RADIOGROUPFIELD_TASKDEAL = "radiogroupfield_taskdeal";

    /**
     * Values of the task-deal radio group; propertyChanged switches between the approval panel and
     * the transfer panel on them.
     */
    private static final String RADIOGROUPFIELD_TASKDEAL_APPROVAL = "approval";
    private static final String RADIOGROUPFIELD_TASKDEAL_TRANSFER = "transfer";

    protected static final String TABAP = "tabap";

    protected static final String TABAP_TASKDEAL = "tabap_taskdeal";

    protected static final String TABPAGEAP_APPROVALRECORD = "tabpageap_approvalrecord";

    protected static final String TABPAGEAP_FEEDBACK = "tabpageap_feedback";

    protected static final String DYNPARTICIPANTFLEXPANELAP = "dynparticipantflexpanelap";

    protected static final String CHECKED = "_checked";

    private static final String FLEXPANELAP_CAMEPROGRESSPANEL = "cameprogresspanel";
	
    private static final String PROGRESSLABEL="progresslabel";
    
	private static final String POSTDISCUSSIONSKEY = "postdiscussions";
	
	private static final String FLEXPANELAP_SUBSCRIBEPANEL = "subscribepanel";
	
	private static final String SUBSCRIBESIGN="subscribe";
	
	private static final String FLEXPANELAP_APPROVAL ="flexpanelap_approval";

	public static final String COMBO_DECISION = "combo_decision";

    private static final String FLEXPANELAP_NEXTNODE="flexpanelap_nextnode";
    private static final String LABELAP_NEXTNODE="labelap_nextnode";
    protected static final String ENTRYENTITY_NEXTNODE="entryentity_nextnode";
    private static final String NEXTNODE_TITLE="flexpanelap7";
    protected static final String CARDENTRYFLEXPANELAP1="cardentryflexpanelap1";
    public static final String PICTUREFIELD_NEXTNODE="picturefield_nextnode";
    public static final String TEXTFIELD_NEXTNODE="textfield_nextnode";
    private static final String CLICK_SHOW_NEXTNODE_PANEL="click_show_nextnode_panel";
    private static final String CLICK_SHOW_NEXTNODE_LABEL="click_show_nextnode_label";

    private static final String IMAGEAP_QUESTION="imageap_question";

    private static final String BTNSUBMIT_APPROVAL="btnsubmit_approval";
    public static final String MSG_APPROVAL="msg_approval";

    /**
     * Action id of the participant chooser opened by showChoosePage; closedCallBack routes it to
     * modifyPersonCallBack.
     */
    private static final String MODIFYPERSON="returnPersonCallBack";
    private static final String REJECTSTATUS="rejectstatus";
    private static final String ALLINSTANCE="all";
    private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";
    private static final String ERRORINFO="errorinfo";
    private static final String NEXTNODETITLE="nextnodetitle";
    private static final String SELECTNODES="selectnodes";
    private static final String FORMATPERSONSENCE="personsecne";
    private static final String SELECTEDUSER = "selecteduser";
    private static final String DEFAULTUSER="defaultuser";

    /**
     * Page-cache key for a JSON map from decision number to that decision's serialized participant
     * override.
     */
    protected static final String DECISIONPARTICIPANT="decisionparticipant";
    private static final String NEXTNODEDATALIST="nextNodeDataList";


    protected static final String TASKTRANSFER="tasktransfer";

    protected static final String ENTRYENTITY_TRANSFER="entryentity_transfer";
    protected static final String FLEXPANELAP_TRANSFER="flexpanelap_transfer";
    protected static final String PICTUREFIELD_TRANSFER="picturefield_transfer";
    protected static final String TEXTFIELD_TRANSFERID="textfield_transferid";
    protected static final String TEXTFIELD_TRANSFERNAME="textfield_transfername";
    protected static final String IMAGEAP_SHOWTRANSFERPAGE="imageap_showtransferpage";
    protected static final String MSG_TRANSFER="msg_transfer";
    protected static final String SUBSCRIBE_TRANSFER="subscribe_transfer";

    protected static final String BTNSUBMIT_TRANSFER="btnsubmit_transfer";

    private static final String KEY_MYFIELDCONTAINER="designflexpanel";
    /**自定义单选框**/
    private static final String RADIOGROUPFIELD="designradiogroupfield";
    /**默认值**/
    private static final String DEFAULTSELECTVALUE="defaultSelectValue";
    protected static final String ENTRYENTITY_FEEDBACK="entryentity_feedback";
    protected static final String PICTUREFIELD_FEEDBACK="picturefield_feedback";
    protected static final String TEXTFIELD_FEEDBACKID="textfield_feedbackid";
    protected static final String TEXTFIELD_FEEDBACKNAME="textfield_feedbackname";
    protected static final String TEXTFIELD_FEEDBACKTIME="textfield_feedbacktime";
    protected static final String TEXTFIELD_FEEDBACKCONTENT="textfield_feedbackcontent";
    protected static final String TEXTFIELD_ISSHOWRECALL="textfield_isshowrecall";
    protected static final String BTN_FEEDBACKRECALL="btn_feedbackrecall";
    protected static final String MSG_FEEDBACK="msg_feedback";
    protected static final String BTNSUBMIT_FEEDBACK="btnsubmit_feedback";
    protected static final String FLEXPANELAP_FEEDBACKNOMSG="flexpanelap_feedbacknomsg";

    protected static final String FEEDBACK_CREATORID="creatorid";
    /**
     * Cache key for the first selected transfer user; setCloseTransferPageData writes it and
     * showSubmitTransferFunc will not submit without it.
     */
    private static final String SETCLOSETRANSFERPAGEDATAKEY="setCloseTransferPageData";
    private static final String SELECTVALUE="selectValue";
    /**
     * PC flag passed to the shared helpers and stored in the cache as isPCShow during initialize.
     */
    protected final Boolean ISPCSHOWVALUE=Boolean.TRUE;
    private static final String WF_APPROVALPAGEREJECT="wf_approvalpagereject";
    private static final String WF_TASKCIRCULATION="wf_taskcirculation";
    private static final String WF_TASKCOORDINATE="wf_taskcoordinate";
    private static final String SHOWMODIFYPAGE="showModifyPage";
    private static final String SHOWCIRCULATIONPAGE="showCirculationPage";
    private static final String SHOWTRANSFERPAGE="showTransferPage";
    private static final String SHOWCOORDINATEPAGE="showCoordinate";

    protected static final String TABAP_TASKCOORDINATE="tabap_taskcoordinate";
    protected static final String ENTRYENTITY_TASKCOORDINATE="entryent_taskcoordinate";
    protected static final String PICTUREFIELD_TASKCOORDINATE="pic_taskcoordinate";
    protected static final String TEXTFIELD_COORDINATE="textfield_coordinate";
    protected static final String MSG_TASKCOORDINATE="msg_taskcoordinate";
    protected static final String ATTACHMENT_TASKCOORDINATE="attachment_taskcoordinate";
    protected static final String BTNSUBMIT_TASKCOORDINATE="btnsubmit_taskcoordinate";
    protected static final String CONTENT_COORDINATE="content_coordinate";

    protected static final String KEY_PROGRESSBAR="progressbarap";

    private static final String SUCCESSMSG="successMsg";
    /**
     * Value of the leading "please choose" item that showComboDecision adds when no decision is
     * preselected; several handlers treat it the same as an empty decision.
     */
    private static final String COMBO_DECISION_ERROR_VALUE = "choosedesicionresult";

    private static final String APPROVALPAGEPLUGINNEW_38 = "ApprovalPagePluginNew_38";


    /**
     * Key under which getConfig keeps the precomputation switch in this page's cache;
     * clickToShowNextNode overwrites it with "true".
     */
    public static final String REDIS_NEXTNODE_SHOW_STATUS = "ApprovalPagePluginNew::NEXTNODE_SHOW_STATUS";

    /**
     * Reads the next-node precomputation switch once per page: the first call asks the
     * configuration centre and stores "true" or "false" under REDIS_NEXTNODE_SHOW_STATUS, later
     * calls parse the cached text. Because clickToShowNextNode writes "true" there, once the user
     * reveals the next node the rest of the page behaves as if precomputation were on.
     */
    private boolean getConfig(){
        String statusString = getPageCache().get(REDIS_NEXTNODE_SHOW_STATUS);
        if(statusString == null){
            boolean status = getConfigFromConfigCenter();
            getPageCache().put(REDIS_NEXTNODE_SHOW_STATUS,status+"");
            return status;
        }
        Boolean status = Boolean.valueOf(statusString);
        return status;
    }

    private boolean getConfigFromConfigCenter(){
        return WfConfigurationUtil.getNextNodePrecomputation();
    }

    private static final String FLEXPANELAP = "flexpanelap";

    private static final String SHRINK_APP = "shrink_app";

    private static final String FLOAT_FLEXPANELAP = "float_flexpanelap";
    private static final String FLOAT_VECTORAP = "float_vectorap";
    private static final String SSC = "SSC";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	// Runs the shared pre-open setup with the PC flag, then lets ApprovalPluginUtil register
    	// the approval plugins on the show parameter before the form is built.
    	super.setPreOpenForm(e,Boolean.TRUE);
    	
    	FormShowParameter parameter = e.getFormShowParameter();	
    	ApprovalPluginUtil.addAllApprovalPluginsBeforeShowForm(parameter);
    }

    @Override
    public void initialize() {
    	// The PC marker is cached before any listener can fire, then this plugin registers for the
    	// toolbar, the listed clickable controls, the tab, the guide label and, when the layout
    	// has one, the progress bar used by the close-and-reload flow in onProgress.
    	getPageCache().put("isPCShow", ISPCSHOWVALUE.toString());
    	
        this.addItemClickListeners(new String[] {TOOLBARAP});
        this.addClickListeners(new String[] {"btncoordinate",POSTDISCUSSIONSKEY,"imageap_showchoosepage","btn_recallmodify",
        		BTNSUBMIT_APPROVAL,IMAGEAP_SHOWTRANSFERPAGE,BTNSUBMIT_TRANSFER,REJECTSTATUS,CARDENTRYFLEXPANELAP1,BTN_FEEDBACKRECALL,
        		BTNSUBMIT_FEEDBACK,BTNSUBMIT_TASKCOORDINATE,TASKTRANSFER,SHRINK_APP,FLOAT_VECTORAP,FLOAT_FLEXPANELAP});
        Tab tab = this.getControl(TABAP);
        tab.addTabSelectListener(this);
        Label label = this.getControl(CLICK_SHOW_NEXTNODE_LABEL);
        label.addClickListener(this);
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        if(null != progressBar){
        	progressBar.addProgressListener(this);
        }
    }
 
    @Override
    public void afterCreateNewData(EventObject evt) {
    	// Builds the page in a fixed order: a missing task or a redirect ends early; otherwise the
    	// bill page loads, view-only state applies, the coordination or task-deal tab is filled,
    	// the toolbar is built, read time is recorded and the browser caption set. Any exception
    	// goes to dealWithExceptionForInitial.
    	try {
    		ArchiveFormService.create().injectArchiveRouteInfo(getView());
	        TaskHandleContext context=getTaskHandleContext();

	        // With the task gone, the read time is still recorded for the not-exist reason before
	        // the page shuts; the toolbar is hidden so no action can start, and the
	        // "callBack_withdraw" confirm is handled in confirmCallBack, which closes the page.
	        if(!context.getTaskExist()){
	        	if("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())){//若任务不存在，在关闭界面前先去获取提醒人的已读时间

	        		ApprovalPluginUtil.callRecordReadTime(context, getView().getFormShowParameter().getCustomParams());
	        		
	        	}
	        	
	        	String taskNotExistInfo=super.getTaskNotExistInfo(context.getTaskNotExistReason());
	        	
	        	getView().showMessage(taskNotExistInfo,MessageTypes.Default,new ConfirmCallBackListener("callBack_withdraw"));
	        	
	        	getView().setVisible(Boolean.FALSE, TOOLBARAP);
                return;
            }

    	    boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(),ISPCSHOWVALUE, getView());
    	    if(jumpToRightPageForApproval){
    	    	return;
    	    }
    	    
	        if(context.getForceRejectTask()){
	        	getView().showTipNotification(WFMultiLangConstants.getTaskIsForceRejectName());
	        }
            getView().setVisible(Boolean.FALSE,FLOAT_FLEXPANELAP);

	        UserTask flowElement = context.getFlowElement();
			// A null element or a plain UserTask (used for added-sign steps, per the note) forces
			// view-only, so no decision controls are offered.
			if(null == flowElement || "UserTask".equals(flowElement.getType())){//加签只允许查看
				context.setOnlyView(Boolean.TRUE);
			}

	        loadBillPage(context);

	        viewStateControl(context.getOnlyView());
	       
	        // Cached as text because later code such as the transfer, add-sign and coordinate-page
	        // logic reads it from the page cache rather than from the context.
	        Boolean isTaskCoordinate=context.getTaskCoordinate();//是否协办/转交任务
	        getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());
	        if(!context.getOnlyView()){
        		// Runs before the task-deal tab is loaded; showComboDecision reads the decision
        		// list from the page cache under decisionsInfoMap.
        		setDecisionOptionIntoPageCache();
		        Tab tab = this.getView().getControl(TABAP);
		        if(isTaskCoordinate){
		        	this.loadTaskCoordinateTab();
		        	tab.activeTab(TABAP_TASKCOORDINATE);
		        }else{
		        	setPageCacheForAudit(context);
		        	this.loadTaskDealTab(context);
		        	tab.activeTab(TABAP_TASKDEAL);
		        }
		        this.getView().setVisible(isTaskCoordinate, TABAP_TASKCOORDINATE);
		        this.getView().setVisible(!isTaskCoordinate, TABAP_TASKDEAL);
	        }else{
	        	super.showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, super.isHideYzj(), Boolean.FALSE);
	        	getPageCache().put(TABPAGEAP_APPROVALRECORD, "true");
	        }

	        this.getView().setVisible(WfConfigurationUtil.getShowTabFeedback(), TABPAGEAP_FEEDBACK);
	        
	        // Collected only after the tab setup, because several collectors read
	        // is_taskcoordinate and onlyView from the cache.
	        this.collectAndSetAppBtn(context);//工具条
	        
	        ApprovalPluginUtil.callRecordReadTime(context, getView().getFormShowParameter().getCustomParams());
            
            setExploreTabCaptain(context);
    	}catch(Exception e) {
    		super.dealWithExceptionForInitial(e);
    	}
    }
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
    	// When toolbar buttons were added dynamically their keys are cached as a comma-joined
    	// addControlKeys text; a control request whose key is not found in that text re-registers
    	// item-click listeners for all of them. Because contains is a substring test, a key that
    	// appears inside the text counts as found. A null event or a missing list does nothing.
    	if(null == e){
    		return;
    	}
    	String key=e.getKey();
    	String BTNKEYS=getPageCache().get("addControlKeys");
    	if(null != BTNKEYS && !BTNKEYS.contains(key)){//工具条添加的access control监听
    		this.addItemClickListeners(BTNKEYS.split(","));
    		return;
    	}
        
    }

    /**@taskCenter
     * 增加/设置工具条按钮
     * @param context
     */
	private void collectAndSetAppBtn(TaskHandleContext context){
    	// Settings are collected in a fixed order: decision buttons, standard toolbar items, then
    	// extra items. A custom event lets other plugins rewrite them; if any plugin changed the
    	// list, the dynamic PC buttons are built from the event and nothing else is added.
    	// Otherwise only extension and exit buttons, whose presence the collectors recorded in the
    	// cache, are added directly.
    	List<ApprovalButtonSetting> settingList = new ArrayList<ApprovalButtonSetting>(3);
    	
    	this.collectAppBtnSettingForDecision(settingList, context);
		
    	this.collectToolBarItems(settingList, context);
		
    	this.collectAddToolBarItems(settingList);
    	
		ApprovalButtonSettingCustomEvent settingCustomEvent = super.fireCustomEventForAppBtnSetting(TOOLBARAP, settingList, getPageCache().get("tasktype"));
		
    	boolean isCustomButton = settingCustomEvent.isModified();
    	if(isCustomButton){
        	ApprovalButtonSettingUtil.addDynamicApprovalButtonSettingForPC(settingCustomEvent, TOOLBARAP, this.getView());
        	return;
        }

    	List<Map<String, Object>>  toolbars = new ArrayList<Map<String, Object>>(2);
    	
    	this.addExtendBtns(toolbars);
    	
    	this.addExitBtns(toolbars);
    	
    	if(!toolbars.isEmpty()){
        	Toolbar toolbar = this.getControl(TOOLBARAP);
        	toolbar.addControls(toolbars);
    	}
	}

	/**@taskCenter
	 * @param toolbars
	 */
	private void addExitBtns(List<Map<String, Object>> toolbars) {
		// Adds the exit button only when collectAddToolBarItems stored isAddExitBtns=true; an
		// absent flag parses as false.
		String isAddExitBtnsStr = getPageCache().get("isAddExitBtns");
		if(!Boolean.parseBoolean(isAddExitBtnsStr)){
			return;
		}
		BarItemAp itemAp = ApprovalButtonSettingUtil.getBarItemAp(ResManager.loadKDString("退出", "ApprovalPagePluginNew_10", 
				"bos-wf-formplugin", new Object[] {}), BTNEXIT, BTNEXIT);
		toolbars.add(itemAp.createControl());
	}

	/**@taskCenter
	 * @param toolbars
	 */
	private void addExtendBtns(List<Map<String, Object>> toolbars) {
		// Needs collectAddExtendBtns to have cached the PC button numbers first; with nothing
		// cached no extension button is added. Mobile-only buttons are skipped just as in the
		// collector, so both lists match.
		String addExtendBtns = getPageCache().get("addExtendBtns");
    	if(WfUtils.isEmpty(addExtendBtns)){
    		return;
    	}

		List<ExtendBtn> extendBtns = super.getExtendBtns();
		
		BarItemAp itemAp = null;
    	for(ExtendBtn extendBtn : extendBtns){
			if("mobile".equals(extendBtn.getDisplayType())){
				continue;
			}
			itemAp = ApprovalButtonSettingUtil.getBarItemAp(extendBtn.getBtnName(), extendBtn.getBtnNumber(), extendBtn.getBtnNumber());
			toolbars.add(itemAp.createControl());
		}
	}

	/**@taskCenter
	 * 添加通过、拒绝等按钮的配置
	 * @param settingList
	 * @param context
	 */
	private void collectAppBtnSettingForDecision(List<ApprovalButtonSetting> settingList, TaskHandleContext context) {
    	// View-only pages and coordination tasks get no decision buttons.
    	if(context.getOnlyView() || context.getTaskCoordinate()){
    		return;
    	}
		
    	ApprovalButtonSettingUtil.collectAppBtnSettingForDecision(settingList, context);
	}

    protected void setExploreTabCaptain(TaskHandleContext context){
    	// Only for pages opened by URL (share or IM link) whose parent is not the message centre
    	// is the caption pushed to the browser tab through the setCaption client command; an empty
    	// caption is not sent.
    	boolean isShowByURL = Boolean.parseBoolean(getPageCache().get("isShowByURL"));
		if(isShowByURL && !"wf_msg_center".equals(this.getView().getFormShowParameter().getParentFormId())){//分享或IM
			ILocaleString caption = this.getCaptain(Boolean.TRUE, context);
	    	if(caption != null && !WfUtils.isEmpty(caption.getLocaleValue())){
	    		this.getView().executeClientCommand("setCaption", new Object[] {caption.getLocaleValue()});
	    	}
		}
	}
    
	private FlexPanelAp createDynamicPanel(List<Map<String,Object>> items){
		 // Builds the radio-pattern layout: one RadioField per decision, all in the
		 // RADIOGROUPFIELD group, with the group field as the last item. Each radio's id and key
		 // are the number segment of the decision value, so "Agree_and_A01_and_approve" gives a
		 // radio keyed A01; the RADIOGROUPFIELD branch of propertyChanged maps that number back to
		 // the full value.
		 FlexPanelAp headPanelAp = new FlexPanelAp();
		 headPanelAp.setKey(DYNPARTICIPANTFLEXPANELAP);
		 String firRadioId = "";
		 
		 for( Map<String,Object> map: items){
			 
			 String radioValue = (String)map.get("approvaldecisionvalue");
             // Each decision value needs at least two _and_ segments, since index 1 is read
             // without a check.
             String[] radioIdArr = radioValue.split("_and_");
             String radioId = radioIdArr[1];
             if(StringUtils.isBlank(firRadioId)){
            	 firRadioId = radioId;
             }

			 String radioName =  (String)map.get("approvaldecisiontext");
			 FieldAp fieldAp = new FieldAp();
			 fieldAp.setId(radioId);
			 fieldAp.setKey(radioId);

			 // Fixed spacing around each radio: 14px right, 12px top, none below.
			 Margin margin = new Margin();
			 margin.setRight("14px");
			 margin.setTop("12px");
			 margin.setBottom("0px");
			 Style style = new Style();
			 style.setMargin(margin);

			 fieldAp.setStyle(style);
			 fieldAp.setWidth(new LocaleString("auto"));
			 fieldAp.setHeight(new LocaleString("auto"));
			 fieldAp.setName(new LocaleString(radioName));
			 fieldAp.setFireUpdEvt(true);

			 RadioField radiofield = new RadioField();
			 radiofield.setId(radioId);
			 radiofield.setKey(radioId);
			 radiofield.setName(new LocaleString(radioName));
			 radiofield.setItems(radioId);
			 radiofield.setGroup(RADIOGROUPFIELD);
			 fieldAp.setField(radiofield);
			 headPanelAp.getItems().add(fieldAp);

		}
		 // The group field holds the selected number; propertyChanged reacts to it under
		 // RADIOGROUPFIELD.
		 FieldAp fieldAp2 = new FieldAp();
		 fieldAp2.setKey(RADIOGROUPFIELD);
		 fieldAp2.setFieldStyle(1);
		 RadioGroupField  rf = new  RadioGroupField();
		 rf.setKey(RADIOGROUPFIELD);
		 fieldAp2.setField(rf);
		 headPanelAp.getItems().add(fieldAp2);
		 return headPanelAp;
	}

	public void viewStateControl(Boolean onlyView){
		// In view-only mode hides the task-deal and coordination tabs and switches to the approval
		// record; otherwise it changes nothing.
		if (onlyView){
			showHideTaskDeal();
			this.getView().setVisible(Boolean.FALSE, new String[]{TABAP_TASKCOORDINATE});
		}
	}


	public boolean isViewState(){
		// Reads onlyView from the cache (absent means false), reapplies the hiding and returns the
		// flag.
		boolean onlyView=Boolean.parseBoolean(getPageCache().get("onlyView"));
        viewStateControl(onlyView);
        return onlyView;
	}
	
	protected void showHideTaskDeal(){
		this.getView().setVisible(Boolean.FALSE, new String[]{"tabap_taskdeal"});
		Tab tab = this.getView().getControl(TABAP);
        tab.activeTab(TABPAGEAP_APPROVALRECORD);
	}
	
    private  void loadTaskCoordinateTab(){
    	// Fills the coordination entry with this user's coordinate identity links on the cached
    	// task; taskid must be a parsable long.
    	List<IdentityLinkEntity> identityLinkEntities=super.getTaskService().getIdentityLinkEntitiesByTaskIdUserIdType(Long.parseLong(getPageCache().get("taskid")), Long.parseLong(RequestContext.get().getUserId()), "coordinate");
    	setEntryEntityForTaskCoordinate(identityLinkEntities);
    }
    
	/**@taskCenter
	 * 增加工具条的工作流按钮
	 * @param settingList
	 */
    private void collectAddToolBarItems(List<ApprovalButtonSetting> settingList) {
		// loadAgain is set to "true" by onProgress when the page reloads itself read-only. In that
		// case the extra toolbar items are not collected again, and the record and feedback tab
		// markers are cleared so tabSelected reloads those tabs with fresh data.
		boolean isAddItems = true;
		FormShowParameter parameter = this.getView().getFormShowParameter();
		if(null != parameter){
			Object loadAgain = parameter.getCustomParam("loadAgain");
			isAddItems = WfUtils.isEmptyString(loadAgain) || !Boolean.parseBoolean((String)loadAgain);
		}
		
		if(!isAddItems){//工具条的按钮只需要加载一次，重新加载时清除缓存中的标记，让前面的页签重新加载
            getPageCache().remove(TABPAGEAP_APPROVALRECORD);
            getPageCache().remove(TABPAGEAP_FEEDBACK);
			return;
		}

   		// Extension buttons are collected first, so they are kept even when the URL check below
   		// returns early.
   		this.collectAddExtendBtns(settingList);

    	logger.info("addToolBarItems ISSHOWBYURL:"+getPageCache().get("isShowByURL")+";parentFormId:"+this.getView().getFormShowParameter().getParentFormId());
    	// Pages opened by URL outside the message centre get no exit button.
    	if(Boolean.parseBoolean(getPageCache().get("isShowByURL"))
    			&& !"wf_msg_center".equals(this.getView().getFormShowParameter().getParentFormId())){
    	    return;
    	}

    	OpenStyle openStyle = this.getView().getFormShowParameter().getOpenStyle();
    	logger.info("addToolBarItems initFormId:"+this.getView().getFormShowParameter().getCustomParam("initFormId")
    			+";showType:"+(null == openStyle ? null:openStyle.getShowType())+";targetKey:"+(null == openStyle ? null: openStyle.getTargetKey()));
    	// An exit button is needed only when the page occupies its own tab: opened from a mobile
    	// bill list (initFormId set) or as a new page in the _submaintab_ area. isAddExitBtns lets
    	// addExitBtns add it when no plugin customizes the toolbar.
    	boolean isToTap = WfUtils.isNotEmptyString(this.getView().getFormShowParameter().getCustomParam("initFormId")) //移动端单据列表
    			|| (null != openStyle && ShowType.NewTabPage == openStyle.getShowType() && "_submaintab_".equals(openStyle.getTargetKey()));
    	if(isToTap){
			ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_EXTIT, BTNEXIT, 
					new LocaleString(ResManager.loadKDString("退出", "ApprovalPagePluginNew_10", 
							"bos-wf-formplugin", new Object[] {})));
			getPageCache().put("isAddExitBtns", "true");
    	}
	}

	private void collectToolBarItems(List<ApprovalButtonSetting> settingList, TaskHandleContext context) {
		// The flowchart setting is collected first, then circulate, convert and add-sign. In the
		// archive database or when the task is manually suspended, coordination and transfer
		// buttons are hidden and not collected.
		ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART, 
				BTNWORKFLOW, ResManager.getLocaleString("查看流程图", "ApprovalPagePluginNew_41", 
						"bos-wf-formplugin"));
		
		boolean isArchiveDB = ArchiveFormService.create().isArchiveDBInView(this.getView());
		
		this.collectAppBtnSettingForCirculate(settingList, context,isArchiveDB);

		this.collectAppBtnSettingForHandle(settingList);

		this.collectAppBtnSettingForAddSign(settingList, context);
		
		if(isArchiveDB || isManualSuspend()){//归档库或手动挂起时隐藏协办、转办
			this.getView().setVisible(Boolean.FALSE, "btncoordinate","btnco_transfer",TASKTRANSFER);
			return;
		}
        
		this.collectAppBtnSettingForCoordinate(settingList, context);

		this.collectAppBtnSettingFortransfer(settingList, context);
	}

	private void collectAppBtnSettingFortransfer(List<ApprovalButtonSetting> settingList, TaskHandleContext context) {
		//转办按钮
		boolean tasktransferExist = Boolean.parseBoolean(getPageCache().get("btntransfer"));
		if(tasktransferExist){
			tasktransferExist = !Boolean.parseBoolean(getPageCache().get("is_taskcoordinate")) 
					&& !Boolean.parseBoolean(getPageCache().get("onlyView"));
		}
		if(tasktransferExist){
			ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_TRANSFER, 
					TASKTRANSFER, ResManager.getLocaleString("转交", "AbstractFullApprovalPageUDPlugin_6", 
							"bos-wf-formplugin"));
		}
		this.getView().setVisible(tasktransferExist,TASKTRANSFER);
	}

	private void collectAppBtnSettingForCoordinate(List<ApprovalButtonSetting> settingList, TaskHandleContext context) {
		// Chooses between coordinate and coordinate-transfer. A normal task with
		// btncoordinate=true shows coordinate only. A coordination task where transfer is allowed
		// and the user is a coordinate participant shows coordinate-transfer only. Every other
		// case, view-only included, shows neither.
		Boolean isTaskCoordinate = context.getTaskCoordinate();
		boolean onlyView = context.getOnlyView();
    	boolean showCoordinate = !onlyView;
    	boolean showCoordinateTransfer = !onlyView;
    	if(!onlyView){
	   		if(Boolean.parseBoolean(getPageCache().get("btncoordinate")) && !isTaskCoordinate){
	    		showCoordinate = true;//均显示时只显示协办
	    		showCoordinateTransfer = false;
	    	}else if(isTaskCoordinate 
	    			&& ApprovalPluginUtil.isAllowTransfer(context.getFlowElement(),context.getTask()) 
	    			&& CoordinateRecordUtil.isParticipant(context.getTaskId(), RequestContext.get().getUserId(),"coordinate")){//协办时
	    		showCoordinate = false;
	    		showCoordinateTransfer = true;
	    	}else{
	    		showCoordinate = false;
	    		showCoordinateTransfer = false;
	    	}
    	}
    	
    	if(showCoordinate){
        	ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE, 
    				"btncoordinate",ResManager.getLocaleString("协办", "AbstractFullApprovalPageUDPlugin_7", 
    						"bos-wf-formplugin"));
    	}
    	if(showCoordinateTransfer){
			ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORTRANSFER, 
					"btnco_transfer", ResManager.getLocaleString("协办转交", "AbstractFullApprovalPageUDPlugin_8", 
							"bos-wf-formplugin"));
    	}
		this.getView().setVisible(showCoordinate,"btncoordinate");
		this.getView().setVisible(showCoordinateTransfer,"btnco_transfer");
		
	}

	private void collectAppBtnSettingForAddSign(List<ApprovalButtonSetting> settingList, TaskHandleContext context) {
		//加签
		boolean isBtnAddSign = true;

		boolean onlyView = context.getOnlyView();
		if(onlyView || isManualSuspend()){
			isBtnAddSign = false;
		}
		if(isBtnAddSign){
			String t = getPageCache().get("isDelegateTask");
			if(WfUtils.isNotEmpty(t)){
				isBtnAddSign = !Boolean.parseBoolean(t);
			}else{
		    	String taskId = getPageCache().get("taskid");
		    	isBtnAddSign = WfUtils.isEmpty(taskId) 
		    			|| !TaskDelegateUtil.isDelegateTask(Long.valueOf(taskId), Long.valueOf(RequestContext.get().getUserId()));
			}
			
		}
		if(isBtnAddSign){
			isBtnAddSign = Boolean.parseBoolean(getPageCache().get("allowaddsign")) && !Boolean.parseBoolean(getPageCache().get("is_taskcoordinate"));
		}
		if(isBtnAddSign){
			ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ADDSIGN, 
					"btnaddsign", ResManager.getLocaleString("加签", "ApprovalPagePluginNew_42", 
							"bos-wf-formplugin"));
		}
		this.getView().setVisible(isBtnAddSign,"btnaddsign");
	}

	private void collectAppBtnSettingForHandle(List<ApprovalButtonSetting> settingList) {
		// Convert is offered only for to-handle tasks whose process instance ViewFlowchartUtil
		// reports as a business flow; any other tasktype, or a missing instance id, hides it.
		boolean isBtnHandle=true;
		String processInstanceIdStr=getPageCache().get("processInstanceId");
		if("toHandle".equals(getPageCache().get("tasktype")) && !WfUtils.isEmpty(processInstanceIdStr)){
	    	String workFlowType = ViewFlowchartUtil.getWorkFlowType(Long.valueOf(processInstanceIdStr));
	    	isBtnHandle = ProcessType.BizFlow.name().equals(workFlowType);
    	}else{
    		isBtnHandle = false;
    	}
		if(isBtnHandle){
			ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_HANDLE, 
					"btnhandle", ResManager.getLocaleString("转换", "ApprovalPagePluginNew_43", 
							"bos-wf-formplugin"));
		}
		this.getView().setVisible(isBtnHandle,"btnhandle");
	}

	private void collectAppBtnSettingForCirculate(List<ApprovalButtonSetting> settingList, TaskHandleContext context,boolean isArchiveDB) {
		// Circulate and its log setting are withheld in the archive database or when the node does
		// not allow circulation; only the circulate button's visibility is set here.
		boolean show=true;
		if(isArchiveDB || !ApprovalPluginUtil.isAllowCirculate(context.getFlowElement(), context.getTask())){
		   show=false;
	   	}
		if(show){
	    	ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_CIRCULATION,
	    			BTNCIRCULATION,ResManager.getLocaleString("传阅", "AbstractFullApprovalPageUDPlugin_4",
	    					"bos-wf-formplugin"));
	    	ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_CIRCULATELOG, 
	    			BTNCIRCULATELOG, ResManager.getLocaleString("查询传阅记录", "AbstractFullApprovalPageUDPlugin_5", 
	    					"bos-wf-formplugin"), BTNCIRCULATION);
	   	}
		this.getView().setVisible(show,BTNCIRCULATION);
	}

	@SuppressWarnings("unchecked")
	private void collectAddExtendBtns(List<ApprovalButtonSetting> settingList) {
		// Only AuditTask nodes contribute extension buttons; any other node, or an empty list,
		// adds nothing. PC button numbers are joined as "b1,b2," into addExtendBtns, which
		// addExtendBtns and the default branch of itemClick read back.
		if(!AuditTask.class.isInstance(this.getAuditTaskElements())){
			return;
		}
		
		List<ExtendBtn> extendBtns = super.getExtendBtns();
    	if(null == extendBtns || extendBtns.isEmpty()){
    		return;
    	}

    	StringBuilder addExtendBtns = new StringBuilder();
		for(ExtendBtn extendBtn : extendBtns){
			if("mobile".equals(extendBtn.getDisplayType())){
				continue;
			}
			addExtendBtns.append(extendBtn.getBtnNumber()).append(",");
			
			ApprovalButtonSettingUtil.setApprovalButtonSetting(settingList, extendBtn.getBtnNumber(), extendBtn.getBtnNumber(), new LocaleString(extendBtn.getBtnName()));
		}
		getPageCache().put("addExtendBtns", addExtendBtns.toString());
	}

	/**
     * loadTaskDealTab:加载任务处理页签 <br/>
     * 
     */
    private  void loadTaskDealTab(TaskHandleContext context){
    	this.showTaskDeal(context);
    }
    
    /**
     * 功能描述： 单据列表的工具条点击事件处理
     * @param evt
     */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// A disabled user is blocked before any action except exit. Add-sign and convert are
		// handled elsewhere, and coordinate and transfer first require the participant check.
		String id = evt.getItemKey();
		//用户被禁用不能操作
		if(!id.equals(BTNEXIT)){//退出按钮例外
			boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
			if(!userEnable){
				this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
				return;
			}
		}
		if("btnaddsign".equals(id) || "btnhandle".equals(id)){//加签、转换不在此处理
			return;
		}else if("btncoordinate".equals(id) || "btnco_transfer".equals(id) || TASKTRANSFER.equals(id) ){//协办/转办要判断参与人
			if(!super.canDoOperation("wf_participant",true)){
				return;
			}
		}
		
		switch(id){
		case BTNWORKFLOW:
			showViewFlowchart();
			break;
		case "btncoordinate":
			showCoordinatePage();
			break;
		case "btnco_transfer":
			showCoordinatePage();
			break;
		case TASKTRANSFER:
			showTaskTransfer();
			break;
		case BTNCIRCULATION:
			showCirculationPage();
			break;
		case BTNCIRCULATELOG:
			showCirculateLog();
			break;
		case BTNEXIT:
			showClosePageNormal(null);
			break;
        default:
            // Any other key reaches an extension button only if it appears in the cached
            // comma-joined list; contains is a substring test on that text.
            String addExtendBtns=getPageCache().get("addExtendBtns");
            if(WfUtils.isEmpty(addExtendBtns) || !addExtendBtns.contains(id)){
                return;
            }
            super.showExtenBtns(id);
        }
	}

	private void showCoordinatePage() {
		// Opens the coordination dialog only for a task that still exists and is not suspended.
		// The caption differs when this is already a coordination task, and the result comes back
		// under "showCoordinate" to setCloseCoordinatePageData.
		String taskId=getPageCache().get("taskid");
		boolean exists = WfUtils.exist("wf_task",taskId);
		if(!exists){
			this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", APPROVAL_PAGE_PLUGIN_NEW_18, "bos-wf-formplugin", new Object[0]));
			return;
		}

		if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
			// The message has three placeholders: the coordinate name twice, then the transfer
			// name.
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%1$s或%2$s%3$s，请稍后再试或联系管理员解决。", 
					"ApprovalPagePluginNew_26", "bos-wf-formplugin", new Object[0]),
			WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getTransferName()));
			return;
		}
		
		Map<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("taskid", Long.parseLong(getPageCache().get("taskid")));
 	    customParams.put("is_taskcoordinate", getPageCache().get("is_taskcoordinate"));

        FormShowParameter para = new FormShowParameter();
 	 	para.getOpenStyle().setShowType(ShowType.Modal);
 	    para.setFormId(WF_TASKCOORDINATE);
 	    if(Boolean.parseBoolean(getPageCache().get("is_taskcoordinate"))){
  		para.setCaption(String.format(ResManager.loadKDString("%1$s任务%2$s", 
  				"ApprovalPagePluginNew_23","bos-wf-formplugin", new Object[0]),
  				WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getTransferName()));
 	    }else {
 	    	para.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3",
  				 "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()));
 	    	}
		para.setCustomParams(customParams);
		CloseCallBack callBack = new CloseCallBack(this, "showCoordinate");
		para.setCloseCallBack(callBack);
		this.showForm(para);
	}
	
	private void showViewFlowchart() {
    	// Opened from Yunzhijia on PC, the process instance is resolved from the business key and
    	// the chart opens as a modal. Otherwise procInstId is placed in this page's parameters and
    	// the workflow helper opens the chart by entity number and business key.
    	FormShowParameter parameter = getView().getFormShowParameter();
    	String fromYzj = (String)parameter.getCustomParam("fromyzj");
    	String device = (String)parameter.getCustomParam("device");
    	String businessKey = getPageCache().get("businesskey");
        if((Boolean.parseBoolean(fromYzj) && "pc".equalsIgnoreCase(device))){
			FormShowParameter flowchartParameter = new FormShowParameter();
			 Long procInstId = getRuntimeService().getProcInstIdByBusKey(businessKey);
				 
			 flowchartParameter.setClientParam("procInstId", String.valueOf(procInstId));

	        flowchartParameter.setFormId("wf_viewflowchart");
			flowchartParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(flowchartParameter);
		}else{
			this.getView().getFormShowParameter().setCustomParam("procInstId", getPageCache().get("processInstanceId"));
			WorkflowServiceHelper.viewFlowchartWithEntityNumber(getView().getPageId(), getPageCache().get("entitynumber"), getPageCache().get("businesskey"));
		}
    }
	
	protected void showTaskTransfer(){
    	// Opens the transfer dialog for the single cached task id; its return comes back through
    	// tasktransfercallback.
    	List<Long> taskIds = new ArrayList<>();
    	taskIds.add(Long.parseLong(getPageCache().get("taskid")));
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		parameter.setFormId("wf_transfertohandletask");
		parameter.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", 
				"bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
		parameter.setCustomParam("taskIds", taskIds);
		CloseCallBack callBack = new CloseCallBack(this, "tasktransfercallback");
		parameter.setCloseCallBack(callBack);
		getView().showForm(parameter);
    }
	
	private void showCirculationPage(){
		// Opens the circulation dialog for the cached task; closedCallBack shows a success
		// notification when it returns data.
		Map<String, Object> customParams = new HashMap<String, Object>();
 	    customParams.put("taskid", Long.parseLong(getPageCache().get("taskid")));
		FormShowParameter para = new FormShowParameter();
 	 	para.getOpenStyle().setShowType(ShowType.Modal);
 	    para.setFormId(WF_TASKCIRCULATION);
  		para.setCaption(String.format(ResManager.loadKDString("任务%s", "ApprovalPagePluginNew_3", 
 				 "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCirculationName()));
 		para.setCustomParams(customParams);
 		CloseCallBack callBack = new CloseCallBack(this, SHOWCIRCULATIONPAGE);
		para.setCloseCallBack(callBack);
		this.showForm(para);
 	}


    /**
	 * 加载任务处理面板
     */
    private void showTaskDeal(TaskHandleContext context) {
        // The decision combo is built first and its selected value drives the rest. With no
        // decision or the placeholder, the next-node area is hidden; approve without
        // precomputation shows the click-to-reveal guide instead of computing; any other decision
        // computes the next node now. Called with null when the task-deal radio switches back, in
        // which case only the panel swap and the opinion label run.
        setPanelVisible(FLEXPANELAP_APPROVAL, FLEXPANELAP_TRANSFER);

        boolean displayMsgMi = ApprovalPluginUtil.isMustInputForApprovalMsg(this.getView(), MSG_APPROVAL);
        
        if(!displayMsgMi){
        	this.getView().setVisible(Boolean.FALSE,"labelap4");
        }
    	if(null != context){
    		 String selectValue = showComboDecision(context);
    		 getPageCache().put("defaultSelectValue", selectValue);

    		if(WfUtils.isEmptyString(selectValue)
    				|| COMBO_DECISION_ERROR_VALUE.equals(selectValue)){
    			this.getView().setVisible(Boolean.FALSE, new String[]{ENTRYENTITY_NEXTNODE, NEXTNODE_TITLE});
    		} else {
    		    // The third segment is the audit type, e.g. "Agree_and_A01_and_approve" gives
    		    // approve; a literal "null" segment means none.
    		    String auditType = selectValue.split("_and_")[2].equals("null") ? null : selectValue.split("_and_")[2];
                if (!getConfig() && "approve".equals(auditType)){ //未开启预计算时先显示引导面板
                    this.getView().setVisible(Boolean.FALSE,ENTRYENTITY_NEXTNODE); //下一步节点
                    this.getView().setVisible(Boolean.TRUE, CLICK_SHOW_NEXTNODE_PANEL,NEXTNODE_TITLE);//引导展示面板
                } else {
                    this.getView().setVisible(Boolean.TRUE, ENTRYENTITY_NEXTNODE, NEXTNODE_TITLE);
                    this.getView().setVisible(Boolean.FALSE, CLICK_SHOW_NEXTNODE_PANEL);//引导展示面板
                    this.showNextNodePanel(selectValue,context);
                }
	    	}

    		// Added-sign nodes, Yunzhijia tasks and nodes that do not allow naming later
    		// participants hide the choose-person icon; isShowHref=false also keeps
    		// setEntryEntityForNextnode from offering the participant link.
    		FlowElement node=this.getAuditTaskElements();
    		boolean addSign = node.isAddSign();
			boolean allow=AllowNextPersonSettingStatus((AuditTask)node);
    		if(addSign || (node) instanceof YunzhijiaTask || !allow  ){
				//加签、云之家任务或不允许指定后续参与人时隐藏选人入口
				this.getView().setVisible(Boolean.FALSE,"imageap_showchoosepage");
				getPageCache().put("isShowHref", String.valueOf(false));
    		}

			super.showYunzhijiaPage(Boolean.TRUE, new HashMap<String, Object>(), FLEXPANELAP_CAMEPROGRESSPANEL, FLEXPANELAP_SUBSCRIBEPANEL, PROGRESSLABEL);
    		this.getView().setVisible(WfConfigurationUtil.isYunzhijiaEnable(), POSTDISCUSSIONSKEY);
    		initProcessAttachment();
            // The reject-back panel is refreshed from the selected audit type and the node
            // currently shown in the next-node entry.
            if (!WfUtils.isEmpty(selectValue)) {
                String[] selectSplit = selectValue.split("_and_");
                if (selectSplit.length >= 3 && !WfUtils.isEmpty(selectSplit[2])) {
                    String auditType = selectSplit[2];
                    String nextNodeId = getNextNodeId();
                    showRejectBackToNode(auditType, nextNodeId);
                }
            }
            final String SELECTPATTERN = "selectpattern";
            final String RADIOPATTERN = "radiopattern";
            // designpattern picks the decision widget: selectpattern, the default when unset,
            // shows the combo; radiopattern shows the generated radio panel.
            String designPattern = WfConfigurationUtil.getConfigValue("designpattern");
			if(WfUtils.isEmpty(designPattern)){
				designPattern = SELECTPATTERN;
			}
			//显示原有的下拉框
			if(SELECTPATTERN.equals(designPattern)){
				this.getView().setVisible(Boolean.FALSE, new String[]{"designlabelap","labelap6",SELECTDESIGNTIP,KEY_MYFIELDCONTAINER});
				this.getView().setVisible(Boolean.TRUE, new String[]{COMBO_DECISION});
				fireApprovalDecisionCustomEvent(selectValue);
			}else if(RADIOPATTERN.equals(designPattern)){//自定义单选框
				this.getView().setVisible(Boolean.TRUE, new String[]{"designlabelap","labelap6",KEY_MYFIELDCONTAINER});
				this.getView().setVisible(Boolean.FALSE, new String[]{COMBO_DECISION});
				// The radio panel is rebuilt from the cached decisions, then the radio group is
				// seeded from the defaultSelectValue cached above, which is removed so it is used
				// only here, and the decision event is fired for it.
				if(StringUtils.isNotBlank(getPageCache().get("decisionsInfoMap"))){
					 Map<String,Object> decisionsInfoMap = (Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"),Map.class);
					 List<Map<String,Object>> items = (List<Map<String,Object>>)decisionsInfoMap.get("decisionList");
					 FlexPanelAp headPanelAp = createDynamicPanel(items);
					 getView().updateControlMetadata(KEY_MYFIELDCONTAINER, headPanelAp.createControl());

					 String defaultSelectValue = getPageCache().get(ApprovalPagePluginNew.DEFAULTSELECTVALUE);
					 getPageCache().remove("defaultSelectValue");
					 if(!COMBO_DECISION_ERROR_VALUE.equals(defaultSelectValue)){
						 String[] selectValueArr = defaultSelectValue.split("_");
						 getModel().setValue(ApprovalPagePluginNew.RADIOGROUPFIELD, selectValueArr[2]);//动态没有默认值，需要设置一下自定义单选框的默认值
					 }

					 fireApprovalDecisionCustomEvent(defaultSelectValue);
					
				}
				
			}
			initApproveExtraPlugins();

    	}
    }

	protected void initApproveExtraPlugins() {
		// Fires afterCreatNewDataForApprovalCustomEvent through the plugin proxy with the view,
		// the context field and the audit element, so other plugins can adjust the filled approval
		// panel.
		AfterCreatNewDataForApprovalCustomEvent arg=new AfterCreatNewDataForApprovalCustomEvent(this.getView(), "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null, context, null, getAuditTaskElements());
    	FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
    	proxy.fireCustomEvent(arg );
		
	}

	private void setPanelVisible(String showPanel,String ...hidePanels) {
		// Shows one panel and hides every other one given; an empty or null list only shows.
		this.getView().setVisible(Boolean.TRUE,showPanel);
        if (null != hidePanels && 0 != hidePanels.length) {
            for (String panel : hidePanels) {
                this.getView().setVisible(Boolean.FALSE,panel);
            }
        }
    }

	private String showComboDecision(TaskHandleContext context) {
        // Builds combo items from the decisionList in the cached decisionsInfoMap. A cached
        // selectValue wins; otherwise the first item with approvaldecisionselect=true is chosen;
        // if none, a "please choose" item with COMBO_DECISION_ERROR_VALUE is put at index 0 and
        // selected. The chosen value is written to the model and returned. toString is called on
        // approvaldecisionselect, so each item needs that key.
        List<ComboItem> comboItems = new ArrayList<ComboItem>();
        ComboItem comboItem = null;
        LocaleString localeString = null;
		String comboValue = null;
        String comboText = null;
		String selectValue = getPageCache().get(SELECTVALUE);
		Map<String, Object> decisionsInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String, Object>> items = (List<Map<String, Object>>)decisionsInfoMap.get("decisionList");
		if(null != items && 0 != items.size()){
			for( Map<String,Object> map: items){
				comboValue = (String)map.get("approvaldecisionvalue");
				comboItem = new ComboItem();
				comboText = (String)map.get("approvaldecisiontext");
				localeString = new LocaleString();
				localeString.setLocaleValue(comboText);
				comboItem.setCaption(localeString);
				comboItem.setValue(comboValue);
				comboItems.add(comboItem);
				if(WfUtils.isEmpty(selectValue) && Boolean.parseBoolean(map.get("approvaldecisionselect").toString())){
					selectValue = comboValue;
				}
			}
		}
		//最前面加一个请选择
		if(WfUtils.isEmpty(selectValue)){
			comboItem = new ComboItem();
			selectValue = COMBO_DECISION_ERROR_VALUE;
			localeString = new LocaleString();
			localeString.setLocaleValue(ResManager.loadKDString("请选择审批决策", "ApprovalPagePluginNew_7", "bos-wf-formplugin", new Object[0]));

			comboItem.setCaption(localeString);
			comboItem.setValue(selectValue);
			comboItems.add(0, comboItem);
		}

		ComboEdit operation = (ComboEdit) this.getControl(COMBO_DECISION);
		operation.setComboItems(comboItems);

		this.getView().getModel().setValue(COMBO_DECISION, selectValue);
			
		return selectValue;
	}
	
	/**@taskCenter
	 * 展示下一步节点
	 */
	private void showNextNodePanel(String selectValue,TaskHandleContext context){
		 // Splits the decision into number and audit type; terminate hides the next-node area and
		 // anything else computes and shows it. auditNumber and selectValue are cached afterwards;
		 // setDataItems later finds the "<auditNumber>pcMode" entry through that auditNumber.
		 String auditNumber = selectValue.split("_and_")[1].equals("null") ? null : selectValue.split("_and_")[1];
		 String auditType = selectValue.split("_and_")[2].equals("null") ? null : selectValue.split("_and_")[2];
		 if("terminate".equals(auditType)){
			this.getView().setVisible(Boolean.FALSE, new String[]{ENTRYENTITY_NEXTNODE,NEXTNODE_TITLE});
		 }else{
	       	 this.getView().setVisible(Boolean.TRUE, new String[]{ENTRYENTITY_NEXTNODE,NEXTNODE_TITLE});
		       	 showNextNodeData(auditNumber, auditType,context);
		 }
		 Map<String,String> cacheMap=new HashMap<String,String>();
		 cacheMap.put("auditNumber", auditNumber);
		 cacheMap.put(SELECTVALUE,selectValue);
		 getPageCache().put(cacheMap);

	}
	  
	  
	/**@taskCenter
     * 加载下一步节点数据
     */
	private void showNextNodeData(String auditNumber,String auditType,TaskHandleContext  context){
		try{
		  // Sets the title, computes the next-node map, derives the rows and fills the entry, in
		  // that order. A WFMessageServiceException is shown to the user; other exceptions are
		  // caught without a message.
		  super.setNextNodeTitle(auditType, LABELAP_NEXTNODE, Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask")));
         Map<String,Object> nextUserTaskNodeMap=getNextNodeData(auditNumber, auditType, context);
		  List<Map<String, Object>> nextNodeMapList=showNextNodeEntryEntity(nextUserTaskNodeMap, auditType,auditNumber, context);
		  setEntryEntityForNextnode(nextNodeMapList, false);
		}catch(Exception e){
			if(e instanceof WFMessageServiceException){
				this.getView().showErrorNotification(((WFMessageServiceException)e).getMessage());
			}
		}
	}
	               

	
	/**@taskCenter
     * 获取下一步节点分录数据
     */
	private List<Map<String, Object>> showNextNodeEntryEntity(Map<String, Object> nextUserTaskNodeMap, String auditType,String auditNumber, TaskHandleContext context){
    	// Only the nextNodeMapList part of the computed result is used.
    	Map<String, Object> getNextNodeMap=getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber, context);
		List<Map<String, Object>> nextNodeMapList=(List<Map<String, Object>>)getNextNodeMap.get("nextNodeMapList");
		return nextNodeMapList;
	}
	
	/**@taskCenter
     * 展示转办或下一环节参与人面板<br/>
     */
	public void showTransferPanel(){
    	// Swaps the approval panel for the transfer panel.
    	setPanelVisible(FLEXPANELAP_TRANSFER, FLEXPANELAP_APPROVAL);
    }
 
    /**
     * 功能描述： 按钮点击事件 
     */
	@Override
	public void click(EventObject evt) {
		//用户被禁用不能操作
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		// A disabled user is stopped first. The feedback buttons and the shrink/expand controls
		// skip the participant check, since they only touch feedback or layout; every other
		// control requires it.
		if(!userEnable){
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
			return;
		}
    	String key = ((Control)evt.getSource()).getKey();
    	if(BTN_FEEDBACKRECALL.equals(key) || BTNSUBMIT_FEEDBACK.equals(key) 
    			|| SHRINK_APP.equals(key) ||  FLOAT_FLEXPANELAP.equals(key)|| FLOAT_VECTORAP.equals(key)){
    		//这些按钮不需要校验参与人
        }else if(!super.canDoOperation("wf_participant",true)){
			return;
		}
    	switch(key){
		// The floating button and the main panel swap visibility: shrink hides the main panel,
		// either float control restores it.
		case FLOAT_FLEXPANELAP:
		case FLOAT_VECTORAP:
			this.getView().setVisible(Boolean.FALSE, FLOAT_FLEXPANELAP);
			this.getView().setVisible(Boolean.TRUE, FLEXPANELAP);
			break;
		case SHRINK_APP:
			this.getView().setVisible(Boolean.TRUE, FLOAT_FLEXPANELAP);
			this.getView().setVisible(Boolean.FALSE, FLEXPANELAP);
			break;
		case BTNSUBMIT_APPROVAL:
			// When doSignOperate returns true, submission is left to signCallback, which calls
			// doSubmit after a successful signature; false runs the pre-submit gate here.
			if(!ApprovalPluginUtil.doSignOperate(getAuditTaskElements(), this.getView(),
					getPageCache().get("entitynumber"),getPageCache().get("businesskey"))){
				beforeShowSubmitApprovalFunc();
			}
			break;
		case IMAGEAP_SHOWTRANSFERPAGE:
			showTransferPage();
			break;
		case BTNSUBMIT_TRANSFER:
			this.showSubmitTransferFunc();
			break;
		case "imageap_showchoosepage":
		case REJECTSTATUS:
				this.showChoosePage();
			break;
		case "btn_recallmodify":
				this.showChangePersonRecall();
			break;
		case BTN_FEEDBACKRECALL:
			this.showFeedbackRecallFunc();
			break;
		case BTNSUBMIT_FEEDBACK:
			this.showSubmitFeedbackFunc();
			break;
		case POSTDISCUSSIONSKEY:
			postDiscussions();
			break;
		case BTNSUBMIT_TASKCOORDINATE:
			// Registers "tohandle" in LocalVariables before the coordination submit, as the
			// approval submit does with "tohandle" and "handled".
			LocalVariables.putLocalVariables(true, new String[]{"tohandle"});
			this.showSubmitTaskCoordinate();
			break;
		 case CARDENTRYFLEXPANELAP1:
				// A card row opens the chooser only when the last entry fill cached
				// cardEntryClick=true.
				String cardEntryClick = getPageCache().get("cardEntryClick");
				if(null != cardEntryClick && Boolean.parseBoolean(cardEntryClick)){
					showChoosePage();
				}
			break;
		case CLICK_SHOW_NEXTNODE_LABEL:
			clickToShowNextNode();
			break;
		default:
			break;
		}
	}

	private void clickToShowNextNode(){
		// Reveals the next node on demand when precomputation is off, and only for approve: the
		// guide hides, the entry shows, "true" is cached under the switch key so getConfig reports
		// on for the rest of the page, and the panel is computed with a null context. The decision
		// must have three segments.
		if(getConfig()){ //已开启预计算时下一步节点已展示
			return;
		}
		String decision = this.getModel().getValue(COMBO_DECISION).toString();
        String auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
        if ("approve".equals(auditType)) { //针对通过，去掉引导展示，展示下一步节点
            this.getView().setVisible(Boolean.FALSE, CLICK_SHOW_NEXTNODE_PANEL);
            this.getView().setVisible(Boolean.TRUE, ENTRYENTITY_NEXTNODE, NEXTNODE_TITLE);

                this.getPageCache().put(REDIS_NEXTNODE_SHOW_STATUS,"true");
                this.showNextNodePanel(decision,null);

        }
	}
	
    @Override
    public void signCallback(SignCallbackEvent evt) {
    	// Only a successful signature leads to doSubmit; signSucess is cached for the submit path.
    	boolean signSucess = ApprovalPluginUtil.isSignCallBackSucess(evt, this.getView());
		if(signSucess){
			this.getPageCache().put("signSucess", "true");
			doSubmit();
		}
    }
	  
	 
	  
	 /**@taskCenter
     * 提交审批前的校验
     */
    private void beforeShowSubmitApprovalFunc() {
		// Pre-submit gate; each check stops on failure, in this order: reject inside a fork
		// another branch already rejected, suspended task, user not a participant, and pending
		// coordination records, which ask for confirmation and resume via
		// callBack_isContainUndoCoordinate. A reject is recognised by the value ending in _reject
		// or _forceReject, i.e. audit type reject or forceReject.
		String decisionStr = (String)this.getModel().getValue(COMBO_DECISION);
		if(WfUtils.isNotEmpty(decisionStr) && (decisionStr.endsWith("_reject") || decisionStr.endsWith("_forceReject"))){
			Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
			if(WfUtils.isNotEmpty(processInstanceId)){
				String taskdefinitionkey = getPageCache().get("taskdefinitionkey");
				boolean removeReject = getTaskService().judgeForkTaskCanReject(processInstanceId, taskdefinitionkey);
				if(removeReject){
					this.getView().showTipNotification(ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。",
							"ApprovalPagePluginNew_22", "bos-wf-formplugin",new Object[0]),3000);
					return;
				}
			}
		}
		
		
    	String taskId = getPageCache().get("taskid");

    	if(TaskUtils.isTaskSuspended(Long.valueOf(taskId))){
    		this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。",
    				"ApprovalPagePluginNew_25", "bos-wf-formplugin",new Object[0]));
    		return;
    	}
    	// The participant check is done here against the task id and current user, separately from
    	// canDoOperation in click.
    	boolean isParticipant = CoordinateRecordUtil.isParticipant( Long.valueOf(taskId),RequestContext.get().getUserId(),"participant");
    	
    	if(!isParticipant){
    		this.getView().showErrorNotification(WFMultiLangConstants.getIsNotTaskParticipant());
    		return;
    	}
    	
		boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
		if(isExistUndoCoordinateRecord){
			this.getView().showConfirm(String.format(ResManager.loadKDString("当前任务包含未处理的%s任务，是否继续提交？",
					"ApprovalPagePluginNew_19", "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getCoordinateName()),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBack_isContainUndoCoordinate"));
			return;
		}
		
		showSubmitApprovalFunc();
		
	}
        
    private void postDiscussions() {
	        // Opens a Yunzhijia group chat with the other participants of the parent task. The
	        // current user is removed by value, e.g. participants [101, 102] with user 101 leave
	        // [102], and the remaining ids are turned into open ids. If nobody remains or no open
	        // id is found, a tip says no group can be created.
	        String businesskey=super.getPageCache().get("businesskey");
	        Long taskid = WfUtils.normalizeId(super.getPageCache().get("taskid"));
	    	YzjChat yzjChat = (YzjChat)this.getControl("yzjchatap");
	    	yzjChat.setYzjParameter(businesskey, String.valueOf(taskid), "wf_taskCenter");
	    	
	    	Long currentId=Long.parseLong(RequestContext.get().getUserId());
	    	List<HistoricIdentityLinkEntity> entitys = getTaskService().getHiParticipantByParentTaskId(Long.parseLong(getPageCache().get("parenttaskid")));
	    	boolean canPostDiscussions = false;
	    	if(WfUtils.isNotEmptyForCollection(entitys)){
	        	List<Long> userIds = new ArrayList<Long>(entitys.size());
	        	for(HistoricIdentityLinkEntity entity : entitys){
	        		userIds.add(entity.getUserId());
	        	}
	        	if(userIds.contains(currentId)){
	        		userIds.remove(currentId);
	        	}
	        	if(userIds.size() > 0){
		        	List<String> openIdsList = this.getTaskService().getUserOpenIdsByIds(userIds);
		        	if(openIdsList != null && openIdsList.size() > 0){
		        		canPostDiscussions = true;
		        		yzjChat.openChat(openIdsList.toArray(new String[openIdsList.size()]), ResManager.loadKDString("会审讨论组", "ApprovalPagePluginNew_11", "bos-wf-formplugin",new Object[0]));
				 
		        	}
	        	}
	    	}
	    	if(!canPostDiscussions){
	    		this.getView().showTipNotification(ResManager.loadKDString("当前节点参与人只有本人，不能创建讨论组。", "ApprovalPagePluginNew_12", 
	    				"bos-wf-formplugin", new Object[0]),3000);
	    	}
    }
    /**@taskCenter
     * 显示转交页面用户f7选择功能
     */
    protected void showTransferPage(){
    	// Opens a single-select list of enabled users; the result returns under showTransferPage
    	// to setCloseTransferPageData.
    	String tips=String.format(ResManager.loadKDString("请选择%s人", "ApprovalPagePluginNew_2", 
				 "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName());
      	showBosUserForm(Boolean.FALSE,SHOWTRANSFERPAGE, tips,null);
    }
    
    /**
     * 转交、动态转交提交功能
     */
    protected void showSubmitTransferFunc(){
    	// Transfer submit needs setCloseTransferPageData to have cached the chosen user as JSON; a
    	// missing or empty entry is reported as no user chosen. A non-null name from
    	// showSubmitTransfer means success, and the page closes with "transferred to <name>".
    	String taskid=getPageCache().get("taskid");
    	if(TaskUtils.isTaskSuspended(Long.valueOf(taskid))){
    		this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。",
    				"ApprovalPagePluginNew_27", "bos-wf-formplugin",new Object[0]),WfConfigurationUtil.getTransferName()));
    		return;
    	}
    	String tips = String.format(ResManager.loadKDString("请选择%s人。", "ApprovalPagePluginNew_5", 
   				 "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName());
    	if(null==getPageCache().get(ApprovalPagePluginNew.SETCLOSETRANSFERPAGEDATAKEY)){
    		this.getView().showErrorNotification(tips);
    		return;
    	}
		Map<String, Object> returnData= (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache()
																									.get(ApprovalPagePluginNew.SETCLOSETRANSFERPAGEDATAKEY), Map.class);   
    	if(0 == returnData.size()){
    		this.getView().showErrorNotification(tips);
    		return;
    	}

		ILocaleString transferopinion = (ILocaleString)this.getModel().getValue(MSG_TRANSFER);
		Boolean transferSubscribe = (Boolean)this.getModel().getValue(SUBSCRIBE_TRANSFER);
		String transfererName=super.showSubmitTransfer(returnData,taskid,transferopinion, transferSubscribe);
		if(null != transfererName){
			showClosePage(String.format(ResManager.loadKDString("已成功%1$s给%2$s。", "ApprovalPagePluginNew_37", 
					"bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName(),transfererName));
		}
    }

	/**
     * 最终提交功能<br/>
     *
     */
    private void showSubmitApprovalFunc() {
    	// Final gate before doSubmit. Manual audit points must all be marked and failed ones must
    	// carry a reason, and their results are then saved; a sensitive-field change may open a
    	// form and stop here; an empty or placeholder decision shows a radio tip or a combo field
    	// tip plus a notification. Both confirm callbacks re-enter this method, so the checks run
    	// again after each confirmation.
    	DynamicObjectCollection auditPointEntryEntities = this.getModel().getEntryEntity("entryentity_auditpoint");
		if (auditPointEntryEntities != null && !auditPointEntryEntities.isEmpty()) {
			// The names gathered here only fill the messages; the two boolean checks below decide.
			Map<String,String> auditPointValidInfo = getAuditPointValidInfo(auditPointEntryEntities);
			if (!isAllMarked(auditPointEntryEntities)) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("请标注审批要点手动检查项“%s”的检查结果。", "ApprovalPagePluginNew_14", 
								"bos-wf-formplugin", new Object[0]), auditPointValidInfo.get("checkResultInfo")));
				return;
			}
			if (!isAllInstructe(auditPointEntryEntities)) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("请填写审批要点手动检查项“%s”的未通过原因。", "ApprovalPagePluginNew_15", 
								"bos-wf-formplugin", new Object[0]), auditPointValidInfo.get("failedReasonInfo")));
				return;
			}
			updateAuditPoints(auditPointEntryEntities);
		}
    	String decisionStr = (String)this.getModel().getValue(ApprovalPagePluginNew.COMBO_DECISION);
		TaskHandleContext context=getTaskHandleContext();
		UserTask element= context.getFlowElement();
		String nodeType = element.getType();
		if(ApprovalPluginUtil.senstiveFieldChangeShowForm(this.getView(),this,this.getTaskService(),this.getAuditType(decisionStr),
				"pc",nodeType)){
			return;
		} 

        // The decision is checked after the audit points are saved, so those saves happen even
        // when submission then stops for a missing decision.
        Object checkedValueDecision = this.getModel().getValue(ApprovalPagePluginNew.COMBO_DECISION);
        if(WfUtils.isEmptyString(checkedValueDecision)|| ApprovalPagePluginNew.COMBO_DECISION_ERROR_VALUE.equals(checkedValueDecision)){
    		
    		
    		String designPattern = WfConfigurationUtil.getConfigValue("designpattern");
			if(WfUtils.isEmpty(designPattern)){
				designPattern = "selectpattern";
			}
    		//自定义单选框也需要校验，提示
			if("radiopattern".equals(designPattern)){
                this.getView().setVisible(Boolean.TRUE, SELECTDESIGNTIP);
			}else{
				FieldTip fieldTip = new FieldTip();
				fieldTip.setFieldKey(COMBO_DECISION);
				fieldTip.setLevel(FieldTip.FieldTipsLevel.Warning);
				fieldTip.setSuccess(false);
				fieldTip.setTipsType(FieldTip.FieldTipsTypes.notNull);
		        fieldTip.setTip(ResManager.loadKDString("审批决策不能为空", "ApprovalPagePluginNew_31", 
		        		"bos-wf-formplugin", new Object[0]));
		        DeleteRule deleteRule = new DeleteRule();
		        deleteRule.setAction("isChange");
		        List<String> filedList = new ArrayList<String>(1);
		        filedList.add(COMBO_DECISION);
		        deleteRule.setFields(filedList);
		        fieldTip.setDeleteRule(deleteRule);
				this.getView().showFieldTip(fieldTip);
			}
    		this.getView().showTipNotification(ResManager.loadKDString("请在任务处理页签中选择您的审批决策，如：同意、驳回等。",
    				"ApprovalPagePluginNew_28", "bos-wf-formplugin", new Object[0]));
    		return;
    	}
        // Registers tohandle and handled in LocalVariables before submitting.
        LocalVariables.putLocalVariables(true, new String[]{"tohandle", "handled"});
        doSubmit();
    }

	private Map<String, String> getAuditPointValidInfo(DynamicObjectCollection auditPointEntryEntities) {
		// Collects, each followed by a space, the display names of rows that need marking but are
		// unconfirmed or blank, and of rows that need a reason, failed and have none. Example: A
		// (needs mark, blank) and B (needs reason, failed, no reason) give checkResultInfo "A "
		// and failedReasonInfo "B ".
		Map<String,String> auditPointValidInfo = new HashMap<>();
		StringBuilder checkResultNotify = new StringBuilder();
		StringBuilder failedReasonNotify = new StringBuilder();
		for (int i = 0; i < auditPointEntryEntities.size(); i++) {
			Boolean isNeedMark = ((DynamicObject)auditPointEntryEntities.get(i)).getBoolean("isneedmark");
			String checkResult = ((DynamicObject)auditPointEntryEntities.get(i)).getString("combo_ispass");
			if ( isNeedMark 
					&& (AuditPointCheckResult.UNCONFIRMED.getNumber().equals(checkResult) 
							|| WfUtils.isEmpty(checkResult))) {
				String displayName = ((DynamicObject)auditPointEntryEntities.get(i)).getString("displayname");
				checkResultNotify.append(displayName).append(' ');
			}
			Boolean isNeedReason = ((DynamicObject)auditPointEntryEntities.get(i)).getBoolean("isneedreason");
			ILocaleString failedReason = ((DynamicObject)auditPointEntryEntities.get(i)).getLocaleString("failedreason");
			if (isNeedReason && WfUtils.isEmpty(failedReason) && AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
				String displayName = ((DynamicObject)auditPointEntryEntities.get(i)).getString("displayname");
				failedReasonNotify.append(displayName).append(' ');
			}
		}
		auditPointValidInfo.put("checkResultInfo", checkResultNotify.toString());
		auditPointValidInfo.put("failedReasonInfo", failedReasonNotify.toString());
		return auditPointValidInfo;
	}

	private boolean isAllMarked(DynamicObjectCollection auditPointEntryEntities) {
		// False at the first row that needs a mark and is unconfirmed or blank; an empty
		// collection gives true.
		boolean isAllMarked = true;
		for (DynamicObject auditPointEntryEntity : auditPointEntryEntities) {
			Boolean isNeedMark = auditPointEntryEntity.getBoolean("isneedmark");
			String checkResult = auditPointEntryEntity.getString("combo_ispass");
			if (isNeedMark 
					&& (AuditPointCheckResult.UNCONFIRMED.getNumber().equals(checkResult) 
							|| WfUtils.isEmpty(checkResult))) {
				isAllMarked = false;
				break;
			}
		}
		return isAllMarked;
	}

	private boolean isAllInstructe(DynamicObjectCollection auditPointEntryEntities) {
		// False if any row needs a reason, failed and has an empty reason; an empty collection
		// gives true.
		boolean isAllInstructe = true;
		for (DynamicObject auditPointEntryEntity : auditPointEntryEntities) {
			String checkResult = auditPointEntryEntity.getString("combo_ispass");
			Boolean isNeedReason = auditPointEntryEntity.getBoolean("isneedreason");
			ILocaleString failedReason = auditPointEntryEntity.getLocaleString("failedreason");
			if (isNeedReason && WfUtils.isEmpty(failedReason) && AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
				isAllInstructe = false;
			}
		}
		return isAllInstructe;
	}

	private void updateAuditPoints(DynamicObjectCollection auditPointEntryEntities) {
		// Loads each audit-point instance by id, copies the check result and, for failures, the
		// reason on manual-check rows, stamps the current user as assignee on every row and saves
		// it. Runs only after both checks passed.
		RepositoryService service = getRepositoryService();
		String currentUserId = RequestContext.get().getUserId();
		for (DynamicObject auditPointEntryEntity : auditPointEntryEntities) {
			Long auditPointsInsId = auditPointEntryEntity.getLong("auditpointinsid");
			AuditPointInstanceEntity auditPointInstanceEntity = 
					(AuditPointInstanceEntity) service.findEntityById(auditPointsInsId, "wf_auditpointinstance");
			if (AuditPointType.MANUALCHECKS.getNumber().equals(auditPointEntryEntity.getString("auditpoint_type"))){
				String checkResult = auditPointEntryEntity.getString("combo_ispass");
				auditPointInstanceEntity.setCheckResult(checkResult);
				if (AuditPointCheckResult.FAILED.getNumber().equals(checkResult)) {
					ILocaleString failedReason = auditPointEntryEntity.getLocaleString("failedreason");
					auditPointInstanceEntity.setFailedReason(failedReason);
				}
			}
			auditPointInstanceEntity.setAssigneeId(Long.valueOf(currentUserId));
			ILocaleString assigneeName = WfUtils.findUserName(Long.valueOf(currentUserId));
			auditPointInstanceEntity.setAssigneeName(assigneeName);
			service.saveOrUpdateEntity(auditPointInstanceEntity);
		}
	}

    /**
     * 关闭页面并刷新父页面
     * @param message
     */
    protected void showClosePage(String message) {

		// ApprovalPluginUtil may take over the close entirely. Otherwise a null message becomes
		// "Operation succeeded" unless isClose=true; closeType=closeWin and the ordinary case go
		// through showClosePageNormal, while pages from Yunzhijia, a view share link (ado=view) or
		// WeLink switch to the progress-bar flow that reloads the page read-only.
		boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(true, getView());
        if(success){
        	return;
        }

    	FormShowParameter parameter = this.getView().getFormShowParameter();
    	
    	String isCloseStr=getPageCache().get("isClose");
    	boolean isClose = WfUtils.isEmpty(isCloseStr) ? false:Boolean.valueOf(isCloseStr);
    	if(null == message && !isClose){
    		message = ResManager.loadKDString("操作成功。", "ApprovalPagePluginNew_24", "bos-wf-formplugin", new Object[0]);
    	}

    	if(super.isExpectValueFromParams("closeType", "closeWin")){
    		showClosePageNormal(message);
    		return;
    	}
    	

    	Object opParam_yzj = parameter.getCustomParam("fromyzj");
    	Object opParam_email = parameter.getCustomParam("ado");
    	if(WfUtils.isNotEmptyString(opParam_yzj)
				|| (WfUtils.isNotEmptyString(opParam_email) && "view".equals(opParam_email))//存在从分享链接打开的情况
				|| this.isFromWeLink()){
    		showClosePageForView(message);
    	}else{    		
    		showClosePageNormal(message);
    	}
    
	}
    
	private void showClosePageNormal(String message) {
		// With a device parameter, PC plus closeWin shows the message and asks the client to close
		// the browser window 500 ms later through clientCallBack; with no message nothing is shown
		// and no close is requested. Other devices go to the progress-bar flow. Without a device,
		// the message is shown on a message-centre parent, the model is marked unchanged and the
		// view closes.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object device = parameter.getCustomParam("device");
		if(null != device){
			String closeType = (String)parameter.getCustomParam("closeType");
			if("pc".equalsIgnoreCase(device.toString()) && "closeWin".equalsIgnoreCase(closeType)){
				if(WfUtils.isNotEmpty(message)){
					this.getView().showSuccessNotification(message);
					this.getView().addClientCallBack("closeExploreWindow",500);
				}
			}else{
    			showClosePageForView(message);
			}
		}else{
			if(WfUtils.isNotEmpty(message)){
	    		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
	    		if("wf_msg_center".equals(parentFormId)){
	    			IFormView parentView = this.getView().getParentView();
					if(null != parentView){
						parentView.showSuccessNotification(message);
					}
	    		}
			}
			getModel().setDataChanged(Boolean.FALSE);
	        this.getView().close();
		}   		
	}
    
	/**@taskCenter
	 * 关闭单据详情或工作流页面
	 */
	public void clientCallBack(ClientCallBackEvent e) {
		// Fired by the closeExploreWindow client callback scheduled in showClosePageNormal.
		ApprovalPluginUtil.closeExploreWindow(this.getView());
	}
 
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// For a real decision: restores or clears the participant override cached for the decision
    	// number, fires the decision event, shows or defers the next-node panel, decides on the
    	// choose-person icon and recall button, and refreshes the reject-back panel. An empty or
    	// placeholder decision hides the next-node and reject-back panels and clears the opinion
    	// for the placeholder unless auditCacheUnUsable is set.
    	super.propertyChanged(e);
	        IDataEntityProperty property = e.getProperty();
	        String propName = property.getName();
	        ChangeData[] changeData = e.getChangeSet();
	        // Only the first change in the set is read.
	        Object newValue = changeData[0].getNewValue();
            if (COMBO_DECISION.equals(propName)) {
                if(!WfUtils.isEmptyString(newValue)&& !COMBO_DECISION_ERROR_VALUE.equals(newValue)){
                    
    				String decisionParticipantCache=getPageCache().get(DECISIONPARTICIPANT);
    				Map<String, String> returnParticipantMap= new HashMap<String,String>();
    				if(decisionParticipantCache != null){
    					returnParticipantMap=(Map<String, String>) SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
    				}
    				String selectValue=null;
    				if(null!=newValue){
    					selectValue=newValue.toString();
    				}
		 	 	    // DECISIONPARTICIPANT maps decision number to a serialized override, e.g.
		 	 	    // {"A01": "..."}; switching back to A01 reinstates its override as
		 	 	    // participantvariable and shows the recall button.
		 	 	    String auditNum = selectValue.split("_and_")[1].equals("null") ? null : selectValue.split("_and_")[1];

    				if(returnParticipantMap!=null&&returnParticipantMap.get(auditNum)!=null){
    				   String returnParticipant=returnParticipantMap.get(auditNum);
    				   getPageCache().put("participantvariable", returnParticipant);
    				   getView().setVisible(true, new String[]{"btn_recallmodify"});
		   				getPageCache().put("btn_recallmodify", String.valueOf(Boolean.TRUE));

    				}else{
    					getPageCache().remove("participantvariable");
    					 getView().setVisible(false, new String[]{"btn_recallmodify"});
    					 getPageCache().remove("btn_recallmodify");
    				}

                    String auditType = selectValue.split("_and_")[2].equals("null") ? null : selectValue.split("_and_")[2];
                    //审批决策事件
                    fireApprovalDecisionCustomEvent(selectValue);
                    // For approve, precomputation decides between computing the panel now and
                    // showing the guide with the "next node" title reset.
                    if("approve".equals(auditType)){ //通过时按配置决定是否直接展示下一步节点
                        if(getConfig()){
							this.getView().setVisible(Boolean.TRUE, ENTRYENTITY_NEXTNODE, NEXTNODE_TITLE);
							this.getView().setVisible(Boolean.FALSE, CLICK_SHOW_NEXTNODE_PANEL);
							this.showNextNodePanel((String)newValue,null);
						}else {
                            this.getView().setVisible(Boolean.FALSE, ENTRYENTITY_NEXTNODE, NEXTNODE_TITLE);
                            this.getView().setVisible(Boolean.TRUE, CLICK_SHOW_NEXTNODE_PANEL,NEXTNODE_TITLE);
                            Label labelapNextnode = this.getControl(LABELAP_NEXTNODE);
                            labelapNextnode.setText(ResManager.loadKDString("下一步节点", "ApprovalPluginNew_5", "bos-wf-formplugin", new Object[0]));

                        }
                    }else{
                        this.getView().setVisible(Boolean.TRUE, ENTRYENTITY_NEXTNODE,NEXTNODE_TITLE);
                        this.getView().setVisible(Boolean.FALSE, CLICK_SHOW_NEXTNODE_PANEL);
						this.showNextNodePanel((String)newValue,null);
                    }
                    
                    String isShowOrHidePariticipant=getPageCache().get("isshoworhidepariticipant");
                    Boolean chooseStatus = false;
					AuditTask auditTask;
					if(context==null){
						auditTask = (AuditTask) getAuditTaskElements();
					}else{
						auditTask=(AuditTask)context.getFlowElement();
					}

					// Choose icon: if the node allows naming later participants and precomputation
					// is on, it shows only when the last entry fill left
					// isshoworhidepariticipant=true and the decision is approve; with
					// precomputation off, any approve shows it; if the node does not allow it, it
					// stays hidden.
					if(super.AllowNextPersonSettingStatus(auditTask)){
                        if(getConfig()){
							chooseStatus = isShowOrHidePariticipant != null
									&& Boolean.parseBoolean(isShowOrHidePariticipant) && "approve".equals(auditType);
						}else{

							 chooseStatus = "approve".equals(auditType);
						}
					}

                    // cardEntryClick is written here only for approve; for reject
                    // setEntryEntityForNextnode writes it.
                    if("approve".equals(auditType)){
						getPageCache().put("cardEntryClick", chooseStatus.toString());
					}
                    
                    this.getView().setVisible(chooseStatus,"imageap_showchoosepage");
                    String isShowOrHideRecallModify=getPageCache().get("btn_recallmodify");
                    if(isShowOrHideRecallModify != null && Boolean.parseBoolean(isShowOrHideRecallModify) && "approve".equals(auditType)){
                    	this.getView().setVisible(Boolean.TRUE, new String[]{"btn_recallmodify"});
                    }else{
                    	 this.getView().setVisible(Boolean.FALSE, new String[]{"btn_recallmodify"});
                    }

					String nextNodeId = getNextNodeId();
					showRejectBackToNode(auditType, nextNodeId);


                } else {
    				this.getView().setVisible(Boolean.FALSE, new String[]{ENTRYENTITY_NEXTNODE, NEXTNODE_TITLE});
					if(COMBO_DECISION_ERROR_VALUE.equals(newValue) && getPageCache().get("auditCacheUnUsable") == null){
						this.getModel().setValue(MSG_APPROVAL, null);
					}
    				this.getView().setVisible(Boolean.FALSE, new String[]{"backtonodepanel"});

                }
            }else if(RADIOGROUPFIELD_TASKDEAL.equals(propName)){
	            // approval redoes the panel swap through showTaskDeal(null); transfer shows the
	            // transfer panel; other values do nothing.
	            switch(newValue.toString()){
				case RADIOGROUPFIELD_TASKDEAL_APPROVAL:
					showTaskDeal(null);
					break;
				case RADIOGROUPFIELD_TASKDEAL_TRANSFER:
					this.showTransferPanel();
					break;
				default:
				}
			}
			else if(RADIOGROUPFIELD.equals(propName)){
				// Hides the "please choose" tip, then finds the decision whose number equals the
				// chosen radio and puts its full value in the combo, which the submit path and
				// other handlers read.
				this.getView().setVisible(Boolean.FALSE, SELECTDESIGNTIP);
				//自定义了单选框事件
				if(StringUtils.isNotBlank(getPageCache().get("decisionsInfoMap"))){
					Map<String,Object> decisionsInfoMap = (Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"),Map.class);
					List<Map<String,Object>> items = (List<Map<String,Object>>)decisionsInfoMap.get("decisionList");
					if(null == items || 0 == items.size()){
						return;
					}

					for( Map<String,Object> map: items){
						String designValue = (String)map.get("approvaldecisionvalue");
						String[] designValueArr = designValue.split("_and_");
						if(designValueArr[1].equals(newValue)){
							this.getModel().setValue(COMBO_DECISION, designValue);
						}
					}
				}
			}
			else if("textfield_nextnodevalue".equals(propName)){ //下一步节点参与人变化后，刷新退回至节点
                    // A changed next-node participant can change which node the reject-back panel
                    // offers, so it is refreshed from the current decision.
                    String checkedValue = (String)this.getModel().getValue(COMBO_DECISION);
                    String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
                    String nextNodeId = getNextNodeId();
                    //退回至
                    showRejectBackToNode(auditType,nextNodeId);
            }
        }
    
    //审批决策事件
    private void fireApprovalDecisionCustomEvent(String selectValue){
		// Decodes the decision into a DecisionOption and fires approvalDecisionCustomEvent for the
		// decisioneventflexpanel container. Example: "Agree_and_A01_and_approve" gives name Agree,
		// number A01, audit type approve, and "null" segments become null. Null, the placeholder
		// and values with fewer than three segments are ignored.
		logger.info(
				"kd.bos.workflow.taskcenter.plugin.ApprovalPagePluginNew.fireApprovalDecisionCustomEvent(String):"
						+ selectValue);
		if (null == selectValue || ApprovalPagePluginNew.COMBO_DECISION_ERROR_VALUE.equals(selectValue)
				|| selectValue.split("_and_").length < 3) {
			return;
		}

		DecisionOption option = new DecisionOption();
		option.setName(selectValue.split("_and_")[0].equals("null") ? null : selectValue.split("_and_")[0]);
		option.setNumber(selectValue.split("_and_")[1].equals("null") ? null : selectValue.split("_and_")[1]);
		option.setAuditType(selectValue.split("_and_")[2].equals("null") ? null : selectValue.split("_and_")[2]);

		String customEventKey = "approvalDecisionCustomEvent";
		ApprovalDecisionCustomEvent args = new ApprovalDecisionCustomEvent(this.getView(), customEventKey,
				customEventKey, null, option, "decisioneventflexpanel");
		FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
	}

	private String getNextNodeId() {
		// textfield_nextnodevalue holds _and_-joined segments and the second is the node id, e.g.
		// "x_and_N1" gives N1; empty text, fewer than two segments or "null" give null.
		String nextnodevalue = (String)this.getModel().getValue("textfield_nextnodevalue");

		if(WfUtils.isEmpty(nextnodevalue) || nextnodevalue.split("_and_").length < 2){
			return null;
		}

		String nextNodeId = nextnodevalue.split("_and_")[1].equals("null") ? null : nextnodevalue.split("_and_")[1];
		return nextNodeId;
	}


	public List<Map<String,Object>> buildDateItem(){
    	// Computes the next-node data items only when the cache holds none: buildPreCalculateParam
    	// feeds getNextUserTaskNode and its dataItems are cached as JSON; otherwise the cached
    	// JSON is parsed and returned.
    	if(this.getPageCache().get("dataItems") !=null){
    		return  (List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"), List.class);
		}
    	PreCalculateParam param = buildPreCalculateParam();
		Map<String, Object> nextUserTaskNode = super.getNextUserTaskNode(param.getAuditType(),param.getAuditNumber(),param.getAuditTask(),
				param.getBusinessKey(),param.getTaskid(),param.getTaskInfo());

    	List<Map<String,Object>>  dataItems = (List<Map<String, Object>>) nextUserTaskNode.get("dataItems");
		this.getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));
		return  dataItems;
	}

	public PreCalculateParam buildPreCalculateParam(){
		// Takes the decision number and type from the combo, the task id and business key from the
		// cache, and the audit element and task from the context when there is one. The combo must
		// hold a three-segment value.
		PreCalculateParam param=new PreCalculateParam();
        TaskHandleContext context=getTaskHandleContext();
		String checkedValue = (String)this.getModel().getValue(COMBO_DECISION);
		String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
		String auditNum = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
		AuditTask auditTask;
		if(context==null){
			auditTask = (AuditTask) getAuditTaskElements();
		}else{
			auditTask=(AuditTask)context.getFlowElement();
		}
		param.setAuditNumber(auditNum);
		param.setAuditType(auditType);
		param.setTaskid(Long.valueOf(getPageCache().get("taskid")));
		param.setBusinessKey(getPageCache().get("businesskey"));
		param.setAuditTask(auditTask);


		param.setTaskInfo(context==null? null:context.getTask());


    	return param;
	}

	private Map<String,String> getNextNodeIfo(String personScence,String nodeAssignValue){

    	// Builds scene, node list and title for the participant chooser. assign takes nodes from
    	// sceneNextNodeAssignValue, a JSON of node id to name kept in order: none configured sets
    	// errorinfo, one node gives "Specify [name] participants", several a generic title. only
    	// uses the data items: one item, or exactly one named audit-type item, gives the named
    	// title, otherwise a generic one. Other scenes leave the title null.
    	if(this.getPageCache().get("dataItems")==null){
    		this.buildDateItem();
		}
        List<Map<String,Object>>  dataItems=(List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("dataItems"), List.class);
    	Map<String,String> nextNodeInfo=new HashMap<String, String>();
    	String nextNodeText = null;
		String keyListValue = "";
		if("assign".equals(personScence)){//指定后续节点参与人
			nextNodeInfo.put("personsecne", "afterAssignNode");
			if(StringUtils.isBlank(nodeAssignValue)){
				nextNodeInfo.put("errorinfo", ResManager.loadKDString("当前节点未配置“允许指定后续参与人”的“后续节点“，请联系流程管理员。", "ApprovalPagePluginNew_34", "bos-wf-formplugin", new Object[0]));
			}else{
				Map<String,String> nextNodeObject=(Map<String,String>)SerializationUtils.fromJsonString(nodeAssignValue, Map.class);
				LinkedHashMap<String, String> selectNodeInfo = new LinkedHashMap<String, String>(nextNodeObject.size());
				String nodeTitle=null;
				for(Map.Entry<String, String> entry:nextNodeObject.entrySet()){
					String nodeId=entry.getKey();
					String nodeName=entry.getValue();
					nodeTitle=nodeName;
					selectNodeInfo.put(nodeId, nodeName);
				}
				keyListValue = SerializationUtils.toJsonString(selectNodeInfo);
				nextNodeInfo.put("selectnodes", keyListValue);
				// 只有一个节点的时候，显示各自的名称
				if(selectNodeInfo.size() == 1){
					nextNodeText = String.format(ResManager.loadKDString("指定[%s]参与人", APPROVALPAGEPLUGINNEW_38, 
							"bos-wf-formplugin", new Object[0]),nodeTitle);
				}else{
					nextNodeText =  ResManager.loadKDString("指定后续节点参与人", "ApprovalPagePluginNew_36", 
							"bos-wf-formplugin", new Object[0]);
				}
			}
		}else if("only".equals(personScence)){//指定下一步节点参与人
            nextNodeInfo.put("personsecne", "nextNode");
			if(dataItems!=null && dataItems.size()==1){
				HashMap<String, Object> dataItem=(HashMap<String, Object>) dataItems.get(0);
				nextNodeText= String.format(ResManager.loadKDString("指定[%s]参与人", APPROVALPAGEPLUGINNEW_38, "bos-wf-formplugin",
						  new Object[0]),(String)(dataItem.get("nextNodeText")));
			}else if(dataItems != null){
				List<String> nextNode = new ArrayList<String>(dataItems.size());
				for(Map<String, Object> dataItem : dataItems){
					String nodeName=(String)dataItem.get("nextNodeText");
					String nodeType=(String)dataItem.get("nextNodeType");
					//只统计审批类节点
					if(WfUtils.isAuditTypeNode(nodeType) && StringUtils.isNotEmpty(nodeName)){
						nextNode.add(nodeName);
					}
				}
				if(nextNode.size() == 1){
					nextNodeText = String.format(ResManager.loadKDString("指定[%s]参与人", APPROVALPAGEPLUGINNEW_38,
							"bos-wf-formplugin", new Object[0]), nextNode.get(0));
				}else{
					nextNodeText = ResManager.loadKDString("指定下一步节点参与人", "ApprovalPagePluginNew_35", "bos-wf-formplugin",
							new Object[0]);
				}
			}
		}
		nextNodeInfo.put("nextnodetitle", nextNodeText);
		return nextNodeInfo;
    }

    private void showChoosePage(){
    	// For approve: makes sure the next node is drawn, refuses when the last fill said no
    	// participant can be named, then opens the multi-select task-node handler list with
    	// process, task, scene and current override, returning to returnPersonCallBack. reject and
    	// forceReject open the reject-back chooser; other types do nothing.
    	String checkedValue = (String)this.getModel().getValue(COMBO_DECISION);
    	String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        if ((!getConfig()) && "approve".equals(auditType)){ //未展示下一步节点，先触发下一步节点绘制
			clickToShowNextNode();
		}
		if("approve".equals(auditType)){
			
			if(Boolean.FALSE.toString().equals(getPageCache().get("isshoworhidepariticipant"))){
				String tips=ResManager.loadKDString("当前节点不需要指定参与人。", "ApprovalPagePluginNew_40", 
         				 "bos-wf-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
           		return;
            }
			Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
    	    Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));//可能为null
			String businessKey=getPageCache().get("businesskey");
			String businessNum=getPageCache().get("entitynumber");
			String taskDefinitionKey = getPageCache().get("taskdefinitionkey");
			String personScence = getPageCache().get("allowNextPersonScene");
			String personWay = getPageCache().get("allowNextPersonWayAssign");
			String nodeAssignValue= getPageCache().get("sceneNextNodeAssignValue");
			Map<String, String> nextNodeInfo = getNextNodeIfo(personScence,nodeAssignValue);
			if(nextNodeInfo.get("errorinfo")!=null){
				this.getView().showTipNotification(nextNodeInfo.get("errorinfo"));
				return;
			}

			ListShowParameter para = ShowFormHelper.createShowListForm("bos_user", true);
			para.setCaption(nextNodeInfo.get("nextnodetitle"));
			//设置不显示标题
			para.setShowTitle(false);
			para.setShowFrequent(true);//显示常用
	    	para.setCustomParam("externalUserType", "all");//指定人时用all
		    para.setCustomParam("taskid", getPageCache().get("taskid"));
			para.setCustomParam("processdefinitionid", processDefinitionId);
			para.setCustomParam("processinstanceid", processInstanceId);
			para.setCustomParam("taskdefinitionkey", taskDefinitionKey);
			para.setCustomParam("personscence", nextNodeInfo.get(ApprovalPagePluginNew.FORMATPERSONSENCE));
			para.setCustomParam("personway", personWay);
			para.setCustomParam("nodeassignvalue", nextNodeInfo.get(SELECTNODES));
			para.setCustomParam("formnum", businessNum);
			para.setCustomParam("formid", businessKey);
			String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
			
			// The only scene passes the participant info cached per decision number under
			// nextparticipantinfo<number>; other scenes pass the clicked decision option as JSON.
			if("only".equals(personScence)){
				String nextParticipantInfo=getPageCache().get("nextparticipantinfo"+auditNumber);
				para.setCustomParam("nextparticipantinfo", nextParticipantInfo);
			}else{
	        	DecisionOption decisionOption = getClickDecisionOption(auditNumber);
	        	if(null != decisionOption){
		        	para.setCustomParam("decisionoption", SerializationUtils.toJsonString(decisionOption));
	        	}
	        }
            String  decisionParticipantCache=getPageCache().get(DECISIONPARTICIPANT);
            Map<String, String> returnParticipantMap= new HashMap<String,String>();
            if(decisionParticipantCache!=null){
                returnParticipantMap=(Map<String, String>) SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
            }
            
	     	String  auditNum= checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
            String returnParticipant=null;
		    if(returnParticipantMap!=null&&returnParticipantMap.get(auditNum)!=null){
			   returnParticipant=returnParticipantMap.get(auditNum);
		    }
            para.setCustomParam("participantvariable", returnParticipant);
	    	para.setMultiSelect(Boolean.TRUE);
	    	para.setFormId(WF_TASKNODEHANDLERLISTF7);
	        CloseCallBack callBack = new CloseCallBack(this, MODIFYPERSON);
	        para.setCloseCallBack(callBack);
	        this.getView().showForm(para);
    	}else if("reject".equals(auditType) || "forceReject".equals(auditType)){
    		showApprovalPageReject(checkedValue);
    	}
    }
    
    private Object[] getSelectedPersonValuesFormat(List<Object> finalValues){
    	// An empty list becomes null instead of an empty array.
    	return 0 == finalValues.size() ? null : finalValues.toArray(new Object[finalValues.size()]);
    }
    
    private void showBosUserForm(Boolean isMultiSelect,String closeCallBackName,String caption,String[] selectedPersonValues){
		showEnableBosUserForm(isMultiSelect,closeCallBackName,caption,selectedPersonValues);
    }
    
    private void showEnableBosUserForm(Boolean isMultiSelect,String closeCallBackName,String caption,String[] selectedPersonValues){
        // Passes an enable = '1' filter through ParticipantRangeUtil; when it returns no filter
        // parameter the list opens without one.
        ListShowParameter para = getBosUserFormParamter(isMultiSelect, closeCallBackName,caption,selectedPersonValues);
        List<QFilter> qFilter = new ArrayList<QFilter>();
		qFilter.add(new QFilter("enable", "=", '1'));
		ListFilterParameter listFilterParameter = ParticipantRangeUtil.getListFilterParameter(qFilter );
		if(listFilterParameter != null){
			para.setListFilterParameter(listFilterParameter);
		}
		this.showForm(para);
    }
    
    public ListShowParameter getBosUserFormParamter(Boolean isMultiSelect,String closeCallBackName,String caption,String[] selectedPersonValues){
        // Uses the bos_listf7 list form with a close callback named after the caller's action.
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackName);
        ListShowParameter para = ParticipantRangeUtil.getFormParameterForNormal(isMultiSelect, closeCallBack, caption, selectedPersonValues);
        para.setFormId("bos_listf7");
        return para;
    }
    
    private void showApprovalPageReject(String checkedValue){
    	//退回至 重新选择后续节点
    	String  auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
    	Map<String,Object> nextUserTaskNodeMap=(Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get(auditNumber+"pcMode"), Map.class);
    	List<Map<String,Object>>  nextNodeDataList = (ArrayList<Map<String,Object>> ) nextUserTaskNodeMap.get("dataItems");
    	String nextNodeMapByReject = getPageCache().get(auditNumber+"_currentrow");
    	Map<String,Object> nextNodeRejectMap=(Map<String,Object>)SerializationUtils.fromJsonString(nextNodeMapByReject, Map.class);
    	// 排除当前已选的节点
    	nextNodeDataList.remove(nextNodeRejectMap);
    	Map<String, Object> params  = new HashMap<String, Object>();
    	params.put(NEXTNODEDATALIST, nextNodeDataList);
    	params.put("processInstanceId", this.getPageCache().get("processInstanceId"));
    	params.put("auditNumber", auditNumber);
		showForm(WF_APPROVALPAGEREJECT,WF_APPROVALPAGEREJECT,
				ResManager.loadKDString("请选择驳回至的节点", "ApprovalPagePluginNew_1", "bos-wf-formplugin", new Object[0]), params);
    }
    
    // CloseCallBack回调
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	
    	// A dialog closed without return data triggers nothing; otherwise the action id picks the
    	// handler.
    	if(e.getReturnData()==null){
    		return;
    	}
		
		Object returnData = e.getReturnData();
		switch(e.getActionId()){
		case WF_APPROVALPAGEREJECT:
			handleApprovalPageRejectCallback(returnData);
			break;
		case MODIFYPERSON:
			modifyPersonCallBack(e);
			break;
		case SHOWCIRCULATIONPAGE:
			String ok = ResManager.loadKDString("传阅成功。", "AbstractFullApprovalPageUDPlugin_10", 
					"bos-wf-formplugin", new Object[0]);
			this.getView().showSuccessNotification(ok);
			break;
		case SHOWTRANSFERPAGE:
    		setCloseTransferPageData(returnData);
    		break;
    	case SHOWCOORDINATEPAGE:
			setCloseCoordinatePageData(returnData);
    		break;
        case "tasktransfercallback":
    		taskTransferCallback(returnData);
    		break;
		// Once the sensitive-field dialog is confirmed, the whole pre-submit gate runs again.
		case "WfSensitiveCallBackFlag":
        	boolean isConfirm = ApprovalPluginUtil.setCloseSensitiveFieldPageData(returnData,getPageCache());
			if(isConfirm){
        		beforeShowSubmitApprovalFunc();
        	}
            break;
		default:
			break;
		}
	}
	
    private void setCloseCoordinatePageData(Object returnData) {

		// Shows retmsg, and when the dialog reports a coordination task the page also closes with
		// that message.
		if(returnData instanceof JSONObject){
			JSONObject ret = (JSONObject)returnData;
			this.getView().showSuccessNotification(ret.getString("retmsg"));
			if( ret.getBoolean("is_taskcoordinate")){
				showClosePage(ret.getString("retmsg"));
			}

		}
	}
	
private void handleApprovalPageRejectCallback(Object returnData) {
		// Replaces the next-node entry with the single node picked in the reject dialog and caches
		// it as the current row for that decision number, so the next showApprovalPageReject
		// leaves it out.
		if( returnData instanceof Map){
			Map<String,Object> returnDataMap=(Map<String,Object>)returnData;
			Map<String,Object> nextNodeRejectMap=(Map<String,Object>)returnDataMap.get("nextNodeMapList");
			String auditNumber=(String)returnDataMap.get("auditNumber");
			List<Map<String, Object>> nextNodeMapList=new ArrayList<Map<String, Object>>();
			nextNodeMapList.add(nextNodeRejectMap);
			this.setEntryEntityForNextnode(nextNodeMapList, false);
		    getPageCache().put(auditNumber+"_currentrow",  SerializationUtils.toJsonString(nextNodeRejectMap ));
		}	
	}
   
   private void getUserInfo(List<String> userIds, List<Map<String, Object>> returnDataList) {
	   	 // Turns each non-blank id string into a row with a Long returnDataUserId and
	   	 // returnDataUserName; blank ids are skipped.
	   	 for(String userId:userIds){
			 if(StringUtils.isNotBlank(userId)){
				 Long formatUserId = Long.valueOf(userId);
				 String userserName=WfUtils.findUserName(formatUserId).getLocaleValue();
				 Map<String, Object> userInfo=new LinkedHashMap<String, Object>();
				 userInfo.put("returnDataUserId", formatUserId);
				 userInfo.put("returnDataUserName", userserName);
				 returnDataList.add(userInfo);
			 }
		}
   }
   
   private void modifyPersonCallBack(ClosedCallBackEvent e) {
       // Applies participants chosen in the handler list. The return maps selecteduser and
       // defaultuser to node key → user id lists; a ListSelectedRowCollection is ignored. Each
       // cached data item is rebuilt from the chosen users for its node, or else from its own
       // persons. Afterwards only nodes whose selection differs from the default become the
       // override for the current decision number; if none differ the override and
       // participantvariable are dropped.
       if((MODIFYPERSON.equals(e.getActionId())) && e.getReturnData()!= null && !(e.getReturnData() instanceof ListSelectedRowCollection)){
    	   Map<String, Map<String,List<String>>> returnInfo =(Map<String, Map<String,List<String>>>)e.getReturnData();
    	   Map<String, List<String>>selectRowInfo = returnInfo.get(SELECTEDUSER);
    	   if(selectRowInfo == null){
    		   return;
    	   }
    	   List<Map<String, Object>> dataItems=(List<Map<String, Object>>) SerializationUtils.fromJsonString(getPageCache().get("dataItems"), List.class);
		   int i=0;
		  for(Map<String, Object> dataItem:dataItems){
			    String nodeName=(String) dataItem.get("nextNodeValue");
                String  personId=(String)dataItem.get("nextDealPersonValueSb");
                // nextDealPersonValueSb is a "、"-joined id list, e.g. "101、102" gives ["101",
                // "102"].
                String[] personIds = personId.split("、");
				// Cached index of the candidate next node being rebuilt in this pass.
				getPageCache().put("selectPersonIndex", String.valueOf(i));//候选下一步节点的索引
				List<Map<String, Object>> returnDataList=new ArrayList<Map<String, Object>>();
				boolean	hasNodeInfo = false;
				if(selectRowInfo!=null&&selectRowInfo.get(nodeName)!=null){
				   List<String>userIds=selectRowInfo.get(nodeName);
				   getUserInfo(userIds, returnDataList);
				   hasNodeInfo = true;
				}else if(nodeName != null){
					List<String> userList = Arrays.asList(personIds);
					   getUserInfo(userList, returnDataList);
					   hasNodeInfo = true;
				}
				
				if(returnDataList!=null && hasNodeInfo){
					List<Map<String, Object>> pageDataItems = super.setCloseModifyPageDataItems(ENTRYENTITY_NEXTNODE, "textfield_nextnodevalue", returnDataList);
					this.setDataItems(pageDataItems);
					this.setEntryEntityForNextnode(pageDataItems, false);
				}
				 i++;
            }
		  //保存修改后的参与人
		  if( selectRowInfo!=null&&selectRowInfo.size()>0){
			   Map<String, List<String>> finalUserInfo=new LinkedHashMap<String, List<String>>();
			   Map<String, List<String>> defaultUserInfo=returnInfo.get(DEFAULTUSER);
			  //默认人员与被选中的人员一致时，不当做修改处理
			  for(Map.Entry<String, List<String>> finalNode:selectRowInfo.entrySet()){
			      String finalNodekey=finalNode.getKey();
			      List<String> tempUserList = finalNode.getValue();
			      if(defaultUserInfo!=null&&defaultUserInfo.get(finalNodekey)!=null){
			    	   List<String>defaultUserList=defaultUserInfo.get(finalNodekey);
			    	   // A node counts as changed when sizes differ, members or order differ, or
			    	   // both lists are empty. Example: default [101, 102] and selected [102, 101]
			    	   // have equal size and members but fail equals on order, so the node is kept
			    	   // as changed.
			    	   if(defaultUserList!=null&&(defaultUserList.size()!=tempUserList.size()||!tempUserList.containsAll(defaultUserList)||!defaultUserList.equals(tempUserList)||(defaultUserList.isEmpty() && tempUserList.isEmpty()))){
			    		   finalUserInfo.put(finalNodekey, tempUserList);
			    	  }
			      }else{
			    	  finalUserInfo.put(finalNodekey, tempUserList);
			      }
		  	   }
		   String decisionParticipantCache=getPageCache().get(DECISIONPARTICIPANT);
		   Map<String, String> returnParticipantMap= new HashMap<String,String>();
          if(decisionParticipantCache!=null){
              returnParticipantMap=(Map<String, String>) SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
          }
		   String checkedValue = (String)this.getModel().getValue(COMBO_DECISION);
		   if(finalUserInfo.size()>0&&checkedValue!=null){
			   getView().setVisible(Boolean.TRUE,new String[]{"btn_recallmodify"});
				getPageCache().put("btn_recallmodify", String.valueOf(Boolean.TRUE));
		     String participantCache=SerializationUtils.toJsonString(finalUserInfo);
		     // The key is the decision number (second segment), matching how propertyChanged and
		     // showChangePersonRecall look overrides up.
		     String auditType = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
		     returnParticipantMap.put(auditType, participantCache);
		     getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
		     getPageCache().put("participantvariable", participantCache);
		   }else if(checkedValue!=null){
			     String auditType = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
		        if(returnParticipantMap.get(auditType)!=null){
		        	returnParticipantMap.remove(auditType);
		        	getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
		        }
		        getPageCache().remove("participantvariable");
		        
		   }
		 }
      }
    }

    /**
     * @param dataItems
     */
    protected void setDataItems(List<Map<String, Object>> dataItems) {
    	// Keeps two caches in step: dataItems, and the dataItems member of the
    	// "<auditNumber>pcMode" map, where auditNumber is the one showNextNodePanel cached; that
    	// pcMode entry must already exist.
    	getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));
    	String auditNumber = getPageCache().get("auditNumber");
    	Map 	nextUserTaskNodeMap=(Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get(auditNumber+"pcMode"), Map.class);
    	nextUserTaskNodeMap.put("dataItems", dataItems);
    	getPageCache().put(auditNumber+"pcMode", SerializationUtils.toJsonString(nextUserTaskNodeMap));
	}

	private void taskTransferCallback(Object returnData){
   	 	// A non-blank details text from the transfer dialog is shown as an error; otherwise the
   	 	// page closes with "Transfer succeeded".
   	 	Map<String,String> returnInfo=(Map<String,String>)returnData;
   	 	if(returnInfo == null ){
   	 		return;
   	 	}
   	 	String details=returnInfo.get("details");
   	 	if(StringUtils.isNotBlank(details)){
   	 		this.getView().showErrorNotification(details);
   	 		return;
   	 	}
		String message = ResManager.loadKDString("转交成功。", "AbstractFullApprovalPageUDPlugin_11", 
				"bos-wf-formplugin", new Object[0]);
		showClosePage(message);
    }
        
   
        
	private void setCloseTransferPageData(Object returnData) {
		// Maps the selection to rows, adds avatars from the task service and fills the transfer
		// entry. An empty selection shows the "choose a person" error.
		List<Map<String, Object>> returnDataList=getReturnDataFromBosUser(returnData, SHOWTRANSFERPAGE);
		if(0 == returnDataList.size()){
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%s人。", "ApprovalPagePluginNew_5", 
					 "bos-wf-formplugin", new Object[0]),WfConfigurationUtil.getTransferName()));

			return;
		}
		
        String avatar=null;
        Object userId = null;
		Map<String, Object> userInfos = null;
		for(Map<String, Object> returnDataMap:returnDataList)
        {
			userId=returnDataMap.get("returnDataUserId");
            if(WfUtils.isNotEmptyString(userId)){
            	userInfos = super.getTaskService().getUserInfosByUserId(Long.valueOf(userId.toString()));
                avatar = userInfos.get("avatar").toString();
            }
        	returnDataMap.put("avatar", avatar);

		}
		setEntryEntityForTransfer(returnDataList);
		// Only the first row is cached, so the transfer submit uses a single target user.
		getPageCache().put(ApprovalPagePluginNew.SETCLOSETRANSFERPAGEDATAKEY, SerializationUtils.toJsonString(returnDataList.get(0)));
	}
	
	protected List<Map<String, Object>> getReturnDataFromBosUser(Object returnData,String showPageType){
		// Turns list-selection rows into returnDataUserId/returnDataUserName maps by loading each
		// bos_user record for its id and name. A null or empty selection returns an empty list,
		// and more than 90 rows show a tip and return an empty list. For showModifyPage all
		// selected keys are cached through setPageCacheForAllPersonList and compared with
		// selectedPersonValueForCurrent.
		List<Map<String, Object>> returnDataList=new ArrayList<Map<String, Object>>();
		ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;
		if(null != collection){
			int valueLength = collection.size();
			if( 0 == valueLength){
				return 	returnDataList;
			}
			if( valueLength > 90){
				this.getView().showTipNotification( 
						ResManager.loadKDString("当前设置参与人过多，不能超过90人，请重新设置。",
								"ApprovalPagePluginNew_30", "bos-wf-formplugin", new Object[0]));
				return 	returnDataList;
			}
			Object returnPkValue = null;
			Object returnName= null;
			Object returnId = null;
			Map<String, Object> returnDataMap =null;
			Map<String,Object> noRepeatMap=new HashMap<String,Object>();
			DynamicObject model = null;
			List<String> returnDatas=new ArrayList<String>();
			List<Object> returnList = new ArrayList<Object>();
			MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
			for (ListSelectedRow selectedRow : collection) {
				returnDataMap = new HashMap<String, Object>();
 				returnPkValue = selectedRow.getPrimaryKeyValue();
				model = this.getModel().loadReferenceData(dt,returnPkValue);
				returnId = model.get("id");
                returnList.add((Long) returnPkValue);
				if(WfUtils.isNotEmptyString(returnId)){//且不包含已选的
					if(!noRepeatMap.containsValue(returnId)){
						noRepeatMap.put("returnDataUserId", returnId);
						returnName = model.get("name");
				    	returnDataMap.put("returnDataUserId", returnId);
				    	// A blank name becomes an empty string.
				    	returnDataMap.put("returnDataUserName", WfUtils.isEmptyString(returnName) ? "":returnName.toString());
				    	returnDataList.add(returnDataMap);
						returnDatas.add(String.valueOf(returnPkValue));
					}
				}
			}
    			if(SHOWMODIFYPAGE.equals(showPageType)){//保存下本次选择的返回值，防止出现点击修改的时候选人重置
					setPageCacheForAllPersonList(returnList);
    				String selectedPersonValueForCurrentString=getPageCache().get("selectedPersonValueForCurrent");
    				if(WfUtils.isNotEmpty(selectedPersonValueForCurrentString)){
    					List selectedPersonValueForCurrent=(List)SerializationUtils.fromJsonString(selectedPersonValueForCurrentString, List.class);
    					if(Arrays.equals(getSelectedPersonValuesFormat(selectedPersonValueForCurrent), returnDatas.toArray())){
    						return returnDataList;
						}
    				}
    			}
    		}
		logger.info("returnDataList:"+returnDataList);
		return returnDataList;
    }
    
    protected void showFeedbackInfo(){
    	// Without a live task (isTaskExist false or absent) the feedback panel is hidden;
    	// otherwise the feedback is fetched and the entry refilled.
    	boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
    	if(!isTaskExist){
    		this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap9"});
    		return;
    	}
    	
    	List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
    	setEntryEntityForFeedback(feedbackInfos);
    }
    
    /**@taskCenter
     * 沟通记录表撤回功能
     */
    protected void showFeedbackRecallFunc(){
		// Deletes the selected feedback row by its stored id and reloads the list.
		DynamicObject object=getSelectRowData(ENTRYENTITY_FEEDBACK);
		String feedbackId=(String) object.get("textfield_feedbackid");
		super.deleteFeedbackInfoById(feedbackId);
		this.showFeedbackInfo();
    }
    
    /**@taskCenter
     * 沟通记录表提交功能
     */
    protected void showSubmitFeedbackFunc(){
    	// Whitespace-only text counts as empty; after saving, the list is reloaded and the input
    	// cleared.
    	ILocaleString feedbackMsg = (ILocaleString)this.getModel().getValue(MSG_FEEDBACK);
    	if(WfUtils.isEmpty(feedbackMsg) || WfUtils.isEmpty(feedbackMsg.getLocaleValue().trim())){
    		this.getView()
    			.showMessage(ResManager.loadKDString("请输入附加说明。", 
    					"ApprovalPagePluginNew_6", "bos-wf-formplugin",new Object[0]));
    		return;
    	}

		super.saveFeedbackInfo(feedbackMsg);
    	this.showFeedbackInfo();
    	this.getModel().setValue(MSG_FEEDBACK, null);
    }
    
    protected void showChangePersonRecall(){
    	//清除已缓存的修改参与人
    	String  decisionParticipantCache=getPageCache().get(DECISIONPARTICIPANT);
        // Undoes participant edits: drops the override for the current decision number, puts each
        // originalDatas item (node key → original item) back into dataItems in place of the item
        // with the same nextNodeValue, then rebuilds next-node rows for audit-type nodes from
        // their original persons. The recall button is hidden and its flag cleared at the end in
        // every case.
        Map<String, String> returnParticipantMap= new HashMap<String,String>();
        if(decisionParticipantCache!=null){
            returnParticipantMap=(Map<String, String>) SerializationUtils.fromJsonString(decisionParticipantCache,Map.class);
            String checkedValue=(String)this.getModel().getValue(COMBO_DECISION);
    		String auditNum= checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
		    if(returnParticipantMap.get(auditNum)!=null){
	    	    returnParticipantMap.remove(auditNum);
	    	    getPageCache().put(DECISIONPARTICIPANT, SerializationUtils.toJsonString(returnParticipantMap));
	    	    getPageCache().remove("participantvariable");
	        }
        }
		
    	if(getPageCache().get("originalDatas") != null &&  getPageCache().get("dataItems")!=null ){
            List<Map<String,Object>>  originalDatas=(List<Map<String, Object>>) SerializationUtils.fromJsonString(getPageCache().get("originalDatas"), List.class);
            List<Map<String,Object>>  dataItems=(List<Map<String, Object>>) SerializationUtils.fromJsonString(getPageCache().get("dataItems"), List.class);
            if(originalDatas !=null && originalDatas.size()>0&&dataItems!=null){
            	for(Map<String,Object> originalMap:originalDatas){
            		for(Map.Entry<String, Object> originalInfo:originalMap.entrySet()){
            			String originalTaskKey=originalInfo.getKey();
            			Map<String,Object> selectData=(Map<String,Object> )originalInfo.getValue();
            			// ListIterator remove followed by add replaces the element in place during
            			// iteration without a concurrent-modification error.
            			ListIterator<Map<String, Object>> dataItemsIterator = dataItems.listIterator();
               		    while (dataItemsIterator.hasNext()) {
               		    	Map<String, Object> dataItem = dataItemsIterator.next();
               		    	String dataTaskKey=(String) dataItem.get("nextNodeValue");
               		    	if(originalTaskKey!=null&&originalTaskKey.equals(dataTaskKey)){
               		    		dataItemsIterator.remove();
               		     		dataItemsIterator.add(selectData);
               		    	}
               		    }
              		}
  			    }
            }
            int i=0;
            if(dataItems!=null){
            	for(Map<String, Object> dataItem:dataItems){
                    String  personId=(String)dataItem.get("nextDealPersonValueSb");
		            String nodeType=(String) dataItem.get("nextNodeType");
		            String[] personIds = personId.split("、");
        			getPageCache().put("selectPersonIndex", String.valueOf(i));//候选下一步节点的索引
        			List<Map<String, Object>> returnDataList=new ArrayList<Map<String, Object>>();
        			List<String> userList = Arrays.asList(personIds);
        			getUserInfo(userList, returnDataList);
        			if(userList!=null&&returnDataList!=null && nodeType != null && WfUtils.isAuditTypeNode(nodeType)){
        				List<Map<String, Object>> pageDataItems = super.setCloseModifyPageDataItems(ENTRYENTITY_NEXTNODE, "textfield_nextnodevalue", returnDataList);
        				this.setDataItems(pageDataItems);
        				this.setEntryEntityForNextnode(pageDataItems, false);
        			}
        			i++;
                }
            }
        }
    	getView().setVisible(Boolean.FALSE,new String[]{"btn_recallmodify"});
		getPageCache().remove("btn_recallmodify");
   }
    
    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// callBack_withdraw (task missing) sets closeType=closeWin and closes. For other ids only
		// Yes or OK continue: a validator confirm records
		// confirmCallBackIdForValidator<operation>=true, isSubmitWhenNoNextPerson stores the
		// answer, and the pending-coordination confirm goes straight on; each of these re-runs
		// showSubmitApprovalFunc.
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();

		if(callBackId.equals("callBack_withdraw")){
    		FormShowParameter parameter = this.getView().getFormShowParameter();
    		parameter.setCustomParam("closeType", "closeWin");
    		showClosePage(null);
    		return;
    	}
		
		Boolean callBackSure=(MessageBoxResult.Yes== callBackResult || MessageBoxResult.OK == callBackResult) ? true :false ;
        if(null != callBackSure && callBackSure){
        	if(callBackId.equals("confirmCallBackIdForValidator")){
        		//提交表单之前的校验处理过，仅针对提交动作
        		String operation = getPageCache().get("confirmCallBackIdForValidator");//按钮的key/方法
        		getPageCache().put("confirmCallBackIdForValidator"+operation, String.valueOf(Boolean.TRUE));
        		
        		this.showSubmitApprovalFunc();
        	}else if(callBackId.equals("isSubmitWhenNoNextPerson")){
        		getPageCache().put(callBackId, callBackSure.toString());
        		this.showSubmitApprovalFunc();
        		
        	}else if(callBackId.equals("callBack_isContainUndoCoordinate")){
        		this.showSubmitApprovalFunc();
        	}
        }
	}
    
    /**
     * 功能描述：设置下一节点参与人
     * @param entryData
     */
    @SuppressWarnings("unchecked")
	protected void setEntryEntityForNextnode(List<Map<String, Object>> entryData, boolean isEmpty) {
    	// Rebuilds the next-node card entry. The avatar shows for rows that are not autoNode, not
    	// an end event and have person text. For approve the participant link starts from the
    	// cached isShowHref, is turned off for non-audit or join nodes, on for SSC-prefixed or
    	// EndNoneEvent nodes in the assign scene, then checked against the node's next-person
    	// setting; for reject the reject-status link follows isShowHref. The last row's link
    	// result is cached as isshoworhidepariticipant.
    	IDataModel model = this.getModel();
    	//清理之前数据
    	String entryName = ENTRYENTITY_NEXTNODE;
    	super.showClearEntryEntity(model, entryName);
    	int i = 0;
    	Boolean isShowPicturefieldNextnode = Boolean.FALSE;
    	Boolean isShowImageapQuestion = Boolean.FALSE;
    	String showText = null;
    	CardEntry cardEntry =this.getView().getControl(ENTRYENTITY_NEXTNODE);
    	boolean isShowHref=Boolean.parseBoolean(getPageCache().get("isShowHref")); //初始加载，默认值
    	String auditType = null;
    	if (entryData != null && 0 < entryData.size()) {
			Object checkedValueObj = this.getModel().getValue(ApprovalPagePluginNew.COMBO_DECISION);
			if(WfUtils.isNotEmptyString(checkedValueObj)){
				String checkedValue = checkedValueObj.toString();
				auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];//有值时
			}

			AllowNextPersonSettingModel allowNextPersonSettingModel = null;
			if("approve".equals(auditType)) {
				UserTask elements = (UserTask) this.getAuditTaskElements();
				if(null != elements) {
					allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
				}
			}

        	model.batchCreateNewEntryRow(entryName, entryData.size());
        	boolean isShowHrefFinal=false;
            for (Map<String, Object> data : entryData) {
                    isShowHrefFinal=isShowHref;

                    if(!"autoNode".equals((String) data.get("nextNodeValue"))
            				&& (data.get("isEndEvent") ==null || !(Boolean)data.get("isEndEvent"))
                            && !WfUtils.isEmptyString(data.get("nextDealPersonText"))){
                        isShowPicturefieldNextnode = Boolean.TRUE;
                    }else{
                        isShowPicturefieldNextnode = Boolean.FALSE;
                    }

                    if("approve".equals(auditType)) {
						Object nodeType = data.get("nextNodeType");
						if(isShowHrefFinal && (WfUtils.isEmptyString(nodeType) || !WfUtils.isAuditTypeNode(nodeType.toString()))){
							isShowHrefFinal=false;
						}

						Object joinNode = data.get("isJoinNode");
						if (isShowHrefFinal && null != joinNode && (Boolean)joinNode) {
							isShowHrefFinal=false;
						}
						
						if(null != nodeType && 
								(nodeType.toString().startsWith(SSC) 
										|| ("EndNoneEvent".equals(nodeType.toString()))) 
								&& "assign".equalsIgnoreCase(getPageCache().get("allowNextPersonScene"))){
							isShowHrefFinal=true;
						}
						
						if(isShowHrefFinal) {
							isShowHrefFinal=isAllowNextPerson(allowNextPersonSettingModel, WfUtils.isEmptyString(data.get("nextDealPersonValueSb")));
						}
                    }

                    model.setValue(PICTUREFIELD_NEXTNODE, data.get("avatar"), i);

					showText = getNextNodeEntryEntityText(data);

					model.setValue(TEXTFIELD_NEXTNODE, showText, i);
					model.setValue("textfield_nextnodevalue", data.get("nextDealPersonValue"), i);
					model.setValue("textfield_nextnodevalue_c", data.get("nextNodeValue"), i);
                    cardEntry.setChildVisible(isShowPicturefieldNextnode, i,new String[]{PICTUREFIELD_NEXTNODE});
                    cardEntry.setChildVisible(isShowImageapQuestion, i,new String[]{IMAGEAP_QUESTION});
                  	if("reject".equals(auditType) || "forceReject".equals(auditType)){
                  		if(isShowHref){
						    cardEntry.setChildVisible(true, i, new String[]{REJECTSTATUS});
						}else{
							cardEntry.setChildVisible(false, i, new String[]{REJECTSTATUS});
						}
					}else{
						cardEntry.setChildVisible(false, i, new String[]{REJECTSTATUS});
					}
					
                i++;
            }
			getPageCache().put("isshoworhidepariticipant", String.valueOf(isShowHrefFinal));
        }else {
			// Empty data gives one placeholder row: blank text when isEmpty, otherwise the to-do
			// text with the question icon; visibility is then set for the whole column.
			model.batchCreateNewEntryRow(entryName, 1);
			if (isEmpty) {
				isShowImageapQuestion = Boolean.FALSE;
				showText = " ";
				isShowHref = false;
			} else {
				isShowImageapQuestion = Boolean.TRUE;
				showText = WFMultiLangConstants.getToDoTextName();
			}
			model.setValue(TEXTFIELD_NEXTNODE, showText, i);
			 ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), ENTRYENTITY_NEXTNODE, isShowHref, REJECTSTATUS);
			 ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), ENTRYENTITY_NEXTNODE, isShowPicturefieldNextnode, PICTUREFIELD_NEXTNODE);
			 ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), ENTRYENTITY_NEXTNODE, isShowImageapQuestion, IMAGEAP_QUESTION);
        }

        // entryData is cached as dataItems on both paths, including null or empty input.
        getPageCache().put("dataItems", SerializationUtils.toJsonString(entryData));
    	// For reject, cardEntryClick mirrors isShowHref, so clicking a row opens the reject
    	// chooser only when links are shown.
    	if("reject".equals(auditType)){//缓存展开/合起状态
    		getPageCache().put("cardEntryClick", isShowHref?"true":"false");
    	}
    }
 

    /**
     * 功能描述：设置沟通记录信息
     * @param entryData
     */
    @SuppressWarnings("unchecked")
	private void setEntryEntityForFeedback(List<Map<String, Object>> entryData) {
    	// Fills feedback rows with time, avatar, name, text and id; textfield_isshowrecall is "1"
    	// only on rows created by the current user. With no feedback the entry hides, and the
    	// no-message panel shows only in view-only mode. entryData must not be null.
    	IDataModel model = this.getModel();
    	//清理之前数据
    	String entryName = ENTRYENTITY_FEEDBACK;
    	super.showClearEntryEntity(model, entryName);
    	int i = 0;

        Boolean onlyView= Boolean.parseBoolean(getPageCache().get("onlyView"));
    	
    	Boolean isShowFeedBack = Boolean.FALSE;
    	if (0 < entryData.size()) {
			isShowFeedBack = Boolean.TRUE;
			Date createdate = null;
			String userid=RequestContext.get().getUserId();
			model.batchCreateNewEntryRow(entryName, entryData.size());
			for (Map<String, Object> data : entryData) {
                createdate = (Date) data.get("createdate");
                if(null != createdate){
                    model.setValue(TEXTFIELD_FEEDBACKTIME, createdate, i);
                }
                model.setValue(PICTUREFIELD_FEEDBACK, (String) data.get("avatar"), i);
                model.setValue(TEXTFIELD_FEEDBACKNAME, (String) data.get("username"), i);
                model.setValue(TEXTFIELD_FEEDBACKCONTENT, ((ILocaleString) data.get("feedbackmsg")).toString(), i);
                model.setValue("textfield_feedbackid", data.get("id"), i);
				if(userid.equals(data.get(FEEDBACK_CREATORID).toString())){
					model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
				}else{
					model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);//仅创建者可撤回
				}
                i++;
			}
        }
    	
    	this.getView().setVisible(isShowFeedBack, entryName);
    	this.getView().setVisible((!isShowFeedBack && onlyView), new String[]{FLEXPANELAP_FEEDBACKNOMSG});
    }
    
    private void setEntryEntityForTransfer(List<Map<String, Object>> entryData){
    	// Clears and refills the transfer entry with avatar, id and name per selected user; an
    	// empty list leaves it empty.
    	IDataModel model = this.getModel();
    	//清理之前数据
    	String entryName = ENTRYENTITY_TRANSFER;
    	super.showClearEntryEntity(model, entryName);
    	int i = 0;
    	if (0 < entryData.size()) {
			model.batchCreateNewEntryRow(entryName, entryData.size());
            for (Map<String, Object> data : entryData) {
                model.setValue(PICTUREFIELD_TRANSFER, data.get("avatar"), i);
                model.setValue(TEXTFIELD_TRANSFERID, data.get("returnDataUserId"), i);
                model.setValue(TEXTFIELD_TRANSFERNAME, data.get("returnDataUserName"), i);
                i++;
			}
        }
    }
    
    
    private void setEntryEntityForTaskCoordinate(List<IdentityLinkEntity> identityLinkEntities){
    	// One row per coordinate link. Links owned by the admin id get a fixed icon and node name
    	// plus participant name; others get their avatar (a default image if none) and node name
    	// plus usernameformatter from wf_participant, or the user name when that is empty. The
    	// opinion comes from the first link, message and attachments from CoordinateRecordUtil,
    	// and owner names are cached comma-joined, e.g. "A,B," trimmed to "A,B".
    	IDataModel model = this.getModel();
    	//清理之前数据
    	String entryName = ENTRYENTITY_TASKCOORDINATE;
    	super.showClearEntryEntity(model, entryName);
    	int i = 0;
    	if (null != identityLinkEntities && !identityLinkEntities.isEmpty()) {
			model.batchCreateNewEntryRow(entryName, identityLinkEntities.size());
			Object userName = null;
			StringBuilder nameSb = new StringBuilder();
			FlowElement element = this.getAuditTaskElements();
			String nodeName = ((UserTask)element).getName();
            for (IdentityLinkEntity data : identityLinkEntities) {
            	Map userInfo = super.getTaskService().getUserInfosByUserId(data.getOwnerId());
            	String contxtPath = UrlService.getDomainContextUrl();
            	userName = userInfo.get("username");
            	if(WfConstanst.ADMIN.equals(data.getOwnerId())){//系统管理员代表的任务
            		model.setValue(PICTUREFIELD_TASKCOORDINATE, contxtPath + "/icons/pc/other/xieban.png", i);
            		userName = ParticipantHelper.getUserName(element, data.getTaskId());
            		model.setValue(TEXTFIELD_COORDINATE, nodeName + '-' + userName, i);
            		userName = userInfo.get("username");
            	}else{
                	String avatar =(String) userInfo.get("avatar");
                	if(WfUtils.isEmpty(avatar)){
                		avatar = contxtPath + "/images/pc/emotion/default_person_82_82.png";
                	}
                	model.setValue(PICTUREFIELD_TASKCOORDINATE, avatar, i);
                	//如果有转交替换成被转交人的名字
                	QFilter filter1 = new QFilter("taskid", "=" ,data.getTaskId());
                	QFilter filter2 = new QFilter("userid", "=",data.getOwnerId());
        			QFilter[] filters = {filter1,filter2};
        			DynamicObject identityLink = QueryServiceHelper.queryOne("wf_participant", "usernameformatter", filters);
        			String userNameFormatter = (String)identityLink.get("usernameformatter");
                	if(WfUtils.isNotEmpty(userNameFormatter)){
                		model.setValue(TEXTFIELD_COORDINATE, nodeName + '-' + userNameFormatter, i);
                	}else{
                		model.setValue(TEXTFIELD_COORDINATE, nodeName + '-' + userName, i);
                	}
            	}

            	nameSb.append(userName).append(',');
                i++;
			}
            if(WfUtils.isNotEmpty(identityLinkEntities.get(0).getTransferOpinion())){
        		model.setValue(CONTENT_COORDINATE, WfUtils.getLocaleValue(identityLinkEntities.get(0).getTransferOpinion()));
        	}
        	String coordinateMsg=CoordinateRecordUtil.getCoordinateMsg(getPageCache().get("taskid"), RequestContext.get().getUserId(),"coordinate");
            if(coordinateMsg!=null){
            	model.setValue(MSG_TASKCOORDINATE, coordinateMsg);
            }
            
            Object[] attIds = CoordinateRecordUtil.getCoordinateAttachments(getPageCache().get("taskid"), RequestContext.get().getUserId());
            if(attIds != null){
            	model.setValue(ATTACHMENT_TASKCOORDINATE, attIds,0);
    		}
            if(0 != nameSb.length()){
            	getPageCache().put("taskCoordinateOwnerName", nameSb.substring(0, nameSb.length() - 1));
            }
        }
    }
    
    /**
     * 功能描述： 提交协办
     */
    private void showSubmitTaskCoordinate(){
    	
    	// Checks, in order: required fields, task exists, coordination record exists, task not
    	// suspended, opinion entered; success closes the page with the coordination message.
    	boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(),null);

    	if(!requiredValidatorSuccess){
    		return;
    	}
    	
    	String taskid=getPageCache().get("taskid");
    	boolean exists = WfUtils.exist("wf_task", taskid);
		if(!exists){
			this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", APPROVAL_PAGE_PLUGIN_NEW_18, "bos-wf-formplugin", new Object[0]));
			return;
		}
		
    	exists = CoordinateRecordUtil.coordinateRecoredIsExist( Long.parseLong(taskid));
		if(!exists){
			this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", APPROVAL_PAGE_PLUGIN_NEW_18, "bos-wf-formplugin", new Object[0]));
			return;
		}

		if(TaskUtils.isTaskSuspended(Long.valueOf(taskid))){
			this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_25", 
					"bos-wf-formplugin",new Object[0]));
			return;
		}
		
		ILocaleString taskCoordinateOpinion = (ILocaleString)this.getModel().getValue(MSG_TASKCOORDINATE);
		if(WfUtils.isEmpty(taskCoordinateOpinion)){
			this.getView().showTipNotification(WFMultiLangConstants.getTaskCoordinateMsgName());
    		return;
		}
		Boolean isSuccess = super.showSubmitTaskCoordinate(taskid,taskCoordinateOpinion, ATTACHMENT_TASKCOORDINATE);
		if(isSuccess){
			showClosePage(this.getTaskCoordinaterpSucMsg());
		}
    }


	public void tabSelected(TabSelectEvent evt) {

		// A disabled user cannot switch tabs. The archive route is re-injected before any loading
		// so data is read from the right store.
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if(!userEnable){
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
			return;
		}
		ArchiveFormService.create().injectArchiveRouteInfo(getView());

		String key=evt.getTabKey();
		// Lazy loading: a tab key present in the cache means it was already loaded. The approval
		// record and, when enabled, feedback load on first selection, and the key is then marked;
		// collectAddToolBarItems clears and afterCreateNewData sets these markers to force or skip
		// loads.
		if(null != getPageCache().get(key)){
			return;
		}
		switch (key) {
			case TABPAGEAP_APPROVALRECORD:
				super.showApprovalRecord(ISPCSHOWVALUE, Boolean.FALSE, super.isHideYzj(), Boolean.FALSE);
				break;
			case TABPAGEAP_FEEDBACK:
                if(WfConfigurationUtil.getShowTabFeedback()){
                    this.showFeedbackInfo();
                }
				break;
		}
		getPageCache().put(key, "true");
	}

	public void onProgress(ProgressEvent evt) {
		// Runs while the progress bar started by showClosePageForView is active. Once the
		// participant check fails, the bar stops, the cached success message or a default is
		// shown, and the page rebuilds read-only: onlyView=true, loadAgain=true and type=handled
		// unless dynApply, followed by createNewData and updateView.
		String taskId = getPageCache().get("taskid");
    	
		if(WfUtils.isNotEmpty(taskId) && !super.canDoOperation("wf_participant",false)){//任务已不可处理时停止进度条并以只读方式刷新页面
			ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
	    	if(null != progressBar){
	    		progressBar.stop();

	    	}
			String message = getPageCache().get(SUCCESSMSG);
			if(WfUtils.isEmpty(message)){
				message = ResManager.loadKDString("操作成功。", "ApprovalPagePluginNew_24", "bos-wf-formplugin", new Object[0]);
			}
			this.getView().showSuccessNotification(message);

			FormShowParameter parameter = this.getView().getFormShowParameter();
			parameter.setCustomParam("onlyView", Boolean.TRUE);
			parameter.setCustomParam("loadAgain", "true");
			if(!"dynApply".equals(parameter.getCustomParam("type"))){
				parameter.setCustomParam("type", "handled");
			}

			getModel().createNewData();
			this.getView().updateView();
		}
	}
 
    private void showClosePageForView(String message) {
		// Caches the message for onProgress, then shows and starts the progress bar.
		getPageCache().put(SUCCESSMSG, message);
    	this.getView().setVisible(Boolean.TRUE, KEY_PROGRESSBAR);
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
    	if(null != progressBar){
    		progressBar.start();
    	}
	}
    
    private void doSubmit() {
    		// Gathers the opinion, the subscribe flag (read only for Yunzhijia tasks that are not
    		// back-to-back votes), the decision and the cached dataItems, runs required-field
    		// validation and submits; a successful submit closes the page.
    		ILocaleString approvalMsg = (ILocaleString)this.getModel().getValue(MSG_APPROVAL);
			Boolean isBackToBackVote = Boolean.parseBoolean(getPageCache().get("isBackToBackVote"));
	        Boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
	        
	        boolean subscribeSign=false;
    		if(!isBackToBackVote && isYunzhijiaTask){
    			subscribeSign=(Boolean)this.getModel().getValue(SUBSCRIBESIGN);
    		}

    		String checkedValue = (String)this.getModel().getValue(ApprovalPagePluginNew.COMBO_DECISION);
			boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(),checkedValue);

			if(requiredValidatorSuccess){
				JSONObject arg=super.showSubmitApprovalData(approvalMsg, subscribeSign, this.getView().getPageId(), checkedValue, getPageCache().get("dataItems"));
				arg.put("mustInputForApprovalMsg", ApprovalPluginUtil.isMustInputForApprovalMsg(this.getView(), MSG_APPROVAL));
				Boolean isSubmitSuccess = super.submitData(arg);
				if(isSubmitSuccess){
					showClosePage(null);
				}
			} 
    }

    @Override
    @Deprecated
	public List<DecisionOption> getDecisionOptions(FlowElement element){
		// Delegates unchanged to the parent.
		return super.getDecisionOptions(element);
	}

    private void showCirculateLog() {
    	// Opens the circulation log for the cached task id.
    	String taskId=getPageCache().get("taskid");
        FormShowParameter para=WorkflowTCDataPluginUtil.getCirculateLogParameter(Long.valueOf(taskId));
        this.getView().showForm(para);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// A before-submit plugin event that asks for submission calls doSubmit directly, without
		// the pre-submit gate.
		if(e instanceof BeforeSubmitCustomEventArgsClosedCallBack){
			BeforeSubmitCustomEventArgsClosedCallBack args = (BeforeSubmitCustomEventArgsClosedCallBack)e;
			if(args.isDoSubmitTask()){
				doSubmit();
			}
		}
	}
}
