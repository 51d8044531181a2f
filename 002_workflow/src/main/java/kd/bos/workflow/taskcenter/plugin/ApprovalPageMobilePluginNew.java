/*
 * Builds and drives the mobile approval page for one workflow task: it loads the task context,
 * shows the applicant header, and builds a toolbar of dynamic buttons whose keys are kept in the
 * page cache. Clicks and menu items are routed by button key. They open the mobile deal page,
 * reject page, user selector or feedback form, and each of those forms comes back through
 * closedCallBack with an action id. Withdraw, reminder and terminate go through a confirm box
 * first and finish in confirmCallBack. Almost all state passes through the page cache, so the
 * cache keys written in one step must be present when a later callback reads them.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalMobilePageBUS;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;

/**
 * Mobile form plugin over ApprovalPluginNew that also listens for tab selection, so the approval
 * record and feedback tabs load only when first opened.
 */
@SuppressWarnings("unchecked")
public class ApprovalPageMobilePluginNew extends ApprovalPluginNew implements TabSelectListener {

	private static final String APPROVAL_PAGE_MOBILE_PLUGIN_NEW_34 = "ApprovalPageMobilePluginNew_34";
	/**
	 * Container holding the toolbar. It is made visible in both the operable and the view-only
	 * branch of showDetailPageByType, and again after a task is completed.
	 */
	private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";
	/**
	 * Toolbar that receives the dynamic buttons built by addDynamicButtons and
	 * addDynamicButtonsInView.
	 */
	private static final String MTOOLBARAP = "mtoolbarap";
	
	private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";
	private static final String IMAGEAP_PHOTO = "imageap_photo";
	private static final String LABELAP_TITLE = "labelap_title";
	private static final String LABELAP_TITLE_POSITION = "labelap_title_position";
	private static final String LABELAP_REASON = "labelap_reason";
	private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";
	
	private static final String ENTRYENTITY = "entryentity";
	private static final String IMAGEAP_FEEDBACK = "imageap_feedback";
	private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";
	private static final String FEEDBACKMSG = "feedbackmsg";
	private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
	private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
	private static final String FEEDBACK_CREATORID = "creatorid";
	private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
	
	protected static final String USERF7CONTROL = "userf7control";
	private static final String TAB_FEEDBACK = "tab_feedback";
	
	
	/**
	 * Form opened by showAddFeedbackClickHandler. Its close is routed back under
	 * ADDFEEDBACKCALLBACK.
	 */
	private static final String FEEDBACKMOBILE = "wf_feedbackmobile";
	protected static final String WF_APPROVALDEALPAGEMOBILE = "wf_approvaldealpagemobile";
	protected static final String WF_APPROVALREJECTMOBILE = "wf_approvalrejectmobile";
	
	//是否PC端展示
	private static final Boolean ISPCSHOWVALUE = Boolean.FALSE;
	
	
	//转交按钮控制
	protected static final String BTNTRANSFER = "btntransfer";
	
	/**
	 * 云之家群讨论和审核按钮
	 */
	private static final String GROUPDISCUSS = "groupdiscuss";
	/**
	 * Dropdown key for the review discussion item. It is added only when the task is marked as a
	 * discussion-integration task in the cache.
	 */
	private static final String REVIEWDISCUSS = "reviewdiscuss";
	
	//协办加签相关变量
	protected static final String BTNCOORDINATE= "btncoordinate";
	protected static final String BTNCOORTRANSFER = "btncoortransfer";
	/**
	 * These page cache keys carry the selector type, title and origin from showUserF7PageByType to
	 * showDealDataFromUserF7 across the selector's round trip.
	 */
	protected static final String SHOWPAGETYPE = "showPageType";
	protected static final String SHOWPAGETITLE = "showPageTitle";
	protected static final String SHOWUSERF7PAGE= "showUserF7Page";
	protected static final String SHOWUSERF7PAGEFROMWHERE = "showUserF7PageFromWhere";
	protected static final String SHOWUSERF7PAGEFROMMAIN ="showUserF7PageFromMain";
	protected static final String SHOWUSERF7PAGEFROMDETAIL ="showUserF7PageFromDetail";
	/**
	 * Next-node entry entity. When it has a selected row, that row's node name or approver name
	 * replaces the selector title.
	 */
	public static final String ENTRYENTITY_NEXTNODE_MOB = "entryentity_nextnode_mob";
	protected static final String NODENAME= "nodename";
	protected static final String APPROVAL_USERNAME= "approval_username";
	
	// 上方按钮
	private static final String MBARITEM_APPROVAL = "mbaritem_approval";
	private static final String MBARITEM_REJECT = "mbaritem_reject";
	/**
	 * Caption of the More bar item, stored under "mbaritem_morename" by initializeApprovalSetting.
	 */
	private static final String MBARITEM_MORE_TITLE = "...";
	private static final String MBARITEM_MORE = "mbaritem_more";
	private static final String MBARITEM_COORDINATE = "mbaritem_coordinate";
	// 更多菜单项
	protected static final String BTNCIRCULATION = "btncirculation";
	private static final String BTNWITHDRAW = "btnwithdraw";
	protected static final String BTNREMINDER = "btnreminder";
	
	/**
	 * Page cache key holding the comma-joined keys of all dynamic buttons. onGetControl, click and
	 * itemClick test incoming keys against it.
	 */
	private static final String BTNKEYS = "btnkeys";
	private static final String CUSTOMPARAMS = "customParams";
	/**
	 * Action id of the add-feedback form. On close, the feedback list is reloaded.
	 */
	private static final String ADDFEEDBACKCALLBACK = "addfeedbackcallback";
	/**
	 * Action id of the deal page opened for an approval decision, and of the deal page reopened
	 * after the reject page closes.
	 */
	protected static final String APPROVALBTN = "approvalBtn";
	protected static final String GETNEXTNODEMAP = "getNextNodeMap";
	
	protected static final String DECISION = "decision";
	protected static final String ISFROMAPPROVALDEALPAGE = "isFromApprovalDealPage";
	
	/**
	 * Action id of the modal reject page. Its return data becomes the parameters of the deal page
	 * opened next.
	 */
	protected static final String FROMREJECTMOBILE = "fromRejectMobile";
	protected static final String NODETEXT = "nodetext";
	protected static final String WF_APPROVALMOBSUCCESS = "wf_approvalmobsuccess";
	protected static final String SUCCESSINFO = "successInfo";
	protected static final String SUCCESSDETAILINFO = "successDetailInfo";
	
	/**
	 * Return value from the deal page meaning the user backed out, so closedCallBack leaves the
	 * page as it is.
	 */
	protected static final String OPERATION_CANCEL = "cancel";
	

	/**
	 * Used twice: as the cache key that stores the terminate decision string between
	 * showApprovalBtn and showSubmitTerminate, and as a confirm callback id handled in
	 * confirmCallBack.
	 */
	private static final String OPERATEFORTERMINATE = "operateforterminate";

	/**
	 * 审批面板flexpanel_mobilelist
	 */
	private static final String FLEXPANEL_MOBILELIST = "flexpanel_mobilelist";

	/** 审批按钮名称及颜色 */
	private static final String BACKCOLORFORAPPROVAL = "themeColor";
	/**
	 * Colour constants used for the approval buttons and the other dynamic buttons. The
	 * mobile-specific ones are copied into the page cache by initializeApprovalSetting.
	 */
	private static final String FORECOLORFORAPPROVAL = "#FFFFFF";
	private static final String BACKCOLORFORAPPROVALNOT = "#9AA1A5";
	private static final String FORECOLORFORAPPROVALNOT = "#FFFFFF";
	private static final String BACKCOLORFORDYNBTN = "#ffffff";
	private static final String FORECOLORFORDYNBTN = "#333333";
	/**
	 * Cache key of a JSON form-show parameter. Its CustomParams map supplies apptype and
	 * mobileMobFlag to the deal pages.
	 */
	private static final String FORMSHOWPARAMETER = "FormShowParameter";
	private static final String CUSPARAMS = "CustomParams";
	/** 单据传入apptype值 */
	protected static final String APPTYPE = "apptype";
	
	/** 消息id */
	protected static final String MSGID = "msgId";
	
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Delegates pre-open handling to the superclass, passing false as the flag argument.
		super.setPreOpenForm(e, false);
	}

	@Override
	public void initialize() {
		// Caches "false" under isPCShow so shared superclass logic and later parameter maps see
		// this page as the mobile view.
		getPageCache().put("isPCShow", ISPCSHOWVALUE.toString());
		// The feedback label and recall button are fixed controls, so they need explicit
		// listeners. Dynamic buttons get theirs in onGetControl.
		addClickListeners( new String[] { LABELAP_ADDFEEDBACK, BTN_FEEDBACKRECALL });  
		
		// Without this listener tabSelected never runs, and the record and feedback tabs stay
		// empty.
		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);
		
		// Must run before any button is built, because the builders read colours and captions from
		// the cache keys written here.
		initializeApprovalSetting();
	}

	private void initializeApprovalSetting() {
		// Starts from the superclass default settings and adds the mobile colours and the More and
		// reject captions. The whole map is then written into the page cache.
		Map<String, String> map = super.getApprovalDefaultSetting();
		map.put("backColorForApprovalNot", BACKCOLORFORAPPROVALNOT);
		map.put("forColorForApprovalNot", FORECOLORFORAPPROVALNOT);
		map.put("backColorForDynBtn", BACKCOLORFORDYNBTN);
		map.put("forColorForDynBtn", FORECOLORFORDYNBTN);
		map.put("mbaritem_morename", MBARITEM_MORE_TITLE);
		map.put("mbaritem_rejectname", ResManager.loadKDString("不同意", "ApprovalPageMobilePluginNew_6", "bos-wf-formplugin", new Object[0]));
		super.setPageCacheForApprovalSetting(map);
	}   

	public void pageRelease(EventObject e) {
		// Releases the URL command sent to the client by sendURLCommand during afterCreateNewData.
		super.releaseURLCommand();
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		try {
			// flexpanel_mobilelist 默认隐藏
			getView().setVisible(Boolean.FALSE, new String[] { FLEXPANEL_MOBILELIST });

			getView().setVisible(Boolean.FALSE, new String[] { USERF7CONTROL });

			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			// A non-empty hideTabFeedback parameter always hides the feedback tab. Otherwise the
			// configured switch decides.
			if (!WfUtils.isEmptyString(customParams.get("hideTabFeedback"))) {
				getView().setVisible(Boolean.FALSE, new String[] { TAB_FEEDBACK });
			}
			else {
				getView().setVisible(WfConfigurationUtil.getShowTabFeedback(), new String[] { TAB_FEEDBACK });
			}

			// Marks the request as mobile before the task context is resolved, so
			// getTaskInfoByParams and the redirect check both see isPCShow false.
			customParams.put("isPCShow", ISPCSHOWVALUE);
			ApprovalPluginUtil.getTypeFromParams(customParams);
			TaskHandleContext context = this.getTaskInfoByParams(customParams);
			// If the task belongs on another page, the redirect has already happened and nothing
			// else is loaded here.
			boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(),
					ISPCSHOWVALUE, this.getView());
			if (jumpToRightPageForApproval) {
				return;
			}
			if (context.getForceRejectTask()) {
				this.getView().showTipNotification(WFMultiLangConstants.getTaskIsForceRejectName());
			}
			Object showPageForView = customParams.get("showPageForView");
			// A true showPageForView parameter forces view-only mode. The cached "onlyView" flag
			// then makes showDetailPageByType build only the view buttons.
			if (null != showPageForView && (Boolean) showPageForView) {
				context.setOnlyView(Boolean.TRUE);
				this.getPageCache().put("onlyView", "true");
			}
			Boolean isTaskCoordinate=context.getTaskCoordinate();
			// Cached as a string because callbacks such as the BTNCOORDINATE branch and
			// showDealPageInfoForUserF7 run in later requests and read it back with parseBoolean.
			this.getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());
			// Missing-task path. The read time is still recorded when the reason is
			// taskNotExistReason_notExist, and the reason message is shown unless a previous
			// withdraw set notShowConfirmTips.
			if (!context.getTaskExist()) {
				// 异步调用只读记录接口
				if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
					ApprovalPluginUtil.callRecordReadTime(context, customParams);
				}
				String notShowConfirmTips = this.getPageCache().get("notShowConfirmTips");
				if (!Boolean.parseBoolean(notShowConfirmTips)) {
					String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
					// Closing this message fires callback_withdraw, which confirmCallBack answers
					// by showing the page-after-close handling.
					this.getView().showMessage(taskNotExistInfo, MessageTypes.Default,
							new ConfirmCallBackListener("callBack_withdraw"));
				}
				return;
			}

			// Order matters: loading the bill page fills cache keys such as tasktype, isBillExist
			// and decisionsInfoMap, which the button builders and header read next.
			this.loadBillPage(context);
			this.showDetailPageByType(this.getPageCache().get("tasktype"), context);
			this.showInitUserInfo();
			this.showMobileBillForExtendBtn(context);
			this.sendURLCommand(context.getTask());
			// The audit panel is shown only after all buttons and header data are in place. Any
			// exception in the sequence goes to the superclass initial-error handling instead.
			this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanel_audit" });
			ApprovalPluginUtil.callRecordReadTime(context, customParams);
		} catch (Exception e) {
			super.dealWithExceptionForInitial(e);
		}
	}

	private void showDetailPageByType(String type, TaskHandleContext context) {
		// onlyView and fromHistory come from the page cache. Missing keys parse as false.
		Boolean onlyView = Boolean
				.parseBoolean(this.getPageCache().get("onlyView"));
		Boolean fromHistory = Boolean
				.parseBoolean(this.getPageCache().get("fromHistory"));
		// Operable buttons are built only when all four conditions hold. Any of them failing leads
		// to the view-only buttons in the else branch.
		if (!onlyView
				&& !"applyed".equals(type)
				&& !(fromHistory && "toHandle".equals(type))
				&& Boolean.parseBoolean(this.getPageCache()
						.get("isBillExist"))) {
			// When the client-source check passes and the current element is not an AuditTask, a
			// toHandle task is switched to toApply. The cache is updated so later reads of
			// tasktype agree.
			if (isFromDingDing() && !AuditTask.class.isInstance(context.getFlowElement()) && "toHandle".equals(type)) {
				type = "toApply";
				this.getPageCache().put("tasktype", type);
			}
			this.getView().setVisible(Boolean.TRUE,
					new String[] { MTOOLBARAPBUTTNOS });
			this.getView().setVisible(Boolean.TRUE, new String[] { LABELAP_ADDFEEDBACK });
			// Audit cache values are written only for live tasks, not for tasks opened from
			// history.
			if(!fromHistory)
			{
				super.setPageCacheForAudit(context);
			}
			this.addDynamicButtons(type, context.getTaskCoordinate(), context.getTaskId());
		} else {// 查看状态时只加载查看用的按钮
			logger.info("是查看状态");
			this.getView().setVisible(Boolean.TRUE,
					new String[] { MTOOLBARAPBUTTNOS });
			this.getView().setVisible(Boolean.TRUE, new String[] { LABELAP_ADDFEEDBACK });
			addDynamicButtonsInView(type, context);
		}
	}
	/**
	 * 已办任务查看时添加动态按钮
	 * 
	 * @param type
	 * @param context 
	 */
	private void addDynamicButtonsInView(String type, TaskHandleContext context) {
		// View-mode toolbar. The More bar item appears only when view-only discussion items were
		// added. Withdraw may be added for coordinators, and flowchart and precomputation are
		// top-level bar items instead of menu entries.
		ArrayList<ApprovalButtonSetting> settingList = new ArrayList<>();

		StringBuilder btnkeys = new StringBuilder();
		int count = 0;
		String backColor = this.getPageCache().get("backColorForDynBtn");
		String foreColor = this.getPageCache().get("forColorForDynBtn");
		
		Boolean onlyView = Boolean.parseBoolean(this.getPageCache().get("onlyView"));
		if(onlyView) {
			// Discussion items are offered only in pure view mode. The returned count decides
			// whether a More parent item is needed.
			count = addDynamicButtonsForMoreYunzhijiaDiscuss(btnkeys, settingList);
		}
		
		// 增加更多按钮
		if (0 != count) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null, this.getPageCache().get("mbaritem_morename"),
					MBARITEM_MORE, backColor, foreColor);
			// moreBtnNo records how many items the More menu holds for later use.
			this.getPageCache().put("moreBtnNo", String.valueOf(count));
		}
		
		//是否是协办人
		boolean participant = CoordinateRecordUtil.isParticipant(context.getTaskId(), RequestContext.get().getUserId(), "coordinate");
		// The onlyView custom parameter marks a circulated task, and those never get a withdraw
		// button.
		Object isCirculateTaskStr = this.getView().getFormShowParameter().getCustomParam("onlyView");
		boolean isCirculateTask = (null != isCirculateTaskStr && Boolean.parseBoolean(isCirculateTaskStr.toString())) ? true : false;
		if(!isCirculateTask) {
			// Withdraw is considered for a coordinate task where the user is a coordinate
			// participant, or for a handled task on mobile. It is added only if that user has left
			// a coordinate comment.
			if((context.getTaskCoordinate() && participant) || (!context.getPcShow() && "handled".equals(context.getType()))) {
				if(CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")) {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
							this.getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor, foreColor);
				}	
			}
		}
		
		
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART,
				this.getPageCache().get("btnviewflowchartname"), "btnviewflowchart", this.getPageCache().get("themeColor"), this.getPageCache().get("#FFFFFF"));
		if(canShowPreComputerBtn()) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_BTNPRECOMPUTATOR,
					this.getPageCache().get("btnprecomputator"), "btnprecomputator", this.getPageCache().get("themeColor"), this.getPageCache().get("#FFFFFF"));
		}
		// Always rendered with type "applyed", whatever type was passed in, so the superclass lays
		// out the buttons as for an already-handled task.
		super.addDynamicApprovalButtonForMob("applyed", settingList, btnkeys.toString(), MTOOLBARAP, BTNKEYS);
	}

	private void addDynamicButtons(String type, Boolean isTaskCoordinate, Long taskId) {
		// Buttons depend on the task type. toHandle, or an empty type, gets the More menu plus
		// decision or coordinate buttons. handled gets withdraw and the More menu. toApply gets
		// process withdraw, reminder and the More menu.
		ArrayList<ApprovalButtonSetting> settingList = new ArrayList<>();
		String backColor = this.getPageCache().get("backColorForDynBtn");
		String foreColor = this.getPageCache().get("forColorForDynBtn");
		StringBuilder btnkeys = new StringBuilder();
		if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {// 待办任务审批时把审批意见按钮加进去
			addDynamicButtonsForMore(btnkeys, backColor, foreColor, isTaskCoordinate, settingList);
			// A coordinate task shows a single coordinate bar item instead of the approval
			// decisions.
			if(isTaskCoordinate) {
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE,
						this.getPageCache().get("mbaritem_coordinatename"), MBARITEM_COORDINATE, this.getPageCache().get("themeColor"), this.getPageCache().get("#FFFFFF"));
			} else {
				addDynamicButtonsForDecision(btnkeys, settingList);
			}
		} else if ("handled".equals(type)) {
			// Starts as true and is narrowed: an ended process instance or a missing or
			// non-positive assignee hides withdraw. For example, assigneeid "0" fails the > 0 test
			// and hides it.
			Boolean isShowWithdraw = Boolean.TRUE;
			String processInstanceId = this.getPageCache().get("processInstanceId");
			// 流程已结束则不加载撤回按钮
			if(WfUtils.isNotEmpty(processInstanceId)) {
				HistoricProcessInstanceEntity entity = this.getHistoryService().getHistoricProcessInstance(Long.valueOf(processInstanceId));
				if (null != entity && null != entity.getEndTime()) {
					isShowWithdraw = Boolean.FALSE;
				}
			}
			if (isShowWithdraw) {
				String assigneeId = this.getPageCache().get("assigneeid");
				if(WfUtils.isNotEmpty(assigneeId)) {
					if (Long.parseLong(assigneeId) > 0) {
						isShowWithdraw = Boolean.TRUE;
					} else {
						isShowWithdraw = Boolean.FALSE;
					}
				} else {
					isShowWithdraw = Boolean.FALSE;
				}
			}
			if (isShowWithdraw) {
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
						this.getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor, foreColor);
			}	
			addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, settingList);
		} else if ("toApply".equals(type)) {
			String processInstanceId = this.getPageCache().get("processInstanceId");
			if (WfUtils.isNotEmpty(processInstanceId)) {
				// Withdraw and reminder for the applicant appear only while the runtime process
				// instance still exists.
				ExecutionEntity entity = this.getRuntimeService().getProcessInstance(Long.valueOf(processInstanceId));
				if(entity != null) {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW,
							this.getPageCache().get("btnwithdrawprocessname"), BTNWITHDRAW, backColor, foreColor);
					String backColorForApprovalNot = this.getPageCache().get("backColorForApprovalNot");
					String foreColorForApprovalNot = this.getPageCache().get("forColorForApprovalNot");
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REMINDER,
							this.getPageCache().get("btnremindername"), BTNREMINDER, backColorForApprovalNot, foreColorForApprovalNot);
				}
			}
			addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, settingList);
		}
		// The settings list and key string are handed to the superclass together. btnkeys is also
		// cached under BTNKEYS so the click handlers can recognise the buttons.
		super.addDynamicApprovalButtonForMob(type, settingList, btnkeys.toString(), MTOOLBARAP, BTNKEYS);
	}

	private void addDynamicButtonsForDecision(StringBuilder btnkeys, ArrayList<ApprovalButtonSetting> settingList) {
		// decisionsInfoMap is JSON cached during page load. An empty or missing decisionList means
		// no decision buttons at all.
		Map<String, Object> decisionsInfoMap = (Map<String, Object>) SerializationUtils
				.fromJsonString(this.getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String, Object>> decisionList = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
		if (null == decisionList || decisionList.isEmpty()) {
			return;
		}

		String backColorForApprovalNot = this.getPageCache().get("backColorForApprovalNot");
		String foreColorForApprovalNot = this.getPageCache().get("forColorForApprovalNot");

		// 增加更多按钮
		Map<String, Boolean> decisionIsMore = (Map<String, Boolean>) decisionsInfoMap.get("decisionIsMore");
		// When decisionApprovalMore is true, a single approval bar item is added and each approve
		// decision becomes a dropdown item under it. When false, each approve decision is its own
		// bar item. The reject flag does the same for reject, terminate and forceReject.
		Boolean decisionApprovalMore = decisionIsMore.get("decisionApprovalMore");
		Boolean decisionNotApprovalMore = decisionIsMore.get("decisionNotApprovalMore");
		if (decisionApprovalMore) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_APPROVE,
					this.getPageCache().get("mbaritem_approvalname"), MBARITEM_APPROVAL, this.getPageCache().get("themeColor"), this.getPageCache().get("#FFFFFF"));
		}
		if (decisionNotApprovalMore) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_REJECT,
					this.getPageCache().get("mbaritem_rejectname"), MBARITEM_REJECT, backColorForApprovalNot, foreColorForApprovalNot);
		}

		String decision = null;
		String auditName = null;
		String auditNumber = null;
		String auditType = null;
		for (Map<String, Object> decisionItem : decisionList) {
			// Each decision value is "name_and_number_and_type", and the literal "null" becomes
			// null. For example, "Agree_and_A01_and_approve" gives auditName "Agree", auditNumber
			// "A01" and auditType "approve".
			decision = (String) decisionItem.get("approvaldecisionvalue");
			auditName = decision.split("_and_")[0].equals("null") ? null : decision.split("_and_")[0];
			auditNumber = decision.split("_and_")[1].equals("null") ? null : decision.split("_and_")[1];
			auditType = decision.split("_and_")[2].equals("null") ? null : decision.split("_and_")[2];
			// Decisions of any type other than approve, reject, terminate or forceReject get no
			// button.
			if ("approve".equals(auditType)) {
				if (decisionApprovalMore) {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_APPROVAL, auditType,
							auditNumber, auditName, null);
				} else {
					// Stand-alone decision buttons use the auditNumber as their key. click later
					// passes that key to showApprovalBtn, which looks up auditNumber + "mobMode".
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, auditType, auditName, auditNumber,
							this.getPageCache().get("backColorForApproval"), this.getPageCache().get("forColorForApproval"));
				}
			} else if ("reject".equals(auditType) || "terminate".equals(auditType) || "forceReject".equals(auditType)) {
				if (decisionNotApprovalMore) {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_REJECT, auditType,
							auditNumber, auditName, null);
				} else {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, auditType, auditName, auditNumber,
							backColorForApprovalNot, foreColorForApprovalNot);
				}
			}
		}
	}

	/**
	 * 增加更多按钮下拉菜单项
	 * @param btnkeys
	 * @param backColor
	 * @param foreColor
	 * @param isTaskCoordinate 
	 * @param settingList 
	 */
	private void addDynamicButtonsForMore(StringBuilder btnkeys, String backColor, String foreColor, Boolean isTaskCoordinate, ArrayList<ApprovalButtonSetting> settingList) {
		// The More bar item is added first so every dropdown item below can name MBARITEM_MORE as
		// its parent.
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null, this.getPageCache().get("mbaritem_morename"),
				MBARITEM_MORE, backColor, foreColor);
		// A manually suspended instance removes transfer, coordinate, coordinate transfer and
		// add-sign from the menu.
		Boolean manualSuspend = Boolean.parseBoolean(this.getPageCache().get("manualSuspend"));
		int moreBtnNo = 0;
		//扩展按钮
		if(AuditTask.class.isInstance(this.getAuditTaskElements())) {
			Integer extendBtnsCount = addDynamicButtonsForMoreExtendBtns(btnkeys, settingList);
			moreBtnNo += extendBtnsCount.intValue();
		}
		
		// Discussion and transfer are not offered to coordinators.
		if(!isTaskCoordinate) {
			int count = addDynamicButtonsForMoreYunzhijiaDiscuss(btnkeys, settingList);
			moreBtnNo += count;
			
			//判断转交按钮是否显示,流程实例挂起时剔除
			Boolean btntransferVisible = Boolean.parseBoolean(this.getPageCache().get(BTNTRANSFER));
			if(btntransferVisible && !manualSuspend) {
				ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_TRANSFER,
						BTNTRANSFER, this.getPageCache().get("btntransfername"), PictureResourceEnum.MOBILE_TRANSFER.getValue());
				moreBtnNo++;
			}
		}
		
		Boolean btncirculationVisible = Boolean.parseBoolean(this.getPageCache().get(BTNCIRCULATION));
		if(btncirculationVisible) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_CIRCULATION,
					BTNCIRCULATION, this.getPageCache().get("btncirculationname"), PictureResourceEnum.MOBILE_TRANSFER.getValue());
			moreBtnNo++;
		}
		
		// Coordinate is offered to regular approvers. A coordinator who is allowed to transfer
		// gets coordinate transfer instead, and both use the same icon.
		Boolean btncoordinateVisible = Boolean.parseBoolean(this.getPageCache().get(BTNCOORDINATE));
		if(btncoordinateVisible && !isTaskCoordinate && !manualSuspend) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE,
					BTNCOORDINATE, this.getPageCache().get("btncoordinatename"), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		} else {//协办转交
			Boolean isAllowTransfer= Boolean.parseBoolean(this.getPageCache().get("isAllowTransfer"));
			if(isAllowTransfer && isTaskCoordinate && !manualSuspend) {
				ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORTRANSFER,
						BTNCOORTRANSFER, this.getPageCache().get("btncoordinatetransfername"), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
				moreBtnNo++;
			}
		}
		
		Boolean isAllowAddSign= Boolean.parseBoolean(this.getPageCache().get("allowaddsign"));
		if(isAllowAddSign && !isTaskCoordinate && !manualSuspend) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ADDSIGN,
					"btnaddsign", this.getPageCache().get("btnaddsignname"), PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		}
		
		// Flowchart is always added, so the count is at least 1. For example, with no extend
		// buttons, discussion off, and transfer, circulation and coordinate visible, the total is
		// 4, or 5 with precomputation.
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART,
				"btnviewflowchart", this.getPageCache().get("btnviewflowchartname"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		moreBtnNo++;
		if(canShowPreComputerBtn()) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR,
					"btnprecomputator", this.getPageCache().get("btnprecomputator"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		
		// Stored as a string in the cache for later use.
		this.getPageCache().put("moreBtnNo", String.valueOf(moreBtnNo));
	}
	/**
	 * 增加云之家的群讨论
	 * @param btnkeys
	 * @param settingList 
	 * @return
	 */
	private int addDynamicButtonsForMoreYunzhijiaDiscuss(StringBuilder btnkeys, ArrayList<ApprovalButtonSetting> settingList) {
		// Returns 0 when the integration is disabled or hidden by the superclass. Otherwise it
		// returns 1 for group discussion, or 2 when the task is also marked isYunzhijiaTask in the
		// cache.
		if (!WfConfigurationUtil.isYunzhijiaEnable() || super.isHideYzj() || super.isHideDiscuess()) {
			return 0;
		}
		int moreBtnNo=0;
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_GROUPDISCUSS,
				GROUPDISCUSS, this.getPageCache().get("groupdiscussname"), PictureResourceEnum.MOBILE_DISCUSS.getValue());
		moreBtnNo++;
		
		boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
		if(!isYunzhijiaTask) {
			return moreBtnNo;
		}
		
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REVIEWDISCUSS,
				REVIEWDISCUSS, this.getPageCache().get("reviewdiscussname"), PictureResourceEnum.MOBILE_DISCUSS.getValue());
		moreBtnNo++;
		return moreBtnNo;
	}
	/**
	 * 云苍穹外接扩展按钮事件添加
	 * @param btnkeys
	 * @param settingList 
	 */
	private Integer addDynamicButtonsForMoreExtendBtns(StringBuilder btnkeys, ArrayList<ApprovalButtonSetting> settingList) {
		// Adds extend buttons and returns how many were added. Zero is returned for full-screen
		// form keys ending in "&mfm", for summary form keys when the configuration does not allow
		// extend buttons, and when showExtbtns is explicitly false.
		Integer extendBtnsCount=0;
		
		String formkey = this.getPageCache().get("realFormKey");
		if (formkey.endsWith("&mfm")) { 
			// 满屏化展示，不支持外接扩展按钮
			return extendBtnsCount;
		}
		
		if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns() && WfUtils.isNotEmpty(formkey)
				&& (formkey.endsWith("$") || formkey.contains("billSummary"))) {
			return extendBtnsCount; 
		}
		String btnImgUrl = null;
		String isShowExtendBtns = this.getPageCache().get("showExtbtns");
		//明确设置为否时，不显示外接扩展按钮
		if(null != isShowExtendBtns && !Boolean.parseBoolean(isShowExtendBtns)) {
			return extendBtnsCount;
		}
		List<ExtendBtn> extendBtns = super.getExtendBtns();
		if(null == extendBtns || 0 == extendBtns.size()) {
			return extendBtnsCount;
		}
		
		for (ExtendBtn extendBtn : extendBtns) {
			// Buttons declared for "pc" display only are skipped. The others use their operation
			// number as both scene and key.
			if("pc".equals(extendBtn.getDisplayType())) {
				continue;
			}
			//审批中心扩展按钮图标自定义
			btnImgUrl = extendBtn.getBtnImgUrl();
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, extendBtn.getOperationNumber(),
					extendBtn.getOperationNumber(), extendBtn.getBtnName(), WfUtils.isNotEmpty(btnImgUrl) ? btnImgUrl : PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			extendBtnsCount++;
		}
		return extendBtnsCount;
	}

	

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Dynamic buttons have no designed control, so one is created on demand. Without this,
		// clicks on them would never reach this plugin.
		if (null == e) {
			return;
		}
		String key = e.getKey();
		String btnkeys = this.getPageCache().get(BTNKEYS);
		// The key is matched with String.contains against the comma-joined BTNKEYS string.
		if (null != btnkeys && btnkeys.contains(key)) {
			Button btn = (Button) e.getControl();
			// Both the click and item-click listeners are attached because a dynamic key can be a
			// bar button or the parent of dropdown items.
			if (null == btn) {// 动态生成的按钮需要手动监听下
				btn = new Button();
				btn.setKey(key);
				e.setControl(btn);
			}
			btn.addClickListener(this);
			btn.addItemClickListener(this);
			return;
		}
	}

	@Override
    public void itemClick(ItemClickEvent evt) {
		// Item keys are lower-cased before matching, so the case constants and BTNKEYS entries are
		// compared in lower case.
		String id = evt.getItemKey().toLowerCase();
		logger.info("ApprovalPageMobilePluginNew.itemClick 事件：" + id);
		String btnkeys = this.getPageCache().get(BTNKEYS);
		if (null != btnkeys && btnkeys.contains(id)) {
			// Every menu action first checks that the current user account is enabled.
			boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
			if(!userEnable) {
				this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
				return;
			}
			CloseCallBack callBack = null;
			// Transfer, coordinate and add-sign require the participant check before their
			// selector opens. Coordinate transfer and discussion skip it.
			if(BTNTRANSFER.equals(id) || (BTNCOORDINATE.equals(id)) || ("btnaddsign".equals(id))) {
				if(!super.canDoOperation("wf_participant", true)) {
					return;
				}
			}
			switch (id) {
			case BTNTRANSFER:
				// Each selector opened from the menu closes back under SHOWUSERF7PAGEFROMMAIN,
				// which closedCallBack hands to showDealDataFromUserF7.
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;
			case GROUPDISCUSS:
				super.showGroupDiscussFunc();
				break;
			case REVIEWDISCUSS:
				super.showReviewDiscussFunc();
				break;
			case BTNCIRCULATION:
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;
			case BTNCOORDINATE:
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("audittype_coordinate",WfConfigurationUtil.getCoordinateName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;
			case BTNCOORTRANSFER:
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("audittype_coordinate", WFMultiLangConstants.getCoTransferName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;
			case "btnaddsign":
				// 手机端加签
				showAddSignPageMobile();
				break;
			case "btnviewflowchart":
				this.showViewFlowChartFunc();
				break;
			case "btnprecomputator":
				this.showViewPreComputatorFunc();
				break;
			default:
				// Unlisted items are either extend buttons under the More bar, which go to the
				// superclass, or approval decision items under the approve or reject bars, which
				// need the participant check before showApprovalBtn.
				Object source = evt.getSource();
				if(Button.class.isInstance(source)){
                    if (MBARITEM_MORE.equals(((Button) source).getKey())){
                        super.showExtenBtns(id);
                        return;
                    }
					// 审批人校验
					if(!super.canDoOperation("wf_participant",true)) {
						return;
					}
					showApprovalBtn(id, null);
				}
				break;
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String auditNumber = btn.getKey();
		logger.info("ApprovalPageMobilePluginNew.click 事件：" + auditNumber);
		// The key is lower-cased for the switch and the permission check, but the original-case
		// key is kept as auditNumber because the mobMode cache entries are keyed by it.
		String id = btn.getKey().toLowerCase();

		String btnkeys = this.getPageCache().get(BTNKEYS);
		// 增加判断是否有对界面上一些按钮权限控制
		StringBuilder btnKeys = new StringBuilder();
		// The two fixed feedback controls are appended so they pass the same key check as the
		// dynamic buttons.
		btnKeys.append(btnkeys).append(",").append(LABELAP_ADDFEEDBACK).append(",").append(BTN_FEEDBACKRECALL);
		if (!btnKeys.toString().contains(id)) {
			return;
		}
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if(!userEnable) {
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
			return;
		}
		
		switch (id) {
		 case LABELAP_ADDFEEDBACK:
			 showAddFeedbackClickHandler();
			 break;
		 case BTN_FEEDBACKRECALL:
			 showFeedbackRecallFunc();
			 break;
		 case BTNWITHDRAW:
			 // Withdraw and reminder only open a confirm box. The actual work happens in
			 // confirmCallBack under the same callback id.
			 showConfirmFunc(BTNWITHDRAW);
			 break;
		 case BTNREMINDER:
			 showConfirmFunc(BTNREMINDER);
			 break;
		 case MBARITEM_COORDINATE:
			// 审批人校验
			if(!super.canDoOperation("wf_participant", true)) {
				return;
			}
			 showCoordinateFunc();
			 break;
		 case "btnviewflowchart":
			 this.showViewFlowChartFunc();
			 break;
		 case "btnprecomputator":
			 this.showViewPreComputatorFunc();
			 break;
		 default:
			// 审批人校验
			 if(!super.canDoOperation("wf_participant", true)) {
					return;
			 }
			 // Any other key is treated as a decision button and needs the participant check
			 // first.
			 showApprovalBtn(auditNumber, null);
		    }
	}

	private void showCoordinateFunc() {
		// Required-field validation runs first. The task and its coordinate record must then both
		// still exist, otherwise the task is reported as already handled.
		boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(),null);
        if(!requiredValidatorSuccess) {
        	return;
        }
		String taskId = this.getPageCache().get("taskid");

		boolean exists = WfUtils.exist("wf_task", taskId);
		if(!exists) {
			getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPageMobilePluginNew_27", "bos-wf-formplugin", new Object[0]));
    		return;
		}
		
		exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskId));
		if(!exists) {
			getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPageMobilePluginNew_27", "bos-wf-formplugin", new Object[0]));
    		return;
		}
		
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("taskid", taskId);
		customParam.put("auditType", "audittype_coordinaterp");
		customParam.put(NODETEXT, this.getCurrentNodeText());
		customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
		customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
		customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
		customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
		customParam.put("billPageId",  this.getPageCache().get("billPageId"));
		customParam.put("businesskey", this.getPageCache().get("businesskey"));
		// apptype is copied only when the cached form-show parameter JSON exists. Its CustomParams
		// map supplies the value.
		String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
		if (WfUtils.isNotEmpty(formShowParameter)) {
			Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>) SerializationUtils
					.fromJsonString(formShowParameter, Map.class);
			String apptype =  mapData.get(CUSPARAMS).get(APPTYPE);
			customParam.put(APPTYPE, apptype);
		}
		this.initBillSummaryBillInfo(customParam);
		// Opens the deal page in coordinate-reply mode. Its close returns under
		// MBARITEM_COORDINATE.
		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam,
				String.format(ResManager.loadKDString("进行%s", "ApprovalPageMobilePluginNew_14", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()), this.getPluginName()
				, MBARITEM_COORDINATE, this.getView());
	}

	/**撤回和提醒的公共弹窗
	 * @param btnName
	 */
	private void showConfirmFunc(String btnName) {
		// The callback id is the button name, so confirmCallBack can tell withdraw from reminder.
		// Any other name gives a null title.
		String title = null;
		if(BTNWITHDRAW.equals(btnName)) {
			title = ResManager.loadKDString("确定要撤回操作吗？", "ApprovalPageMobilePluginNew_11", "bos-wf-formplugin", new Object[0]);
		} else if(BTNREMINDER.equals(btnName)) {
			title = String.format(ResManager.loadKDString("确认要“%s”吗？", "ApprovalPageMobilePluginNew_12", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getUrgeName());
		}
		this.getView().showConfirm(title, MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnName));
	}
	
	private void showReminderFunc() {
		// Queries the reminder targets of the process instance. A non-empty message is an error
		// and stops the flow.
		Long executionId = Long.valueOf(this.getPageCache().get("processInstanceId"));
		Map<String,Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""),"query");
		Object message=returnInfo.get("message");
		if(!WfUtils.isEmptyString(message)) {//提示错误信息
			getView().showErrorNotification(message.toString());
		}else {
			// The summary keys are removed so only per-target entries remain for getReminderData
			// to turn into rows.
			returnInfo.remove("message");
			returnInfo.remove("allUserIdList");
			returnInfo.remove("allUserName");
			returnInfo.remove("validUserName");
			returnInfo.remove("procInstId");
			returnInfo.remove("displayTask");
			List<Map<String, Object>> returnDataList = getReminderData(returnInfo);
			showDealPageInfoForUserF7(returnDataList, "audittype_reminder", WfConfigurationUtil.getUrgeName());
		}
	}

	/**获取提醒操作返回的数据
	 * @param returnInfo
	 * @return
	 */
	private List<Map<String, Object>> getReminderData(Map<String,Object> returnInfo) {
		// Each remaining map value is cast to a row map in iteration order. A null or empty input,
		// or an empty result, gives an empty list, never null.
		List<Map<String, Object>> returnDataList = null;
		if(WfUtils.isNotEmptyForMap(returnInfo)) {
			returnDataList = new ArrayList<>(returnInfo.size());
			Set<Map.Entry<String, Object>> infoSet = returnInfo.entrySet();
			if(null != infoSet) {
				for (Map.Entry<String, Object> entry : returnInfo.entrySet()) {
					returnDataList.add((Map<String, Object>) entry.getValue());
				}
			}
		}
		if(WfUtils.isEmptyForCollection(returnDataList)) {
			returnDataList = new ArrayList<Map<String,Object>>();
		}
		return returnDataList;
	}

	/**
	 * 获取userf7返回的数据
	 * @param returnUserIds
	 * @return
	 */
	protected List<Map<String, Object>> getReturnDataListFromUserF7(List<Object> returnUserIds, String type) {
		// Builds selector results for the deal page. For "approve" it returns one map per user.
		// Any other type gets a single map with comma-joined ids and names and the first avatar
		// found. For example, users 101 and 102 give returnDataUserId "101,102".
		List<Map<String, Object>> returnDataList = new ArrayList<Map<String,Object>>();
		Map<String, Object> returnDataMap=null;
		Map<String, Object> userInfo=null;
		String showUserAvatar=null;
		Long userId=null;
		Object userName=null;
		StringBuilder showUserUserId=new StringBuilder();
		StringBuilder showUserUserName=new StringBuilder();
		for (Object returnId : returnUserIds) {
			// Only Long keys are used, and users whose info lookup returns null are skipped.
			if(returnId instanceof Long) {
				userId=(Long) returnId;
				userInfo = TaskUtils.getUserInfo(userId);
				logger.info("showUserF7PageByType--endSelectEventListener--userInfo:	"+userInfo);
				if(null != userInfo) {
					if(null==showUserAvatar) {
						showUserAvatar=userInfo.get("avatar").toString();
					}
					userName = userInfo.get("username");
					if("approve".equals(type)) {
						returnDataMap=new HashMap<String, Object>();
						returnDataMap.put("returnDataUserId", userId);
						returnDataMap.put("returnDataUserName", userName);
						returnDataList.add(returnDataMap);
					}else {
						showUserUserId.append(userId).append(',');
						showUserUserName.append(userName).append(',');
					}
				}
			}
		}
		if("approve".equals(type)) {
			return  returnDataList;
		}
		returnDataMap =new HashMap<String, Object>();
		returnDataMap.put("avatar", showUserAvatar);
		// The trailing comma left by the loop is cut off here.
		returnDataMap.put("returnDataUserId", showUserUserId.substring(0, showUserUserId.length()-1));
		returnDataMap.put("returnDataUserName", showUserUserName.substring(0,showUserUserName.length()-1));
		logger.info("showUserF7PageByType--endSelectEventListener--returnDataMap:	"+returnDataMap);
		returnDataList.add(returnDataMap);
		logger.info("showUserF7PageByType--endSelectEventListener--returnDataList:	"+returnDataList);
		return returnDataList;
	}

	protected void showUserF7PageByType(String type, String title, String fromWherePage, List<Object> selectedUserIds, CloseCallBack callBack) {
		// Every type except circulation is refused while the task is suspended. The title is used
		// in the message.
		String taskId = this.getPageCache().get("taskid");
		if (!"audittype_circulation".equals(type)) {
			if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_42", "bos-wf-formplugin", new Object[0]), title));
				return;
			}
		}
		Map<String, String> cacheMap = this.getPageCache().getAll();

		// A selected next-node row overrides the title with its node name, falling back to the
		// approver name when the node name is blank.
		DynamicObject rowData = this.getSelectRowData(ENTRYENTITY_NEXTNODE_MOB);
		if (rowData != null) {
			title = (String) rowData.get(NODENAME);
			if (StringUtils.isBlank(title) ) {
				title = (String) rowData.get(APPROVAL_USERNAME);
			}
		}

		// These cache entries survive the selector round trip. showDealDataFromUserF7 reads the
		// type and title back and removes them.
		this.getPageCache().put(SHOWPAGETYPE, type);
		this.getPageCache().put(SHOWPAGETITLE, title);
		this.getPageCache().put(SHOWUSERF7PAGE, "true");
		this.getPageCache().put(SHOWUSERF7PAGEFROMWHERE, fromWherePage);
		logger.info("showUserF7PageByType--customParams："+this.getView().getFormShowParameter().getCustomParams());
		ListShowParameter paraList = new ListShowParameter();
		// Process definition, instance, node key and form number from the cache are passed to the
		// selector as filter context. Each one is skipped when missing.
		if (cacheMap != null) {
			if (cacheMap.get("processDefinitionId") != null)
				paraList.setCustomParam("procdefid", Long.valueOf(cacheMap.get("processDefinitionId")));
			if (cacheMap.get("processInstanceId") != null)
				paraList.setCustomParam("procinstid", Long.valueOf(cacheMap.get("processInstanceId")));
			if (cacheMap.get("currenttaskdefinitionkey") != null)
				paraList.setCustomParam("taskdefinitionkey", cacheMap.get("currenttaskdefinitionkey"));
			if (cacheMap.get("entitynumber") != null)
				paraList.setCustomParam("formnum", cacheMap.get("entitynumber"));
		}
		
		boolean isMutilple=false;
		// Circulation, approve and coordinate allow several users. Transfer and the other types
		// allow one.
		if ("audittype_circulation".equals(type) || "approve".equals(type) || "audittype_coordinate".equals(type)) {
			isMutilple=true;
		}
		paraList.setMultiSelect(isMutilple);
		FormShowParameter para = null;
		List<Object> selectedValuesFinal = null;
		// Only the detail-page approve path builds a bos_user list with participant-range filters
		// and preselected rows. Every other case, or a null result, falls through to the generic
		// parameter below.
		if (SHOWUSERF7PAGEFROMDETAIL.equals(fromWherePage)) {
			Object[] finalSelectedPersonValues = null;
			selectedValuesFinal = getSelectedValues(type, selectedUserIds);
			if ("approve".equals(type)) {
				paraList.setBillFormId("bos_user");
				setPageCacheForAllPersonList(selectedValuesFinal);
				List<QFilter> qFilters = null;
				if (null != cacheMap) {
					qFilters = ParticipantRangeUtil.getQFilters(cacheMap, cacheMap.get("currenttaskdefinitionkey"),
							selectedValuesFinal);
					ListFilterParameter filter = ParticipantRangeUtil.getListFilterParameter(qFilters);
					if (null != filter) {
						paraList.setListFilterParameter(filter);
					}

					finalSelectedPersonValues = ParticipantRangeUtil.getFinalSelectedPersonValues(cacheMap,
							cacheMap.get("currenttaskdefinitionkey"), selectedValuesFinal);
					// The required-person value is cached per node, keyed by the prefix plus the
					// current node key.
					String selectedPersonValueForRequired = cacheMap.get("selectedPersonValueForRequired" + cacheMap.get("currenttaskdefinitionkey"));
					if (WfUtils.isNotEmpty(selectedPersonValueForRequired)) {
						paraList.setCustomParam("selectedPersonValueForRequired", selectedPersonValueForRequired);
					}
				}
				if (null != finalSelectedPersonValues && 0 != finalSelectedPersonValues.length) {
					paraList.setSelectedRows(finalSelectedPersonValues);
				}
				if (title != null) {
					paraList.setCaption(title);
				}

				para = ParticipantRangeUtil.getAllowPersonParameterForMob(paraList, callBack);
			}
		}
		if (null == para) {
			// The generic path applies the person filters from custom events and preselects the
			// values gathered above.
			List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
			para = ParticipantRangeUtil.getAllowPersonParameterForMob(paraList, callBack, selectedValuesFinal,
					qFilters);
		}
		
		this.getView().showForm(para);
	}

	private List<Object> getSelectedValues(String type, List<Object> selectedUserIds) {
		// For "approve" the given ids are used. Otherwise it reads the first entry of
		// nextNodeMapList in the cached dataItems JSON and splits its comma-joined ids. For
		// example, "5,8" gives ["5","8"].
		List<Object> selectedValuesFinal = new ArrayList<Object>();
		List<Object> selectedValues = null;
		if("approve".equals(type)) {
			selectedValues = selectedUserIds;
		} else {
			Map<String, Object> customParam = (Map<String, Object>) SerializationUtils
					.fromJsonString(this.getPageCache().get("dataItems"), Map.class);
			List<Map<String, Object>> returnDataList = (List<Map<String, Object>>) customParam.get("nextNodeMapList");
			Map<String, Object> returnData = returnDataList.get(0);
			
			String selectOpenIds = returnData.get("returnDataUserId").toString();
			Object[] openIds = selectOpenIds.split(",");
			selectedValues = Arrays.asList(openIds);
		}
		if (null != selectedValues) {
			for (Object value : selectedValues) {
				// Nulls are dropped and values become strings. The result is cached as JSON under
				// selectedValuesFinal whenever a source list existed.
				if (null != value) {
					selectedValuesFinal.add(value.toString());
				}
			}
			
			this.getPageCache().put("selectedValuesFinal", SerializationUtils.toJsonString(selectedValuesFinal));
		}
		return selectedValuesFinal;
	}

	private void showAddFeedbackClickHandler() {
		String formId = FEEDBACKMOBILE;
		ShowType showType = ShowType.Floating;
		Map<String, Object> customParam = new HashMap<>();
		// The feedback form needs the business key and the process instance id as a Long.
		customParam.put("businesskey", this.getPageCache().get("businesskey"));
		customParam.put("processInstanceId", Long.valueOf(this.getPageCache().get("processInstanceId")));
		ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam, ResManager.loadKDString("添加附加说明", "ApprovalPageMobilePluginNew_1", "bos-wf-formplugin", new Object[0]),
				getPluginName(), ADDFEEDBACKCALLBACK, getView());
	}

	/**
	 * 审批按钮点击公共操作
	 * @param auditNumber
	 * @param context 
	 */
	public void showApprovalBtn(String auditNumber, TaskHandleContext context) {
		// Entry for every decision button. It resolves the decision string, works out next-node
		// data and opens the terminate, reject or approval deal page with the matching callback
		// id.
		try {
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) auditNumber:" + auditNumber);
			
			String taskId = this.getPageCache().get("taskid");
			// A suspended task cannot be processed.
			if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
				this.getView().showErrorNotification(ResManager.loadKDString("该任务已挂起，请稍后再试或联系管理员。", "ApprovalPageMobilePluginNew_41", "bos-wf-formplugin", new Object[0]));
				return;
			}
			
			String formId = null;
			ShowType showType = null;
			
			// The decision string is cached per button under auditNumber + "mobMode".
			// Required-field validation receives it before it is parsed.
			String decision = this.getPageCache().get(auditNumber + "mobMode");
			boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(),decision);
	        if(!requiredValidatorSuccess) {
	        	return;
	        }
			// The parsing follows the "name_and_number_and_type" layout used in
			// addDynamicButtonsForDecision.
			String auditName = decision.split("_and_")[0].equals("null") ? null
					: decision.split("_and_")[0];
			String auditNumberValue = decision.split("_and_")[1].equals("null") ? null
					: decision.split("_and_")[1];
			String auditType = decision.split("_and_")[2].equals("null") ? null
					: decision.split("_and_")[2];

			// 获取下一节点信息
			Map<String, Object> nextUserTaskNodeMap;
			// When the show status is off, an approve decision skips the next-node lookup and uses
			// an empty list with isShowHref false.
			if (!WFApprovalMobilePageBUS.getShowStatus(this.getPageCache())
					&& "approve".equals(auditType)) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("isShowHref", false);
				map.put("nextNodeMapList", new ArrayList<>(0));
				nextUserTaskNodeMap = map;
			} else {
				nextUserTaskNodeMap = super.getNextNodeData(auditNumberValue, auditType, context);
			}
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) nextUserTaskNodeMap:" + nextUserTaskNodeMap);
			Map<String, Object> getNextNodeMap = super.getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumberValue, context);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) getNextNodeMap:" + getNextNodeMap);
			String callBackId = null;
			// Builds the shared parameter map and then adds apptype, the optional mobileMobFlag
			// and bill summary data.
			Map<String, Object> customParam = getSumbitDataParams(getNextNodeMap, auditType, decision, auditNumberValue);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) customParam:" + customParam);

			String formShowParameter = this.getPageCache().get(FORMSHOWPARAMETER);
			Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>) SerializationUtils
					.fromJsonString(formShowParameter, Map.class);
			
			Object apptypeObj = mapData.get(CUSPARAMS).get(APPTYPE);

			String apptype = ApprovalPluginUtil.getApptype(apptypeObj);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) apptype:" + apptype);
			customParam.put(APPTYPE, apptype);

			Object mobileMobFlag = mapData.get(CUSPARAMS).get("mobileMobFlag");
			logger.info("ApprovalPageMobilePluginNew.showApprovalBtn mobileMobFlag:" + mobileMobFlag);
			if (mobileMobFlag != null) {
				customParam.put("mobileMobFlag", mobileMobFlag);
			}
			this.initBillSummaryBillInfo(customParam);
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) initBillSummaryBillInfo.");

			if ("terminate".equals(auditType)) {
				// 终止
				this.getPageCache().put(OPERATEFORTERMINATE, decision);
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("auditType", auditType);
				param.put("auditNumber", auditNumberValue);
				param.put("processDefinitionId",
						this.getPageCache().get("processDefinitionId"));
				param.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
				param.put("processInstanceId", this.getPageCache().get("processInstanceId"));
				param.put("isPCShow", this.getPageCache().get("isPCShow"));
				param.put("category", this.getPageCache().get("category"));
				ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE,
						param, auditName, this.getPluginName(), "terminate", this.getView());
				return;
			}
			// Reject opens the modal reject page only when isShowHref is true, passing dataItems
			// along. Every other case goes straight to the floating deal page.
			if ("reject".equals(auditType) && (Boolean) getNextNodeMap.get("isShowHref")) {
				// 驳回要跳转到新页面
				formId = WF_APPROVALREJECTMOBILE;
				showType = ShowType.Modal;
				customParam.put(ISFROMAPPROVALDEALPAGE, false);
				callBackId = FROMREJECTMOBILE;
				if (null != getNextNodeMap) {
					customParam.put("dataItems", getNextNodeMap.get("dataItems"));
				}
			} else {
				// 审批
				formId = WF_APPROVALDEALPAGEMOBILE;
				showType = ShowType.Floating;
				callBackId = APPROVALBTN;
			}
			//提交前提示
			boolean tips = showDealPageTips(auditType, customParam);
			if(tips) {
                return;
            }
			// The final parameter map is cached as JSON under approvalmobtest before the form
			// opens.
			this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) showMobileFormByClickEvent before");
			ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam,
					auditName, this.getPluginName(), callBackId,
					this.getView());
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) showMobileFormByClickEvent end");
		} catch (Exception e) {
			logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPageMobilePluginNew.showApprovalBtn(String, TaskHandleContext) Exception:" + WfUtils.getExceptionStacktrace(e));
			// Only message-service errors reach the user. Other exceptions are logged with their
			// stack trace.
			if (e instanceof WFMessageServiceException) {
				this.getView().showErrorNotification(((WFMessageServiceException) e).getMessage());
			}
		}

	}

	private String showSubmitTerminate() {
		// Overload used by confirmCallBack. It submits without extra variables.
		return showSubmitTerminate(null);
	}

	/**
	 * Submits the cached terminate decision. It returns a success message, or null when the task
	 * is gone, hidden or the call fails, so callers show success handling only on a non-null
	 * result.
	 */
	private String showSubmitTerminate(Map<String, Object> variables) {
		String successMsg = null;
		// 终止的提交
		String decision = this.getPageCache().get(OPERATEFORTERMINATE);
		String auditNumber = decision.split("_and_")[1].equals("null") ? null
				: decision.split("_and_")[1];
		String auditName = decision.split("_and_")[0].equals("null") ? null
				: decision.split("_and_")[0];
		String auditType = decision.split("_and_")[2].equals("null") ? null
				: decision.split("_and_")[2];
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("auditNumber", auditNumber);
		mapParams.put("auditName", auditName);
		mapParams.put("auditType", auditType);

		// The message returned by the terminate page is used when present. Otherwise the localized
		// terminate text is used.
		String terminateMsg = this.getPageCache().get("terminatemsg");
		if (StringUtils.isNotBlank(terminateMsg)) {
			mapParams.put("auditMessage", terminateMsg);
		} else {
			mapParams.put("auditMessage", ResManager.loadKDString("终止", "ApprovalPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
		}
		mapParams.put("dynType", "auditAbort");
		mapParams.put("terminal", getTerminalWay("mobile"));
		// Extra variables from the terminate page are merged last, so they replace any key of the
		// same name set above.
		if(WfUtils.isNotEmptyForMap(variables)){
            mapParams.putAll(variables);
        }
		try {
			TaskService taskService = super.getTaskService();
			// The task is reloaded. A missing or non-displayed task is reported as already handled
			// without submitting.
			TaskEntity task = (TaskEntity) taskService.getTask(Long.parseLong(this.getPageCache().get("taskid")));
			if(task == null || !task.isDisplay()){
                this.getView().showTipNotification(new ResManager().loadKDString("该任务已被处理。", "ApprovalPluginNew_60", "bos-wf-formplugin", new Object[0]));
                return successMsg;
            }
			taskService.updateBillAndComplete(Long.valueOf(this.getPageCache().get("taskid")), null, mapParams);
			successMsg = ApprovalPluginUtil.getSuccessTips(ResManager.loadKDString("终止", "ApprovalPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]), null);
		} catch (Exception e) {
			// Each failure type gets its own message. Not-found errors show the already-handled
			// text instead of a stack trace.
			if (e instanceof WFBizOperationException) {
				this.getView().showOperationResult(((WFBizOperationException) e).getOperationResult());
			} else if (e instanceof WFBizException) {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("执行业务操作时发生未知异常。", "ApprovalPageMobilePluginNew_20", "bos-wf-formplugin", new Object[0]));
			} else if (e instanceof WFEngineException) {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("工作流引擎异常。", "ApprovalPageMobilePluginNew_21", "bos-wf-formplugin", new Object[0]));
			} else if (e instanceof WFObjectNotFoundException) {
        		this.getView().showMessage(WFMultiLangConstants.getTaskAlreadyDealName());
        	} else {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("系统异常。", "ApprovalPageMobilePluginNew_22", "bos-wf-formplugin", new Object[0]));
			}
		}
		return successMsg;
	}

	/**
	 * Returns true only for a reject whose next-node list is null or empty, after showing a
	 * 3-second tip. Every other audit type returns false.
	 */
	private boolean showDealPageTips(String auditType, Map<String, Object> customParam) {
		Boolean showDealPage = Boolean.TRUE;
		if ("reject".equals(auditType)) {
			Map<String, Object> getNextNodeMap = (Map<String, Object>) customParam.get(GETNEXTNODEMAP);
			List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>) getNextNodeMap
					.get("nextNodeMapList");
			showDealPage = null == nextNodeMapList || 0 == nextNodeMapList.size() ? false : true;
			if (!showDealPage) {
				this.getView().showTipNotification(ResManager.loadKDString("没有可驳回的节点。", "ApprovalPageMobilePluginNew_23", "bos-wf-formplugin", new Object[0]), 3000);
                return true;
			}
		}
		return false;
	}

	private Map<String, Object> getSumbitDataParams(Map<String, Object> getNextNodeMap, String auditType,
			String decision, String auditNumber) {
		// Capacity 29 matches the 29 entries put here. Callers add more entries afterwards, and
		// every value except the arguments and hideChat is copied from the page cache.
		Map<String, Object> customParam = new HashMap<>(29);
		customParam.put(GETNEXTNODEMAP, getNextNodeMap);
		customParam.put("auditType", auditType);
		customParam.put(DECISION, decision);
		customParam.put("taskid", this.getPageCache().get("taskid"));
		customParam.put("businesskey", this.getPageCache().get("businesskey"));
		customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
		customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));
		customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
		customParam.put("processDefinitionId", this.getPageCache().get("processDefinitionId"));
		customParam.put("taskdefinitionkey", this.getPageCache().get("taskdefinitionkey"));
		customParam.put("category", this.getPageCache().get("category"));
		customParam.put("isPCShow", this.getPageCache().get("isPCShow"));
		customParam.put("processInstanceId", this.getPageCache().get("processInstanceId"));
		customParam.put("billPageId", this.getPageCache().get("billPageId"));
		customParam.put("realFormKey", this.getPageCache().get("realFormKey"));
		customParam.put("auditNumber", auditNumber);
		customParam.put("validateOperation", this.getPageCache().get("validateOperation"));
		customParam.put("SUSPENSIONSTATE", this.getPageCache().get("SUSPENSIONSTATE"));
		customParam.put("ACTIVESTATE", this.getPageCache().get("ACTIVESTATE"));
		customParam.put("BILLNO", this.getPageCache().get("BILLNO"));
		customParam.put("btnAllowNextPerson_blackList_list", this.getPageCache().get("btnAllowNextPerson_blackList_list"));
		customParam.put("btnAllowNextPerson_allowAnyOne", this.getPageCache().get("btnAllowNextPerson_allowAnyOne"));
		customParam.put("btnAllowNextPerson_allow_list", this.getPageCache().get("btnAllowNextPerson_allow_list"));
		customParam.put("btnAllowNextPerson_allow_required_list", this.getPageCache().get("btnAllowNextPerson_allow_required_list"));
		customParam.put("btnAllowNextPerson_allow_list_exist", this.getPageCache().get("btnAllowNextPerson_allow_list_exist"));
		customParam.put("hideChat", super.isHideYzj());
		customParam.put("CURNODE", this.getPageCache().get("CURNODE"));
		customParam.put("entitynumber", this.getPageCache().get("entitynumber"));
		customParam.put("decisionsInfoMap", this.getPageCache().get("decisionsInfoMap"));
		return customParam;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Routes each closed child form by action id. Each completion branch first lets
		// executeClosePageAfterSubmitTask close the page, and only when that returns false
		// rebuilds the view or reloads.
		String actionId = e.getActionId();
		// UserF7控件关闭回调处理
		if (SHOWUSERF7PAGEFROMMAIN.equalsIgnoreCase(actionId)) {
			this.showDealDataFromUserF7(e);
		} else if (ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId)) {
			this.showFeedbackInfo();
		}else if(FROMREJECTMOBILE.equals(actionId)){
			// The reject page returns a full parameter map, which becomes the deal page's
			// parameters. That page closes back under APPROVALBTN.
			ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE,
					(Map<String, Object>) e.getReturnData(), ResManager.loadKDString("驳回", "ApprovalPageMobilePluginNew_24", "bos-wf-formplugin", new Object[0]), this.getPluginName(),
					APPROVALBTN, this.getView());
		} else if (BTNTRANSFER.equals(actionId) || APPROVALBTN.equals(actionId)) {
			// 审批或转交
			String operation = (String) e.getReturnData();
			if (OPERATION_CANCEL.equals(operation)) {// 取消的话就不要关闭页面
				return;
			}
			boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
			if (success) {
                return;
            }
			// In show-for-view mode the page is redrawn read-only with the feedback tab refreshed.
			// Otherwise the reload uses updated custom parameters.
			if (this.isShowPageForView()) {
				this.showPageForView(MTOOLBARAPBUTTNOS);
				//云苍穹移动端添加附加意见tab
				if (WfConfigurationUtil.getShowTabFeedback()) {
					//隐藏添加按钮
					this.getView().setVisible(false, new String[] { LABELAP_ADDFEEDBACK });
					showFeedbackInfo();
				}
			} else {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				// After a transfer the reloaded page opens view-only as a toHandle task, using the
				// cached task id.
				if (BTNTRANSFER.equals(actionId)) {
					// 转交后以查看方式重新显示界面
					customParams.put("onlyView", Boolean.TRUE);
					customParams.put("taskId", this.getPageCache().get("taskid"));
					customParams.put("type", "toHandle");
				}
				ApprovalPluginUtil.showAfterClosePage(this.getView());
			}
		} else if (MBARITEM_COORDINATE.equals(actionId)) {
			// 协办提交
			boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
			if (success) {
                return;
            }
			if (this.isShowPageForView()) {
				this.showPageForView(MTOOLBARAPBUTTNOS);
				//云苍穹移动端添加附加意见tab
				if (WfConfigurationUtil.getShowTabFeedback()) {
					//隐藏添加按钮
					this.getView().setVisible(false, new String[] { LABELAP_ADDFEEDBACK });
					showFeedbackInfo();
				}
			} else {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				customParams.put("onlyView", Boolean.TRUE);
				ApprovalPluginUtil.showAfterClosePage(this.getView());
			}
		} else if (BTNCOORDINATE.equals(actionId)) {

			// 邀请协办
			boolean isTaskCoordinate=Boolean.parseBoolean(this.getPageCache().get("is_taskcoordinate"));
			if (isTaskCoordinate) {
				boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
				if (success) {
					return;
				}
				if (this.isShowPageForView()) {
					this.showPageForView(MTOOLBARAPBUTTNOS);
					//云苍穹移动端添加附加意见tab
					if (WfConfigurationUtil.getShowTabFeedback()) {
						//隐藏添加按钮
						this.getView().setVisible(false, new String[] { LABELAP_ADDFEEDBACK });
						showFeedbackInfo();
					}
				} else {
					ApprovalPluginUtil.showAfterClosePage(this.getView());
				}
			}
		} else if ("showAddSignPageCallBack".equals(actionId)) {
            // 加签页面返回回调处理
            Map<String, Object> result = (Map<String, Object>) e.getReturnData();
            // Only an "addsignsucces" marker in the returned map counts as success and triggers
            // the parent notification and page refresh.
            if (result != null && "addsignsucces".equals(result.get("addsignsucces"))) {
                if (this.getView().getParentView() != null) {
                    this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
                }
                boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
                if (success) {
                    return;
                }
                if (this.isShowPageForView()) {
                    this.showPageForView(MTOOLBARAPBUTTNOS);
                    //云苍穹移动端添加附加意见tab
                    if (WfConfigurationUtil.getShowTabFeedback()) {
                        //隐藏添加按钮
                        this.getView().setVisible(false, new String[]{LABELAP_ADDFEEDBACK});
                        showFeedbackInfo();
                    }
                } else {
                    ApprovalPluginUtil.showAfterClosePage(this.getView());
                }
            }
        }else if("terminate".equals(actionId)) {
			Object returnData = e.getReturnData();
			if(returnData != null){
			    Map<String,Object> returnMap =(Map<String,Object>)returnData;
    			// The terminate page's message is cached before submitting, because
    			// showSubmitTerminate reads it from the cache.
    			this.getPageCache().put("terminatemsg", (String)returnMap.get("terminatemsg"));
    			Map<String,Object> variables = (Map<String,Object>) returnMap.get("terminalVariables");
    			String successMsg = showSubmitTerminate(variables);
    			if (WfUtils.isNotEmpty(successMsg)) {
    				this.getView().showSuccessNotification(successMsg);
    				boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
    				if (success) {
                        return;
                    }
    				ApprovalPluginUtil.showAfterClosePage(this.getView());
    				this.showPageForView(MTOOLBARAPBUTTNOS);
    				//云苍穹移动端添加附加意见tab
    				if (WfConfigurationUtil.getShowTabFeedback()) {
    					//隐藏添加按钮
    					this.getView().setVisible(false, new String[] { LABELAP_ADDFEEDBACK });
    					showFeedbackInfo();
    				}
    			}
			}
		}
	}

	protected void showDealDataFromUserF7(ClosedCallBackEvent e) {
		// Anything other than a non-empty ListSelectedRowCollection is ignored.
		ListSelectedRowCollection returnDatas=null;
		Object returnData=e.getReturnData();
		if(returnData instanceof ListSelectedRowCollection) {
			returnDatas = (ListSelectedRowCollection) returnData;
		}

		if(null==returnDatas || 0==returnDatas.size()) {
			return;
		}
		List<Object> returnUserIds = Arrays.asList(returnDatas.getPrimaryKeyValues());
		logger.info("showUserF7PageByType--endSelectEventListener--t.getData():	" + returnData);
		logger.info("showUserF7PageByType--endSelectEventListener--returnOpenIds:	" + returnDatas);
		String type = this.getPageCache().get(SHOWPAGETYPE);
		String title = this.getPageCache().get(SHOWPAGETITLE);

		// Type and title are removed once read, so a later selector close cannot reuse them.
		this.getPageCache().remove(SHOWPAGETYPE);
		this.getPageCache().remove(SHOWPAGETITLE);
		
		if(null==returnUserIds || 0==returnUserIds.size()) {
			return;
		}
		
		List<Map<String, Object>> returnDataList = getReturnDataListFromUserF7(returnUserIds,type);
		showDealPageInfoForUserF7(returnDataList, type, title);
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The superclass handles its own confirm ids first. This method then handles the ids
		// raised on this page.
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The missing-task message from afterCreateNewData closes here whatever the button result.
		if ("callBack_withdraw".equals(callBackId)) {
			ApprovalPluginUtil.showAfterClosePage(this.getView());
			return;
		}
		if (MessageBoxResult.Yes.equals(messageResult) || MessageBoxResult.OK.equals(messageResult)) {
			if(BTNREMINDER.equals(callBackId)) {
				showReminderFunc();
			} else {
				String successMsg = null;
				if(BTNWITHDRAW.equals(callBackId)) {
					Long executionId = null;
					Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
					// The id used for withdraw comes from the taskId custom parameter when
					// present, or from the cached executionid otherwise.
					Object executionIdObj = customParams.get("taskId");
					if(!WfUtils.isEmptyString(executionIdObj)) {
						executionId = Long.valueOf(executionIdObj.toString());
					}else {
						executionId = Long.valueOf(this.getPageCache().get("executionid"));
					}
					//协办撤回
					Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
					// Coordinate withdraw applies when the user has a coordinate record on the
					// task. Each check below stops with its own tip, and only when all pass is the
					// coordinate withdraw called.
					boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(taskId, RequestContext.get().getUserId());
					if(isCoordianteRecored) {
						boolean exist = QueryServiceHelper.exists("wf_task", taskId);
						// If the task row is gone, a user who is a historic participant falls back
						// to the normal withdraw. Anyone else is told the task was already
						// handled.
						if(!exist) {
							//参与人可跳出原逻辑用协办撤回
							if (CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "participant")) {
								successMsg = ApprovalPluginUtil.showWithdrawFunc(this.getPageCache().get("tasktype"),
										Long.valueOf(this.getPageCache().get("taskid")), executionId, this.getView());
								if (WfUtils.isNotEmpty(successMsg)) {
									this.getView().showSuccessNotification(successMsg);
									ApprovalPluginUtil.showAfterClosePage(this.getView());
								}
								return;
							}
							getView().showTipNotification(ResManager.loadKDString("任务已处理，不能撤回。", "ApprovalPageMobilePluginNew_32", "bos-wf-engine", new Object[0]));
							return;
						}
						
						// An unfinished coordinate record means withdraw is not needed.
						exist = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
						if (exist) {
							getView().showTipNotification(String.
									format(ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。",
											"ApprovalPageMobilePluginNew_33",
											"bos-wf-engine", new Object[0]), 
											WfConfigurationUtil.getCoordinateName(),
											WfConfigurationUtil.getCoordinateName()));
							return;
						}
						
						boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(), "participant");
						if (isParticipant) {
							getView().showTipNotification(String.
									format(ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。",
											APPROVAL_PAGE_MOBILE_PLUGIN_NEW_34,
											"bos-wf-engine", new Object[0]), 
											WfConfigurationUtil.getCoordinateName()));
							return;
						}
						
						Boolean isTransfered = CoordinateRecordUtil.isTransfered(taskId, RequestContext.get().getUserId());
						if (isTransfered) {
							getView().showTipNotification(String.
									format(ResManager.loadKDString("“%2$s”任务不能撤回，您已经将任务“%1$s”给其他人。",
											"ApprovalPageMobilePluginNew_35",
											"bos-wf-formplugin", new Object[0]), 
											WfConfigurationUtil.getTransferName(),
											WfConfigurationUtil.getCoordinateName()));
							return;
						}
						
						boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "coordinate");
						if(!isHiparticipant) {
							getView().showTipNotification(String.
									format(ResManager.loadKDString("任务已在%2$s后发生过%1$s并且被撤回转交，因此您不能再撤回%2$s任务。","ApprovalPageMobilePluginNew_36","bos-wf-formplugin", new Object[0]), 
											WfConfigurationUtil.getTransferName(),
											WfConfigurationUtil.getCoordinateName()));
							return;
						}
						
						WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
						successMsg = wfService.getTaskService().taskCoordinateWithdraw(taskId);
					} else {
						successMsg = ApprovalPluginUtil.showWithdrawFunc(this.getPageCache().get("tasktype"), Long.valueOf(this.getPageCache().get("taskid")), executionId, this.getView());
					}
					// Set after any withdraw attempt, so afterCreateNewData skips the missing-task
					// message on the next load.
					this.getPageCache().put("notShowConfirmTips", "true");
				} else if (OPERATEFORTERMINATE.equals(callBackId)) {
					successMsg = showSubmitTerminate();
				}
				
				// A non-empty success message shows the notification, runs the after-close
				// handling and redraws the page read-only.
				if (WfUtils.isNotEmpty(successMsg)) {
					this.getView().showSuccessNotification(successMsg);
					ApprovalPluginUtil.showAfterClosePage(this.getView());
					this.showPageForView(MTOOLBARAPBUTTNOS);
					//云苍穹移动端添加附加意见tab
					if (WfConfigurationUtil.getShowTabFeedback()) {
						//隐藏添加按钮
						this.getView().setVisible(false, new String[] { LABELAP_ADDFEEDBACK });
						showFeedbackInfo();
					}
				}
			}
		}
	}

	/**
	 * Opens the deal page for transfer, circulation, coordinate or reminder results. returnData
	 * must be the list of row maps built by the selector or reminder code.
	 */
	public void showDealPageInfoForUserF7(Object returnData, String audiType, String title) {
		logger.info("showTransferOrCirculationOrReminderInfo接收参数returnData："+returnData);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数audiType："+audiType);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数title："+title);
		List<Map<String, Object>> returnDataList = null;
		Map<String, Object> customParam = new HashMap<String, Object>();
		String nodeText = null;
		returnDataList = (List<Map<String, Object>>) returnData;
		if ("audittype_reminder".equals(audiType)) {
			// A reminder targets the process instance id. The other types carry the task id and
			// the current node name.
			customParam.put("executionid", Long.valueOf(this.getPageCache().get("processInstanceId")));
		} else {
			if("audittype_coordinate".equals(audiType)) {
				// Coordinate targets must pass validation first, which also caches the user_ids
				// sent to the deal page.
				if(!showValidateCoordinate(returnDataList)) {
					return;
				}
				customParam.put("user_ids", this.getPageCache().get("user_ids"));
			}
			logger.info("showTransferOrCirculationOrReminderInfo接收参数returnDataList："+returnDataList);
			nodeText = this.getCurrentNodeText();
			customParam.put("taskid", this.getPageCache().get("taskid"));
		}
		customParam.put("is_taskcoordinate", this.getPageCache().get("is_taskcoordinate"));
		customParam.put("parenttaskid", this.getPageCache().get("parenttaskid"));
		customParam.put("isBackToBackVote", this.getPageCache().get("isBackToBackVote"));
		customParam.put("isYunzhijiaTask", this.getPageCache().get("isYunzhijiaTask"));
		customParam.put("auditType", audiType);
		customParam.put(NODETEXT, nodeText);
		customParam.put("nextNodeMapList", returnDataList);
		logger.info("转交跳转参数：" + customParam);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (WfUtils.isNotEmptyForMap(customParams)) {
			customParam.put("mobileMobFlag", customParams.get("mobileMobFlag"));
			customParam.put(APPTYPE, customParams.get(APPTYPE));
		}

		String callBackId = null;
		// Transfer and coordinate close back under their button keys. Circulation and reminder get
		// a null callback id.
		if ("auditType_transfer".equals(audiType)) {
			callBackId = BTNTRANSFER;
		} else if ("audittype_coordinate".equals(audiType)) {
			callBackId = BTNCOORDINATE;
		}
		this.getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam,
				title, this.getPluginName(), callBackId, this.getView());
	}

	/**
	 * 得到当前节点名称
	 * @return
	 */
	private String getCurrentNodeText() {
		// The node name is looked up from the BPMN model by instance, definition and activity key,
		// all taken from the cache.
		Long processInstanceId = Long.valueOf(this.getPageCache().get("processInstanceId"));
		Long processDefinitionId = Long.valueOf(this.getPageCache().get("processDefinitionId"));
		String actId = this.getPageCache().get("taskdefinitionkey");
		Task task = super.getTaskService().getBPMNTaskInfoByProcessInstanceIdAndActId(processInstanceId,processDefinitionId, actId);
		logger.info("当前节点名称："+task.getName());
		return task.getName();
	}

	protected boolean showValidateCoordinate(List<Map<String, Object>> returnDataList) {
		// An empty target list is rejected before any lookup.
		if(returnDataList == null || returnDataList.size() == 0) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("%s人不能为空，请联系管理员。", "ApprovalPageMobilePluginNew_28", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()));
			return false;
		}
		
		Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
		Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
		//*************校验返回人是否是参与人及已经是过转交和协办的人********
		List<String> existPartipanters = new ArrayList<>();
		List<String> existCoordinaters = new ArrayList<>();
		StringBuilder userIds=new StringBuilder();
		// Each row holds comma-joined ids. Every id is checked against the task's participant map,
		// and every id is collected for user_ids.
		for (Map<String, Object> userInfo : returnDataList) {
			String returnId = (String) userInfo.get("returnDataUserId");
			String[] returnUserIds = returnId.split(",");
			for (int i = 0; i < returnUserIds.length; i++) {
				long userId = Long.parseLong(returnUserIds[i]);
				if(userInfos.get(userId) != null) {
					ILocaleString userName = WfUtils.findUserName(userId);
					if("participant".equals(userInfos.get(userId))) {
						existPartipanters.add(userName.getLocaleValue());
					} else if("coordinate".equals(userInfos.get(userId))) {
						existCoordinaters.add(userName.getLocaleValue());
					}
				}
				userIds.append(userId).append(',');
			}
		}
		
		// Existing participants are reported before existing coordinators. Either case stops the
		// invitation and lists the names.
		if(existPartipanters.size() > 0) {
			String tips = ResManager.loadKDString("%s为任务参与人，不能邀请协办。", "ApprovalPageMobilePluginNew_38", "bos-wf-formplugin", new Object[0]);
			String join = Joiner.on(",").join(existPartipanters);
			String format = String.format(tips, join);
			getView().showErrorNotification(format);
			return false;
		}
		if(existCoordinaters.size() > 0) {
			String tips = ResManager.loadKDString("%1$s为任务%2$s人，且还未处理%3$s，不能再次邀请%4$s。", "ApprovalPageMobilePluginNew_39", "bos-wf-formplugin", new Object[0]);
			String join = Joiner.on(",").join(existCoordinaters);
			String format = String.format(tips, join,WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName());
			getView().showErrorNotification(format);
			return false;
		}
		
		// For example, targets 7 and 9 are cached as "7,9" with the trailing comma removed.
		this.getPageCache().put("user_ids",userIds.substring(0, userIds.length()-1));
		
		return true;
	}

	/**
	 * 显示默认用户信息
	 */
	protected void showInitUserInfo() {
		Label labelap_title = this.getControl(LABELAP_TITLE);
		if (null != labelap_title) {
			// The title shows the starter name. The reason falls back to a bill-number line when
			// no mobile subject is cached.
			labelap_title.setText(this.getPageCache().get("bizStarterName"));
		}
		String reson = this.getPageCache().get("subjectformob");
		if (WfUtils.isEmpty(reson)) {
			String billNo = this.getPageCache().get("BILLNO");
			if (WfUtils.isNotEmpty(billNo)) {
				reson = String.format(ResManager.loadKDString("单据编号：%s", "ApprovalPageMobilePluginNew_37", "bos-wf-formplugin", new Object[0]), billNo);
			}
		}
		if (WfUtils.isNotEmpty(reson)) {
			Label labelap_reason = this.getControl(LABELAP_REASON);
			if (null != labelap_reason) {
				labelap_reason.setText(reson);
			}
		}
		String bizApplier = this.getPageCache().get("bizStarter");
		// No starter id means no avatar lookup. Otherwise the avatar URL comes from the starter's
		// user info.
		if (WfUtils.isEmpty(bizApplier)) {
			return;
		}
		Map<String, Object> userInfos = super.getTaskService().getUserInfosByUserId(Long.valueOf(bizApplier));
		String imageUrl = "";
		if (null != userInfos && !userInfos.isEmpty()) {
			imageUrl = (String) userInfos.get("avatar");
			Image imageap_photo = this.getControl(IMAGEAP_PHOTO);
			if (null != imageap_photo) {
				imageap_photo.setUrl(imageUrl);
			}
		}
	}

	private void showFeedbackInfo() {
		// When the task does not exist, the feedback panel is hidden and the list is not loaded.
		boolean isTaskExist= Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));
		if (!isTaskExist) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap3" });
            return;
		}
		IDataModel model = getModel();
		String entryName = ENTRYENTITY;
		// The entry is cleared and refilled with one row per feedback record, so repeated calls
		// never duplicate rows.
		super.showClearEntryEntity(model, entryName);
		Boolean isShowFeedBack = Boolean.FALSE;
		List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
		int count=0;
		if (null != feedbackInfos) {
			count= feedbackInfos.size();
			if (0 < feedbackInfos.size()) {
				isShowFeedBack = Boolean.TRUE;
				int i = 0;
				String userid = RequestContext.get().getUserId();
				model.batchCreateNewEntryRow(entryName, feedbackInfos.size());
				for (Map<String, Object> feedbackInfo : feedbackInfos) {
					model.setValue(IMAGEAP_FEEDBACK, (String) feedbackInfo.get("avatar"), i);
					model.setValue(FEEDBACK_USERNAME_FIELD, (String) feedbackInfo.get("username"), i);
					model.setValue(FEEDBACKMSG, (ILocaleString) feedbackInfo.get("feedbackmsg"), i);
					model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i);
					// The recall flag is "1" only on rows created by the current user. Other rows
					// get "0".
					if (userid.equals(feedbackInfo.get(FEEDBACK_CREATORID).toString())) {
						model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
					} else {
						model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
					}
					i++;
				}
			}
		}
		Label labelap_feedbackcount = this.getControl(LABELAP_FEEDBACKCOUNT);
		String all = ResManager.loadKDString("全部 ", "ApprovalPageMobilePluginNew_25", "bos-wf-formplugin", new Object[0]);
		String barFeedBack = ResManager.loadKDString(" 条附加说明", "ApprovalPageMobilePluginNew_26", "bos-wf-formplugin", new Object[0]);
		// The count sits between the two localized parts, for example 3 gives all + "3" +
		// barFeedBack. For en_US, spaces are added around the count.
		String text=all+count+barFeedBack;
		if (RequestContext.get().getLang().equals(Lang.en_US)) {
			text=all+" "+count+" "+barFeedBack;
		}
		labelap_feedbackcount.setText(text);
		this.getView().setVisible(isShowFeedBack, new String[] { entryName });
	}

	private void showFeedbackRecallFunc() {
		// Deletes the feedback of the currently selected row, then reloads the list to show the
		// change.
		DynamicObject object = this.getSelectRowData(ENTRYENTITY);
		String feedbackId = (String) object.get(TEXTFIELD_FEEDBACKID);
		super.deleteFeedbackInfoById(feedbackId);
		this.showFeedbackInfo();
	}

	public void tabSelected(TabSelectEvent evt) {
		// Tab switches are also refused for disabled accounts.
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if(!userEnable) {
			this.getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。", "ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
			return;
		}
		String key = evt.getTabKey();
		// The tab key doubles as a cache flag, so each tab loads its content only on the first
		// selection per page.
		if (null ==  this.getPageCache().get(key)) {
			switch (key) {
			case "tab_approvalrecord":
				super.showApprovalRecord(ISPCSHOWVALUE, false, super.isHideYzj(),false);
				break;
			case TAB_FEEDBACK:
				// 隐藏添加附加提示
				if (WfConfigurationUtil.getShowTabFeedback()) {
					showFeedbackInfo();
				}
				break;
			default:
				break;
			}
			this.getPageCache().put(key, "true");
		}
	}
	/**
	 * 已办和审批状态的动态按钮，展开-查看流程图
	 */
	private void addDynamicMoreButtonsForViewFlow(StringBuilder btnkeys, String backColor, String foreColor, ArrayList<ApprovalButtonSetting> settingList) {
		// Adds the More bar with flowchart and, when allowed, precomputation, then caches the item
		// count of 1 or 2 as moreBtnNo.
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null, this.getPageCache().get("mbaritem_morename"),
				MBARITEM_MORE, backColor, foreColor);
		int moreBtnNo =0;
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART,
				"btnviewflowchart", this.getPageCache().get("btnviewflowchartname"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		moreBtnNo++;
		if(canShowPreComputerBtn()) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR,
					"btnprecomputator", this.getPageCache().get("btnprecomputator"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		this.getPageCache().put("moreBtnNo", String.valueOf(moreBtnNo));
	}
}
