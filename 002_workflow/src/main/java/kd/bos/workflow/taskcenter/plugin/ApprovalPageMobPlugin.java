/*
 * Runs the mobile approval page for one workflow task. afterCreateNewData loads the task context
 * from the form's custom parameters and fills the page cache with the task id, process ids, task
 * type and decisions. It then builds the toolbar buttons and records their keys in the cache entry
 * "btnkeys". onGetControl, click and itemClick react only to keys found in that list, and route
 * each one to a handler that opens a floating mobile form or a confirmation box. Results come back
 * through closedCallBack and confirmCallBack, keyed by the callback id given when the form or box
 * was opened. All values shared between these events travel through getPageCache(), so the loading
 * in afterCreateNewData must have run before any button handler reads them.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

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
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.UserEdit;
import kd.bos.lang.Lang;
import kd.bos.list.events.DataSelectEvent;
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
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;

/**
 * Keeps its working state in the page cache rather than in fields, because each event handler
 * reads what earlier handlers stored. The only instance field is ISPCSHOWVALUE, fixed to false,
 * which marks every call into the shared parent and utility helpers as coming from the mobile
 * page.
 */
public class ApprovalPageMobPlugin extends ApprovalPluginNew {

	private static final String APPROVAL_PAGE_MOB_PLUGIN_37 = "ApprovalPageMobPlugin_37";

	/**
	 * 申请标签及待办标签
	 */
	private static final String LABELAP_BILLNAME = "labelap_billname";
	/**
	 * 待办标签
	 */
	private static final String IMAGEAP_TODO = "imageap_todo";
	/**
	 * 已完成标签
	 */
	private static final String IMAGEAP_COMP = "imageap_comp";
	/**
	 * 选择用户
	 */
	protected static final String USERF7CONTROL = "userf7control";
	/**
	 * 工具栏API控件
	 */
	private static final String MTOOLBARAP = "mtoolbarap";
	/**
	 * 是否为PC端点击显示
	 */
	private final Boolean ISPCSHOWVALUE = Boolean.FALSE;
	/**
	 * 未审核
	 */
	private static final String UNAUDITED = "unaudited";
	/**
	 * 审核中
	 */
	private static final String PROCESSING = "processing";
	/**
	 * 未通过
	 */
	private static final String NOT_PASS = "not_pass";
	/**
	 * 完成
	 */
	private static final String COMPLETED = "complete";
	/**
	 * 自定义参数
	 */
	private static final String FORMSHOWPARAMETER = "FormShowParameter";
	/**
	 * 自定义参数
	 */
	private static final String CUSPARAMS = "CustomParams";
	/**
	 * 处理类型
	 */
	private static final String APPTYPE = "apptype";

	/**
	 * 消息ID
	 */
	private static final String MSGID = "msgId";

	/**
	 * 工具栏按钮EntryKey
	 */
	private static final String MTOOLBARAPBUTTNOS = "mtoolbarapbuttnos";
	/**
	 * 审批反馈-添加说明
	 */
	private static final String LABELAP_ADDFEEDBACK = "labelap_addfeedback";
	/**
	 * 审批反馈-标签信息
	 */
	private static final String LABELAP_FEEDBACKCOUNT = "labelap_feedbackcount";
	/**
	 * 审批反馈-反馈信息
	 */
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * 头像
	 */
	private static final String IMAGEAP_FEEDBACK = "imageap_feedback";
	/**
	 * 用户名
	 */
	private static final String FEEDBACK_USERNAME_FIELD = "feedback_username";
	/**
	 * 反馈消息
	 */
	private static final String FEEDBACKMSG = "feedbackmsg";
	/**
	 * 是否显示撤回
	 */
	private static final String TEXTFIELD_ISSHOWRECALL = "textfield_isshowrecall";
	/**
	 * 反馈信息id
	 */
	private static final String TEXTFIELD_FEEDBACKID = "textfield_feedbackid";
	/**
	 * 用户id
	 */
	private static final String FEEDBACK_CREATORID = "creatorid";
	/**
	 * 撤回按钮
	 */
	private static final String BTN_FEEDBACKRECALL = "btn_feedbackrecall";
	/**
	 * 附加说明
	 */
	private static final String FEEDBACKMOBILE = "wf_feedbackmobile";

	/**
	 * 审批处理界面-移动端
	 */
	protected static final String WF_APPROVALDEALPAGEMOBILE = "wf_approvaldealpagemobile";

	/**
	 * 移动端选择交节点
	 *
	 */
	protected static final String WF_APPROVALREJECTMOBILE = "wf_approvalrejectmobile";

	/**
	 * 转交
	 */
	protected static final String BTNTRANSFER = "btntransfer";

	/**
	 * 组内讨论@Key
	 */
	private static final String GROUPDISCUSS = "groupdiscuss";

	/**
	 * 复审讨论@Key
	 */
	private static final String REVIEWDISCUSS = "reviewdiscuss";

	/**
	 * 协办
	 */
	protected static final String BTNCOORDINATE = "btncoordinate";

	/**
	 * 协办转交
	 */
	protected static final String BTNCOORTRANSFER = "btncoortransfer";

	/** 选择页面 来源类型 */
	protected static final String SHOWPAGETYPE = "showPageType";

	/** 选择页面 来源标题 */
	protected static final String SHOWPAGETITLE = "showPageTitle";

	/** 标识显示选择页面 */
	protected static final String SHOWUSERF7PAGE = "showUserF7Page";

	/** 标识显示人员选择页面 来源界面 */
	protected static final String SHOWUSERF7PAGEFROMWHERE = "showUserF7PageFromWhere";

	/** 标识显示选择页面 来源界面 主界面 */
	protected static final String SHOWUSERF7PAGEFROMMAIN = "showUserF7PageFromMain";

	/** 标识显示选择页面 来源界面 明细界面 */
	protected static final String SHOWUSERF7PAGEFROMDETAIL = "showUserF7PageFromDetail";

	/**
	 * 审批
	 */
	private static final String MBARITEM_APPROVAL = "mbaritem_approval";
	/**
	 * 驳回
	 */
	private static final String MBARITEM_REJECT = "mbaritem_reject";
	/**
	 * 更多
	 */
	private static final String MBARITEM_MORE = "mbaritem_more";
	/**
	 * 协办
	 */
	private static final String MBARITEM_COORDINATE = "mbaritem_coordinate";

	/**
	 * 传阅
	 */
	protected static final String BTNCIRCULATION = "btncirculation";

	/**
	 * 撤回
	 */
	private static final String BTNWITHDRAW = "btnwithdraw";

	/**
	 * 督办
	 */
	protected static final String BTNREMINDER = "btnreminder";

	/**
	 * 按钮keys
	 */
	private static final String BTNKEYS = "btnkeys";

	/**
	 * 主从表的自定义参数
	 */
	private static final String CUSTOMPARAMS = "customParams";

	/**
	 * 查看时的附加说明回调标识
	 */
	private static final String ADDFEEDBACKCALLBACK = "addfeedbackcallback";

	/**
	 * 审批按钮
	 */
	protected static final String APPROVALBTN = "approvalBtn";

	/**
	 * 获取下一个节点Map
	 */
	protected static final String GETNEXTNODEMAP = "getNextNodeMap";

	/**
	 * 决策
	 */
	protected static final String DECISION = "decision";

	/**
	 * 是否来自审批处理界面移动端
	 */
	protected static final String ISFROMAPPROVALDEALPAGE = "isFromApprovalDealPage";
	/**
	 * from驳回页面返回
	 */
	protected static final String FROMREJECTMOBILE = "fromRejectMobile";

	/**
	 * 当前节点名称
	 */
	protected static final String NODETEXT = "nodetext";

	/**
	 * 审批成功结果页
	 */
	protected static final String WF_APPROVALMOBSUCCESS = "wf_approvalmobsuccess";

	/**
	 * 页面成功提示信息
	 */
	protected static final String SUCCESSINFO = "successInfo";

	/**
	 * 页面成功提示详细信息
	 */
	protected static final String SUCCESSDETAILINFO = "successDetailInfo";

	/**
	 * 取消
	 */
	protected static final String OPERATION_CANCEL = "cancel";

	/**
	 * 强制中止
	 */
	private static final String OPERATEFORTERMINATE = "operateforterminate";

	/**
	 * 审批受让中转交的颜色
	 */
	private static final String BACKCOLORFORAPPROVAL = "#4598F0";

	/**
	 * 审批受让中转交的颜色
	 */
	private static final String FORECOLORFORAPPROVAL = "#FFFFFF";

	/**
	 * 协办人员id，以逗号分隔
	 */
	protected static final String USER_IDS = "user_ids";

	/**
	 * 讨论按钮
	 */
	private static final String DISCUSS = "discuss";

	/**
	 * Delegates to the parent with the PC flag set to false, so the shared pre-open logic runs in
	 * its mobile mode.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.setPreOpenForm(e, Boolean.FALSE);
	}

	/**
	 * Hands cleanup to the parent's releaseURLCommand, which pairs with the sendURLCommand call
	 * made near the end of afterCreateNewData.
	 */
	public void pageRelease(EventObject e) {
		// 清除流转创建初始化的数据
		super.releaseURLCommand();
	}

	/**
	 * 打开单据数据包
	 */
	@Override
	public void afterCreateNewData(EventObject evt) {
		// 外层调用捕获异常
		try {

			// 显示单据信息面板
			getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap_billinfo"});
			// 用户人员选择页面控件-不显示
			getView().setVisible(Boolean.FALSE, new String[]{USERF7CONTROL});

			// 获取前台传递过来的自定义参数
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

			// 处理自定义参数的标示
			customParams.put("isPCShow", this.ISPCSHOWVALUE);

			// 处理自定义参数里面的type
			ApprovalPluginUtil.getTypeFromParams(customParams);

			// 调用后台查询任务内容
			TaskHandleContext context = getTaskInfoByParams(customParams);

			// ---------判断任务存不存在------开始----------
			if (!context.getTaskExist()) {
				// 任务不存在的原因为不存在时,记录阅读时间
				if ("taskNotExistReason_notExist".equals(context.getTaskNotExistReason())) {
					// A missing task still gets its read time recorded, but only when the reported
					// reason is plain non-existence. Any other not-exist reason skips the record.
					ApprovalPluginUtil.callRecordReadTime(context, customParams);
				}
				// 判断 不再显示提示信息勾选
				String notShowConfirmTips = getPageCache().get("notShowConfirmTips");
				// The withdraw branch of confirmCallBack sets "notShowConfirmTips" to "true", so
				// once the user has withdrawn, this task-missing message is no longer shown for
				// this page cache.
				if (!Boolean.parseBoolean(notShowConfirmTips)) {
					// The parent turns the reason code into the text shown to the user.
					String taskNotExistInfo = super.getTaskNotExistInfo(context.getTaskNotExistReason());
					// The callback id "callBack_withdraw" is matched in confirmCallBack, which
					// closes the page and shows the default screen however the message box was
					// dismissed.
					getView().showMessage(taskNotExistInfo, MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));
				}
				// Nothing else is loaded for a missing task: no bill, no record control and no
				// dynamic buttons are built on this path.
				return;
			}
			// ---------判断任务存不存在------结束----------

			// 判断是否直接跳走了
			boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(context.getTask(), this.ISPCSHOWVALUE,
					getView());
			// When the helper has already sent the view to a page better suited to this task, it
			// returns true and this page stops loading here.
			if (jumpToRightPageForApproval) {
				return;
			}

			//任务为限时任务&&超过处理时限
			if (context.getForceRejectTask()){
				// An overdue, time-limited task is still loaded in full; the user only gets a tip
				// and the remaining steps run as usual.
				getView().showTipNotification(WFMultiLangConstants.getTaskIsForceRejectName());
			}

			// 存取任务相对应申请人
			this.setPageCacheForApplierInfo(context.getTask());

			// 对页面显示方式进行处理
			showDetailPageByType(context);

			// 加载数据包内容
			super.loadBillPage(context);

			// 调用审批记录控件
			super.showApprovalRecord(this.ISPCSHOWVALUE, Boolean.TRUE, super.isHideYzj(), Boolean.TRUE);

			// 显示头像及申请相关信息
			showInitUserInfo(context);

			// 显示页面风格
			showStyleForPanel();

			// 显示扩展按钮
			showMobileBillForExtendBtn(context);

			// Sent only after the bill, the record control and the buttons are in place;
			// pageRelease undoes it through the parent.
			this.sendURLCommand(context.getTask());

			// This panel is revealed only after every earlier step has finished. A thrown
			// exception skips it and goes to dealWithExceptionForInitial, so a failed load leaves
			// the panel hidden.
			getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});

			// 记录阅读时间
			ApprovalPluginUtil.callRecordReadTime(context, customParams);

		} catch (Exception e) {
			// Any failure during loading, including from service calls, goes to the parent's
			// initial-load handler instead of propagating out of the event.
			super.dealWithExceptionForInitial(e);
		}
	}

	/**
	 * 存取任务相对应申请人
	 */
	private void setPageCacheForApplierInfo(TaskInfo task) {
		// Caches the starter id and localized name. showInitUserInfo later reads "bizApplierName"
		// back to build the title label.
		getPageCache().put("bizApplier", String.valueOf(task.getStarterId()));
		getPageCache().put("bizApplierName", task.getStartName().getLocaleValue());
	}

	/**
	 * 移动端设置Panels风格
	 */
	private void showStyleForPanel() {
		// 左侧样式设置
		Map<String, Object> prop_left = new HashMap<>(1);
		// The left and right style panels get the same four values in mirrored order ("0 10px 10px
		// 0" against "10px 0 0 10px"). Changing one without the other breaks their symmetry.
		prop_left.put("rd", "0 10px 10px 0");
		getView().updateControlMetadata("flexpanelap_style_left", prop_left);
		// 右侧样式设置
		Map<String, Object> prop_right = new HashMap<>(1);
		prop_right.put("rd", "10px 0 0 10px");
		getView().updateControlMetadata("flexpanelap_style_right", prop_right);
	}

	/**
	 * Caches the mobile flag as a string for handlers that read "isPCShow" from the cache, such as
	 * getSumbitDataParams and the terminate path of showApprovalBtn.
	 */
	@Override
	public void initialize() {
		// 将是否为PC端点击显示放到缓存
		getPageCache().put("isPCShow", this.ISPCSHOWVALUE.toString());

		// "closeCallBack" holds the operation string last stored by closedCallBack in its transfer
		// or approval branch.
		String closeCallBackCache = getPageCache().get("closeCallBack");

		String btnkeys = getPageCache().get("btnkeys");

		// 取消操作返回后重新添加移动按钮监听器
		if (WfUtils.isEmpty(getPageCache().get("isInitial")) && WfUtils.isNotEmpty(closeCallBackCache)
				&& OPERATION_CANCEL.equals(closeCallBackCache) && WfUtils.isNotEmpty(btnkeys)) {
			// After a cancelled operation, every cached button key gets its click and item-click
			// listeners again. Splitting "btnkeys" on commas yields one key per registered button.
			this.addClickListeners(btnkeys.split(","));
			this.addItemClickListeners(btnkeys.split(","));
			// "isInitial" makes this re-registration happen at most once per page cache, even
			// though initialize can run many times.
			getPageCache().put("isInitial", "true");
		}
		// 初始化审批设置
		initializeApprovalSetting();
	}

	/**
	 * 初始化审批设置
	 *
	 */
	private void initializeApprovalSetting() {
		// Starts from the parent's default button captions and overrides only the More and reject
		// captions for mobile. The whole map is then cached, and the button builders read captions
		// back by keys such as "mbaritem_morename" and "mbaritem_rejectname".
		Map<String, String> map = super.getApprovalDefaultSetting();
		map.put("mbaritem_morename",
				ResManager.loadKDString("更多", "ApprovalPageMobPlugin_9", "bos-wf-formplugin", new Object[0]));
		map.put("mbaritem_rejectname", ResManager.loadKDString("退回", "ApprovalPageMobPlugin_8", "bos-wf-formplugin", new Object[0]));
		super.setPageCacheForApprovalSetting(map);
	}

	/**
	 * 根据任务类型显示页面及按钮
	 *
	 * @param context
	 */
	private void showDetailPageByType(TaskHandleContext context) {
		// The task type is taken from the cache rather than from the context. The DingDing branch
		// below may rewrite it, and later handlers such as the withdraw path of confirmCallBack
		// read the cached value.
		String type = getPageCache().get("tasktype");
		// 对图片URL进行处理
		setPageCacheForImageByType(type);
		Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
		// Handle mode requires all of the following: onlyView false, type not "applyed", not
		// (fromHistory and "toHandle"), and "isBillExist" equal to "true". For example, "toHandle"
		// opened from history falls into view mode. The same type opened live on an existing bill
		// gets decision buttons.
		Boolean fromHistory = Boolean.parseBoolean(getPageCache().get("fromHistory"));
		// 判断是查看还是审批状态
		if (!onlyView && !"applyed".equals(type) && (!fromHistory || !"toHandle".equals(type))
				&& Boolean.parseBoolean(getPageCache().get("isBillExist"))) {
			// 审批状态
			// 针对单据列表显示审批按钮
			if (isFromDingDing() && !AuditTask.class.isInstance(context.getFlowElement()) && "toHandle".equals(type)) {
				// On DingDing, a "toHandle" task whose flow element is not an AuditTask is treated
				// as "toApply", and the cache is updated too. addDynamicButtons then builds
				// withdraw and reminder buttons instead of decision buttons.
				type = "toApply";
				getPageCache().put("tasktype", type);
			}
			// 直接设置更多按钮可见
			getView().setVisible(Boolean.TRUE, new String[]{MTOOLBARAPBUTTNOS});
			// 附加说明按钮可见
			getView().setVisible(Boolean.TRUE, new String[]{LABELAP_ADDFEEDBACK});
			if (!fromHistory) {
				// The parent's audit cache values are filled only for live tasks; this step is
				// skipped when the page was opened from history.
				super.setPageCacheForAudit(context);
			}
			// 添加动态按钮
			addDynamicButtons(type, context.getTaskCoordinate(), context.getTaskId());
		} else {
			// Both branches show the toolbar and the add-feedback label; they differ only in which
			// button set is built.
			logger.info("是查看状态");
			getView().setVisible(Boolean.TRUE, new String[]{MTOOLBARAPBUTTNOS});
			getView().setVisible(Boolean.TRUE, new String[]{LABELAP_ADDFEEDBACK});
			// 查看状态下添加动态按钮
			addDynamicButtonsInView(type, context);
		}
	}

	/**
	 * Builds the buttons for view mode: discussion buttons (only for onlyView pages), an optional
	 * withdraw, view flowchart and an optional precompute. All of them are registered as plain bar
	 * items under the "applyed" type.
	 */
	private void addDynamicButtonsInView(String type, TaskHandleContext context) {

		// 按钮颜色
		String backColor = "#ffffff";
		String foreColor = "#1D1D1D";

		// 创建审批按钮设置数组集合
		ArrayList<ApprovalButtonSetting> settingList = new ArrayList<>();
		StringBuilder btnkeys = new StringBuilder();
		// Discussion buttons appear here only when the page was opened strictly for viewing, read
		// from the cached "onlyView" flag.
		Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
		if (onlyView) {
			addDynamicButtonsForDiscuss(btnkeys, backColor, foreColor, settingList);
		}
		//判断用户是否是协办参与人
		boolean participant = CoordinateRecordUtil.isParticipant(context.getTaskId(), RequestContext.get().getUserId(), "coordinate");
		// Circulated tasks are detected from the form's own "onlyView" custom parameter, not from
		// the cached copy. A page opened with onlyView=true never offers withdraw here.
		Object isCirculateTaskStr = this.getView().getFormShowParameter().getCustomParam("onlyView");
		boolean isCirculateTask = null != isCirculateTaskStr && Boolean.parseBoolean(isCirculateTaskStr.toString());
		// Withdraw is considered in two cases: the user is a coordinate participant of a
		// coordinate task, or the page is on mobile and the task is "handled". In both cases it is
		// added only when the user has a coordinate comment on the task.
		if (!isCirculateTask && ((context.getTaskCoordinate() && participant)
				|| (!context.getPcShow() && "handled".equals(context.getType())))) {
			// 如果任务可以协办、并且是参与人
			// 或者是手机端、并且是已处理任务
			if (CoordinateRecordUtil.hasComment(context.getTaskId(), RequestContext.get().getUserId(), "coordinate")) {
				// 设置撤回按钮的信息
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW, getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor,
						foreColor, PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
			}
		}
		// View flowchart is always added in view mode, whatever the task type.
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
				ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART, getPageCache().get("btnviewflowchartname"), "btnviewflowchart",
				backColor, foreColor, PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		// The precompute button depends on the parent's canShowPreComputerBtn, and its caption is
		// read from the cache entry "btnprecomputator".
		if (this.canShowPreComputerBtn()) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
					ApprovalButtonSetting.BUSINESSSCENE_BUTTON_BTNPRECOMPUTATOR, getPageCache().get("btnprecomputator"),
					"btnprecomputator", backColor, foreColor, PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		}

		// 以已申请类型添加按钮，查看状态下不显示审批按钮
		super.addDynamicApprovalButtonForMob("applyed", settingList, btnkeys.toString(), MTOOLBARAP, BTNKEYS);
	}

	/**
	 * 添加审批动态按钮
	 */
	private void addDynamicButtons(String type, Boolean isTaskCoordinate, Long taskId) {

		// 创建审批按钮设置数组集合
		ArrayList<ApprovalButtonSetting> settingList = new ArrayList<>();

		// 将是否协办任务的标识放到缓存中
		getPageCache().put("is_taskcoordinate", isTaskCoordinate.toString());

		// 按钮颜色
		String backColor = "#ffffff";
		String foreColor = "#1D1D1D";
		// Every setApprovalButtonSetting call appends the new key to this builder. The final
		// string is handed to addDynamicApprovalButtonForMob, which stores it under BTNKEYS for
		// onGetControl, click and itemClick.
		StringBuilder btnkeys = new StringBuilder();
		// An empty type is treated like "toHandle", matching the image choice made in
		// setPageCacheForImageByType.
		if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {

			/*************** 协办状态和待审核的界面逻辑一致 ***************/
			if (isTaskCoordinate) {
				// A coordinate task replaces all decision and discussion buttons with one
				// coordinate bar button, whose click leads to showCoordinateFunc.
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE, getPageCache().get("mbaritem_coordinatename"),
						MBARITEM_COORDINATE, backColor, foreColor);
			} else {
				addDynamicButtonsForDecision(btnkeys, backColor, foreColor, settingList);
				addDynamicButtonsForDiscuss(btnkeys, backColor, foreColor, settingList);
			}

			// More is added for both coordinate and ordinary tasks; isTaskCoordinate only changes
			// which dropdown items it holds.
			addDynamicButtonsForMore(btnkeys, backColor, foreColor, isTaskCoordinate, settingList);

		} else if ("handled".equals(type)) {
			// 设置撤回按钮
			Boolean isShowWithdraw = Boolean.TRUE;
			// For a handled task, withdraw is hidden as soon as the historic process instance has
			// an end time. A missing process id or history record leaves the decision to the
			// assignee check below.
			String processInstanceId = getPageCache().get("processInstanceId");

			if (WfUtils.isNotEmpty(processInstanceId)) {
				HistoricProcessInstanceEntity entity = getHistoryService()
						.getHistoricProcessInstance(Long.valueOf(processInstanceId));
				if (null != entity) {
					Date endTime = entity.getEndTime();
					if (null != endTime) {
						// 流程已结束，不显示撤回
						isShowWithdraw = Boolean.FALSE;
					}
				}
			}
			if (isShowWithdraw) {
				String assigneeId = getPageCache().get("assigneeid");
				// The cached assignee id must parse to a positive number. For example, "0" or a
				// missing value hides withdraw.
				if (WfUtils.isNotEmpty(assigneeId)) {
					isShowWithdraw = Long.parseLong(assigneeId) > 0;
				} else {
					isShowWithdraw = Boolean.FALSE;
				}
			}
			if (isShowWithdraw) {
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW, getPageCache().get("btnwithdrawname"), BTNWITHDRAW, backColor,
						foreColor, PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());
			}
			addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, settingList);

		} else if ("toApply".equals(type)) {
			// For an applied task, withdraw and reminder are offered only while the runtime
			// process instance still exists. A finished process leaves only the More menu.
			String processInstanceId = getPageCache().get("processInstanceId");
			if (WfUtils.isNotEmpty(processInstanceId)) {
				ExecutionEntity entity = getRuntimeService().getProcessInstance(Long.valueOf(processInstanceId));
				if (entity != null) {
					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
							ApprovalButtonSetting.BUSINESSSCENE_BUTTON_WITHDRAW, getPageCache().get("btnwithdrawprocessname"),
							BTNWITHDRAW, backColor, foreColor, PictureResourceEnum.MOBILE_APPROVAL_WITHDRAW.getValue());

					ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
							ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REMINDER, getPageCache().get("btnremindername"), BTNREMINDER,
							backColor, foreColor, PictureResourceEnum.MOBILE_APPROVAL_REMIND.getValue());
				}
			}
			// Handled and applied pages share the same More menu: flowchart plus the optional
			// precompute.
			addDynamicMoreButtonsForViewFlow(btnkeys, backColor, foreColor, settingList);
		}

		// 添加动态按钮并更新页面缓存
		super.addDynamicApprovalButtonForMob(type, settingList, btnkeys.toString(), MTOOLBARAP, BTNKEYS);
	}

	/**
	 * 对页面的状态图片URL进行处理
	 *
	 * @param type
	 */
	private void setPageCacheForImageByType(String type) {
		String imageName = null;
		String imageValue = null;
		Boolean isShowMToolbar = Boolean.TRUE;
		Boolean isShowWithdraw = Boolean.TRUE;
		String imageType = null;
		// The request language as a string, compared in getPictureResource against the locale
		// strings "zh_CN" and "zh_TW".
		String lang=RequestContext.get().getLang().toString();

		if (WfUtils.isEmpty(type) || "toHandle".equals(type)) {
			// 获取待办的url
			imageName = IMAGEAP_TODO;
			imageType=UNAUDITED;
			imageValue = getPictureResource(imageType,lang);
		} else if ("handled".equals(type)) {
			String processInstanceId = getPageCache().get("processInstanceId");

			if(WfUtils.isNotEmpty(processInstanceId)) {
				HistoricProcessInstanceEntity ent = getHistoryService()
						.getHistoricProcessInstance(Long.valueOf(processInstanceId));

				if(null != ent) {
					Date date = ent.getEndTime();
					if(null == date){
						imageName=IMAGEAP_TODO;
						imageType=PROCESSING;
						imageValue = getPictureResource(imageType,lang);
					}else{
						// Only a handled task whose process has ended turns off both the toolbar
						// and the withdraw flags that are cached below.
						isShowWithdraw=Boolean.FALSE;
						isShowMToolbar=Boolean.FALSE;
						String reason = ent.getDeleteReason();
						if(WfUtils.isEmpty(reason)){
							imageName=IMAGEAP_COMP;
							imageType=COMPLETED;
							imageValue = getPictureResource(imageType,lang);
						}else{
							// Only a delete reason containing "terminate end event" maps to the
							// not-passed badge. Other non-empty reasons leave imageName null, so
							// no badge is cached.
							if(reason.contains("terminate end event")){
								imageName=IMAGEAP_COMP;
								imageType=NOT_PASS;
								imageValue = getPictureResource(imageType,lang);
							}
						}
					}
				}

			}
		} else if ("toApply".equals(type)) {
			// 获取审批中的url
			imageName = IMAGEAP_TODO;
			imageType=PROCESSING;
			imageValue = getPictureResource(imageType,lang);
		}
		// The badge is cached only when a case picked one. showInitUserInfo reads "imageName" to
		// decide whether any badge control is shown.
		if (WfUtils.isNotEmpty(imageName)) {
			getPageCache().put("imageName", imageName);
			getPageCache().put(imageName, imageValue);
		}
		// Both flags are always written, so a reload replaces values left from an earlier task
		// type.
		getPageCache().put("isShowMToolbar", isShowMToolbar.toString());
		getPageCache().put("isShowWithdraw", isShowWithdraw.toString());
	}

	/**
	 * Maps a status and language to a picture. "zh_CN" uses the CN set, "zh_TW" the TW set, and
	 * any other language the US set with the EN unaudited image. An unrecognised status keeps the
	 * initial EN unaudited picture in every language.
	 */
	private String getPictureResource(String imageType,String lang){
		String ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();
		if(Locale.SIMPLIFIED_CHINESE.toString().equals(lang)) {
			switch(imageType){
				case UNAUDITED:
					ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_CN.getValue();
					break;
				case PROCESSING:
					ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_CN.getValue();
					break;
				case NOT_PASS:
					ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_CN.getValue();
					break;
				case COMPLETED:
					ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_CN.getValue();
					break;
				default:
					break;

			}
		} else if(Locale.TRADITIONAL_CHINESE.toString().equals(lang)){
			switch(imageType){
				case UNAUDITED:
					ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_TW.getValue();
					break;
				case PROCESSING:
					ret = PictureResourceEnum.MOBILE_APPROVAL_PENDINGON_TW.getValue();
					break;
				case NOT_PASS:
					ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_TW.getValue();
					break;
				case COMPLETED:
					ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_TW.getValue();
					break;
				default:
					break;

			}
		}else{
			switch(imageType){
				case UNAUDITED:
					ret = PictureResourceEnum.MOBILE_APPROVAL_UNAUDITED_EN.getValue();
					break;
				case PROCESSING:
					ret = PictureResourceEnum.MOBILE_APPROVAL_PENDING_US.getValue();
					break;
				case NOT_PASS:
					ret = PictureResourceEnum.MOBILE_APPROVAL_NOT_PASS_US.getValue();
					break;
				case COMPLETED:
					ret = PictureResourceEnum.MOBILE_APPROVAL_COMPLETE_US.getValue();
					break;
				default:
					break;
			}
		}
		return ret;
	}

	/**
	 * 添加组内讨论按钮和复审讨论按钮
	 *
	 */
	private void addDynamicButtonsForDiscuss(StringBuilder btnkeys, String backColor, String foreColor,
	                                         ArrayList<ApprovalButtonSetting> settingList) {
		// Discussion buttons need Yunzhijia to be enabled and not hidden for this page; either
		// check failing adds nothing.
		if (!WfConfigurationUtil.isYunzhijiaEnable()) {
			return;
		}
		if (super.isHideYzj()) {
			return;
		}
		// 讨论未隐藏时添加讨论按钮
		if(!super.isHideDiscuess()) {
			//讨论组图标
			String imageUrl = PictureResourceEnum.MOBILE_DISCUSS_BAR.getValue();
			// Non-Yunzhijia tasks get a single group-discussion bar button. Yunzhijia tasks get a
			// "discuss" bar button whose dropdown holds group and review discussion; clicks on
			// those entries arrive through itemClick.
			Boolean isYunzhijiaTask = Boolean.parseBoolean(getPageCache().get("isYunzhijiaTask"));
			// 如果不是云之家任务
			if (!isYunzhijiaTask) {
				// 设置组内讨论按钮
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, ApprovalButtonSetting.BUSINESSSCENE_BUTTON_GROUPDISCUSS,
						getPageCache().get("discussname"), GROUPDISCUSS, backColor, foreColor, imageUrl);
			} else {
				// 创建讨论按钮
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null,
						getPageCache().get("discussname"), DISCUSS, backColor, foreColor, imageUrl);
				// 设置组内讨论按钮
				ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, DISCUSS,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_GROUPDISCUSS, GROUPDISCUSS, getPageCache().get("groupdiscussname"), null);
				// 设置复审讨论按钮
				ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, DISCUSS,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_REVIEWDISCUSS, REVIEWDISCUSS, getPageCache().get("reviewdiscussname"), null);
			}
		}
	}

	/**
	 * 添加审批决策动态按钮
	 */
	private void addDynamicButtonsForDecision(StringBuilder btnkeys, String backColor, String foreColor,
	                                          ArrayList<ApprovalButtonSetting> settingList) {
		// The cached "decisionsInfoMap" JSON carries "decisionList" with one entry per decision,
		// and "decisionIsMore" with the approve and not-approve grouping flags.
		Map<String, Object> decisionsInfoMap = (Map<String, Object>) SerializationUtils
				.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String, Object>> decisionList = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
		// 设置审批按钮的集合
		if (null != decisionList && !decisionList.isEmpty()) {

			// 创建审批、驳回的默认图片地址
			String approvalUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE.getValue();
			String rejectUrl = PictureResourceEnum.MOBILE_APPROVAL_AGREE_NOT.getValue();

			// 审批驳回按钮是否为多个
			Map<String, Boolean> decisionIsMore = (Map<String, Boolean>) decisionsInfoMap.get("decisionIsMore");

			// When the approve flag is true, all approve decisions become dropdown items under a
			// single approval bar button. Otherwise each approve decision is its own bar button;
			// the reject side follows the same rule.
			Boolean decisionApprovalMore = decisionIsMore.get("decisionApprovalMore");

			Boolean decisionNotApprovalMore = decisionIsMore.get("decisionNotApprovalMore");

			if (decisionApprovalMore) {
				// 多个审批决策时添加审批按钮
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
						ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_APPROVE,
						getPageCache().get("mbaritem_approvalname"), MBARITEM_APPROVAL, backColor, foreColor, approvalUrl);
			}

			if (decisionNotApprovalMore) {
				// 多个驳回决策时添加驳回按钮
				ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys,
						ApprovalButtonSetting.BUSINESSSCENE_AUDIT_TYPE_REJECT, getPageCache().get("mbaritem_rejectname"),
						MBARITEM_REJECT, backColor, foreColor, rejectUrl);
			}

			// 将获取到后台的数据进行处理后，进行设置
			String decision = null;
			String auditName = null;
			String auditNumber = null;
			String auditType = null;
			// Each entry's "approvaldecisionvalue" has the form name_and_number_and_type, and the
			// literal "null" becomes null. For example, "Agree_and_A01_and_approve" yields the
			// name "Agree", the number "A01" and the type "approve".
			for (Map<String, Object> decisionItem : decisionList) {
				decision = (String) decisionItem.get("approvaldecisionvalue");
				auditName = decision.split("_and_")[0].equals("null")?null:decision.split("_and_")[0];
				auditNumber = decision.split("_and_")[1].equals("null")?null:decision.split("_and_")[1];
				auditType = decision.split("_and_")[2].equals("null")?null:decision.split("_and_")[2];
				// Approve decisions use the approve picture. Reject, terminate and forceReject
				// share the reject grouping and picture. Any other type gets no button.
				if ("approve".equals(auditType)) {
					if (decisionApprovalMore) {
						ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_APPROVAL,
								auditType, auditNumber, auditName, null);
					} else {
						// The decision number becomes the button key. The click handlers pass it
						// to showApprovalBtn, which looks up the cached entry number + "mobMode".
						ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, auditType, auditName,
								auditNumber, backColor, foreColor, approvalUrl);
					}
				} else if ("reject".equals(auditType)
						|| "terminate".equals(auditType)
						|| "forceReject".equals(auditType)) {
					if (decisionNotApprovalMore) {
						ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_REJECT,
								auditType, auditNumber, auditName, null);
					} else {
						ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, auditType, auditName,
								auditNumber, backColor, foreColor, rejectUrl);
					}
				}
			}
		}
	}

	/**
	 * Builds the More bar button and its dropdown: extension buttons, transfer, circulation,
	 * coordinate or coordinate-transfer, add-sign, flowchart and precompute. It then caches the
	 * dropdown count as "moreBtnNo", which excludes the More button itself.
	 */
	private void addDynamicButtonsForMore(StringBuilder btnkeys, String backColor, String foreColor,
	                                      Boolean isTaskCoordinate, ArrayList<ApprovalButtonSetting> settingList) {
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null,
				getPageCache().get("mbaritem_morename"), MBARITEM_MORE, backColor, foreColor, PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());
		// 用来控制间隔位置记录有多少个按钮
		Integer moreBtnNo = 0;

		// 手工挂起 手工激活
		Boolean manualSuspend = Boolean.parseBoolean(getPageCache().get("manualSuspend"));

		// 如果是审批节点才会去添加扩展按钮
		if (AuditTask.class.isInstance(getAuditTaskElements())) {
			// 添加可能的扩展按钮
			Integer extendBtnsCount = this.addDynamicButtonsForMoreExtendBtns(btnkeys, settingList);
			// Extension buttons are added only when the current element is an AuditTask. Example
			// count: 2 extension buttons, transfer, circulation and flowchart gives "moreBtnNo" =
			// "5".
			moreBtnNo += extendBtnsCount;
		}
		// 非协办任务时添加转交
		if (!isTaskCoordinate) {
			// Transfer depends on the cached "btntransfer" flag and is hidden for coordinate tasks
			// and manually suspended tasks.
			Boolean btntransferVisible = Boolean.parseBoolean(getPageCache().get("btntransfer"));
			if (btntransferVisible && !manualSuspend) {
				ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
						ApprovalButtonSetting.BUSINESSSCENE_BUTTON_TRANSFER, BTNTRANSFER,
						getPageCache().get("btntransfername"), PictureResourceEnum.MOBILE_TRANSFER.getValue());
				moreBtnNo++;
			}
		}
		// Circulation depends only on its cached flag; suspension and coordinate state do not hide
		// it.
		if (Boolean.parseBoolean(getPageCache().get("btncirculation"))) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
					ApprovalButtonSetting.BUSINESSSCENE_BUTTON_CIRCULATION, BTNCIRCULATION, getPageCache().get("btncirculationname"), PictureResourceEnum.MOBILE_TRANSFER.getValue());
			moreBtnNo++;
		}
		// 判断用户是否有协办权限
		if (Boolean.parseBoolean(getPageCache().get("btncoordinate")) && !isTaskCoordinate && !manualSuspend) {
			// Coordinate and coordinate-transfer exclude each other: an ordinary task may get
			// coordinate, while a coordinate task may get coordinate-transfer when
			// "isAllowTransfer" is true.
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
					ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORDINATE, BTNCOORDINATE, getPageCache().get("btncoordinatename"),
					PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		} else if (Boolean.parseBoolean(getPageCache().get("isAllowTransfer")) && isTaskCoordinate && !manualSuspend) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
					ApprovalButtonSetting.BUSINESSSCENE_BUTTON_COORTRANSFER, BTNCOORTRANSFER, getPageCache().get("btncoordinatetransfername"),
					PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		}
		// 设置加签按钮
		Boolean isAllowAddSign = Boolean.parseBoolean(getPageCache().get("allowaddsign"));
		// Add-sign needs the cached "allowaddsign" flag, an ordinary task and no manual
		// suspension.
		if (isAllowAddSign && !isTaskCoordinate && !manualSuspend) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
					ApprovalButtonSetting.BUSINESSSCENE_BUTTON_ADDSIGN, "btnaddsign", getPageCache().get("btnaddsignname"),
					PictureResourceEnum.MOBILE_CO_ORGANIZE.getValue());
			moreBtnNo++;
		}
		// View flowchart is always present, so the count is at least 1.
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
				ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART, "btnviewflowchart",
				getPageCache().get("btnviewflowchartname"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		moreBtnNo++;
		// 预计算按钮
		if (this.canShowPreComputerBtn()) {
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
					ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR, "btnprecomputator",
					getPageCache().get("btnprecomputator"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		// 将动态更多按钮个数放入缓存加载
		getPageCache().put("moreBtnNo", moreBtnNo.toString());
	}

	/**
	 * 在更多按钮中添加可能的扩展按钮
	 *
	 * @param btnkeys
	 * @param settingList
	 */
	private Integer addDynamicButtonsForMoreExtendBtns(StringBuilder btnkeys, ArrayList<ApprovalButtonSetting> settingList) {
		// Returns how many extension buttons were added to More, so the caller can add the number
		// to its count. Zero is returned early in several cases: master-detail forms, bill-summary
		// forms when configuration disallows them, pages with "showExtbtns" explicitly "false",
		// and tasks without extension buttons.
		Integer extendBtnsCount = 0;
		// 首先需要判断所在页面，如果是不支持的扩展按钮就不添加。
		// 主从表模式按钮更多-不需要添加扩展按钮
		String formkey = getPageCache().get("realFormKey");
		// A form key ending in "&mfm" gets no extension buttons at all.
		if (formkey.endsWith("&mfm")) {
			return extendBtnsCount;
		} else {
			// 单据摘要页面不支持扩展按钮时不添加
			if ((!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()
					&& WfUtils.isNotEmpty(formkey) && (formkey.endsWith("$") || formkey.contains("billSummary")))) {
				// A bill-summary form, identified by a key ending in "$" or containing
				// "billSummary", is excluded unless configuration allows extension buttons there.
				return extendBtnsCount;
			}
		}

		// 按钮图片
		String btnImgUrl = null;

		// 首先判断页面是否开启了扩展按钮的显示。
		String isShowExtendBtns = getPageCache().get("showExtbtns");
		// A missing "showExtbtns" entry still shows the buttons; only an explicit "false" hides
		// them.
		if (null != isShowExtendBtns && !Boolean.parseBoolean(isShowExtendBtns)) {
			return extendBtnsCount;
		}

		// 然后再获取扩展按钮集合显示
		List<ExtendBtn> extendBtns = super.getExtendBtns();
		if (null == extendBtns || 0 == extendBtns.size()) {
			return extendBtnsCount;
		}
		for (ExtendBtn extendBtn : extendBtns) {
			// Buttons whose display type is "pc" are skipped; every other display type is shown on
			// mobile.
			if ("pc".equals(extendBtn.getDisplayType())) {
				continue;
			}
			// 未设置图片时取默认图片
			btnImgUrl = extendBtn.getBtnImgUrl();
			// The operation number serves as both scene and key. A click on it reaches the default
			// branch of itemClick, where the source is the More button, and is passed to
			// showExtenBtns.
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
					extendBtn.getOperationNumber(), extendBtn.getOperationNumber(), extendBtn.getBtnName(),
					WfUtils.isNotEmpty(btnImgUrl) ? btnImgUrl : PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			extendBtnsCount++;
		}
		return extendBtnsCount;
	}

	/**
	 * Attaches this plugin as click and item-click listener to any control whose key appears in
	 * "btnkeys", creating a bare Button when the platform supplies none. The match is a substring
	 * test on the comma-separated list, not an exact key comparison.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		// 参数为空的时候直接返回
		if (null == e) {
			return;
		}
		String key = e.getKey();
		String btnkeys = getPageCache().get("btnkeys");
		if (null != btnkeys && btnkeys.contains(key)) {
			Button btn = (Button) e.getControl();
			if (null == btn) {
				btn = new Button();
				btn.setKey(key);
				e.setControl(btn);
			}
			btn.addClickListener(this);
			// 添加监听器
			btn.addItemClickListener(this);
		}

	}

	/**
	 * 下拉菜单点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// 审批按钮编号
		String id = evt.getItemKey().toLowerCase();
		// Keys are lowercased before matching, so the switch cases and the "btnkeys" check compare
		// against lowercase text.
		logger.info("ApprovalPageMobilePluginNew.itemClick 事件：" + id);

		// 判空
		String btnkeys = getPageCache().get("btnkeys");
		if (null == btnkeys || !btnkeys.contains(id)) {
			return;
		}
		// 用户被禁用不能操作
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。",
					"ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
			return;
		}

		CloseCallBack callBack = null;

		// 对参与人进行判断
		if ((BTNTRANSFER.equals(id) || BTNCOORDINATE.equals(id) || "btnaddsign".equals(id))
				&& !super.canDoOperation("wf_participant", true)) {
			return;
		}

		switch (id) {
			case BTNTRANSFER:
				// All selector-based actions share the callback id SHOWUSERF7PAGEFROMMAIN. The
				// real action type is cached by showUserF7PageByType and read back in
				// showDealDataFromUserF7.
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;

			case BTNCIRCULATION:
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;

			case BTNCOORDINATE:
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;

			case BTNCOORTRANSFER:
				callBack = new CloseCallBack(this, SHOWUSERF7PAGEFROMMAIN);
				showUserF7PageByType("audittype_coordinate", WFMultiLangConstants.getCoTransferName(), SHOWUSERF7PAGEFROMMAIN, null, callBack);
				break;

			case "btnaddsign":
				this.showAddSignPageMobile();
				break;
			case GROUPDISCUSS:
				super.showGroupDiscussFunc();
				break;
			case REVIEWDISCUSS:
				super.showReviewDiscussFunc();
				break;
			case "btnviewflowchart":
				this.showViewFlowChartFunc();
				break;
			case "btnprecomputator":
				this.showViewPreComputatorFunc();
				break;
			default:
				// Keys not listed above are dropdown items of a bar button: items under More are
				// extension buttons, and items under any other button are decisions.
				Object source = evt.getSource();

				// 审批、驳回按钮
				if (Button.class.isInstance(source)) {
					// 点击更多按钮
					if (MBARITEM_MORE.equals(((Button) source).getKey())) {
						// 调用 显示扩展可写按钮
						super.showExtenBtns(id);
					} else {
						// 决策 点击审批驳回
						if (!super.canDoOperation("wf_participant", true)) {
							return;
						}
						this.showApprovalBtn(id, null);
					}
				}
				break;
		}
	}

	/**
	 * 按钮点击事件监听器
	 */
	@Override
	public void click(EventObject evt) {
		// 操作--审批
		Button btn = (Button) evt.getSource();
		// The original key is kept for showApprovalBtn, because its "mobMode" cache lookup uses
		// the key as registered. Only the switch uses the lowercased id.
		String auditNumber = btn.getKey();
		logger.info("ApprovalPageMobilePluginNew.click 事件：" + auditNumber);
		// 事件编号
		String id = btn.getKey().toLowerCase();

		// 判空
		String btnkeys = getPageCache().get("btnkeys");
		if (null == btnkeys || !btnkeys.contains(id)) {
			return;
		}
		// 用户被禁用不能操作
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			getView().showTipNotification(ResManager.loadKDString("您的账号已被禁用，不能操作。",
					"ApprovalPluginNew_56", "bos-wf-formplugin", new Object[0]));
			return;
		}

		switch (id) {

			// The add-feedback label is handled here, through click, not through itemClick.
			case LABELAP_ADDFEEDBACK:
				this.showAddFeedbackClickHandler();
				break;

			case BTN_FEEDBACKRECALL:
				this.showFeedbackRecallFunc();
				break;

			case BTNWITHDRAW:
				this.showConfirmFunc(BTNWITHDRAW);
				break;

			case BTNREMINDER:
				this.showConfirmFunc(BTNREMINDER);
				break;

			// The coordinate bar button exists only on coordinate tasks, so the participant check
			// comes before opening the coordinate deal page.
			case MBARITEM_COORDINATE:
				// 对参与人进行判断
				if (!super.canDoOperation("wf_participant", true)) {
					return;
				}
				this.showCoordinateFunc();
				break;
			case GROUPDISCUSS:
				this.showGroupDiscussFunc();
				break;
			case REVIEWDISCUSS:
				this.showReviewDiscussFunc();
				break;
			case "btnviewflowchart":
				this.showViewFlowChartFunc();
				break;
			case "btnprecomputator":
				this.showViewPreComputatorFunc();
				break;
			default:
				// 对参与人进行判断
				if (!super.canDoOperation("wf_participant", true)) {
					return;
				}
				// Any other key is a decision bar button. It goes to showApprovalBtn with no
				// context, so the parent works out the next-node data itself.
				this.showApprovalBtn(auditNumber, null);
				break;
		}
	}

	/**
	 * Checks in order that required fields pass, that the task row still exists and that an open
	 * coordinate record exists. Only then does it open the mobile deal page with audit type
	 * "audittype_coordinaterp"; the result returns through the MBARITEM_COORDINATE branch of
	 * closedCallBack.
	 */
	private void showCoordinateFunc() {
		// 1、必填校验
		boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(), null);
		if (!requiredValidatorSuccess) {
			return;
		}
		// 2、参数为空或者任务不存在
		String taskId = getPageCache().get("taskid");
		boolean exists = WfUtils.exist("wf_task", taskId);
		if (!exists) {
			getView().showTipNotification(
					ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPageMobPlugin_30", "bos-wf-formplugin", new Object[0]));
			return;
		}
		// 3、判断当前协办任务是否已经被处理
		exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskId));
		if (!exists) {
			getView().showTipNotification(
					ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPageMobPlugin_30", "bos-wf-formplugin", new Object[0]));
			return;
		}
		// 4、跳转到协办界面
		Map<String, Object> customParam = new HashMap<String, Object>();
		customParam.put("taskid", taskId);
		customParam.put("auditType", "audittype_coordinaterp");
		customParam.put("nodetext", this.getCurrentNodeText());
		customParam.put("processDefinitionId", getPageCache().get("processDefinitionId"));
		customParam.put("processInstanceId", getPageCache().get("processInstanceId"));
		customParam.put("taskdefinitionkey", getPageCache().get("taskdefinitionkey"));
		customParam.put("realFormKey", getPageCache().get("realFormKey"));
		customParam.put("businesskey", getPageCache().get("businesskey"));
		customParam.put("billPageId", getPageCache().get("billPageId"));
		// The app type comes from the cached FormShowParameter JSON, under its CustomParams map,
		// and is passed only when that JSON is present.
		String formShowParameter = getPageCache().get(FORMSHOWPARAMETER);
		if (WfUtils.isNotEmpty(formShowParameter)) {
			// 取出当前处理的任务类型
			Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>) SerializationUtils
					.fromJsonString(formShowParameter, Map.class);
			String apptype = mapData.get(CUSPARAMS).get(APPTYPE);
			customParam.put(APPTYPE, apptype);
		}
		// 若是主从表模式，需要添加单据头headBillInfo参数
		this.initBillSummaryBillInfo(customParam);
		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam, String
				.format(ResManager.loadKDString("进行%s", "ApprovalPageMobPlugin_17", "bos-wf-formplugin", new Object[0]),
						WfConfigurationUtil.getCoordinateName()),
				this.getPluginName(), MBARITEM_COORDINATE, getView());

	}

	/**
	 * 撤回、督办按钮执行操作
	 *
	 * @param btnName 按钮名称
	 */
	private void showConfirmFunc(String btnName) {
		// The confirm box's callback id is the button key itself. confirmCallBack then branches on
		// BTNWITHDRAW or BTNREMINDER once the user answers Yes or OK.
		String title = null;
		// 撤回提示
		if (BTNWITHDRAW.equals(btnName)) {
			title = ResManager.loadKDString("确定要撤回操作吗？", "ApprovalPageMobPlugin_14", "bos-wf-formplugin", new Object[0]);
		}
		// 督办提示
		else if (BTNREMINDER.equals(btnName)) {
			title = String.format(ResManager.loadKDString("确定要“%s”吗？", "ApprovalPageMobPlugin_15", "bos-wf-formplugin", new Object[0]),
					WfConfigurationUtil.getUrgeName());
		}
		getView().showConfirm(title, MessageBoxOptions.YesNo, new ConfirmCallBackListener(btnName));
	}

	/**
	 * 督办逻辑
	 */
	private void showReminderFunc() {
		// The process instance id is used as the execution id for the reminder query. A non-empty
		// "message" in the result means there is no one to remind, and an error is shown.
		Long executionId = Long.valueOf(getPageCache().get("processInstanceId"));
		// 查询督办信息
		Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, new LocaleString(""),
				"query");
		Object message = returnInfo.get("message");
		if (!WfUtils.isEmptyString(message)) {
			// 无可督办人员
			getView().showErrorNotification(message.toString());
		} else {
			// 移除多余的参数
			returnInfo.remove("message");
			// Removes the summary keys so that only per-person entries remain for getReminderData
			// to turn into rows.
			returnInfo.remove("allUserIdList");
			returnInfo.remove("allUserName");
			returnInfo.remove("procInstId");
			returnInfo.remove("validUserName");
			returnInfo.remove("displayTask");

			// 将Map 转为单对象类型List
			List<Map<String, Object>> returnDataList = this.getReminderData(returnInfo);

			showDealPageInfoForUserF7(returnDataList, "audittype_reminder", WfConfigurationUtil.getUrgeName());

		}
	}

	/**
	 * 组装督办数据集合
	 *
	 * @param returnInfo
	 * @return
	 */
	private List<Map<String, Object>> getReminderData(Map<String, Object> returnInfo) {
		// Turns each value of the map into one row map. A null or empty map, or one with no
		// entries, yields an empty list, so the caller never receives null.
		List<Map<String, Object>> returnDataList = null;
		if (WfUtils.isNotEmptyForMap(returnInfo)) {
			returnDataList = new ArrayList<Map<String, Object>>(returnInfo.size());
			Set<Map.Entry<String, Object>> infoSet = returnInfo.entrySet();
			if (null != infoSet) {
				for (Map.Entry<String, Object> entry : returnInfo.entrySet()) {
					returnDataList.add((Map<String, Object>) entry.getValue());
				}
			}
		}
		if (WfUtils.isEmptyForCollection(returnDataList)) {
			returnDataList = new ArrayList<Map<String, Object>>();
		}
		return returnDataList;
	}

	/** 获取人员选择控件 返回值 */
	protected List<Map<String, Object>> getReturnDataListFromUserF7(List<Object> returnUserIds, String type) {
		// Shapes the chosen users for the deal page. For "approve", each user becomes a row with
		// id and name. For every other type, all users become one row with comma-joined ids and
		// names and the avatar of the first user that was found.
		List<Map<String, Object>> returnDataList = new ArrayList<Map<String, Object>>();
		// 返回值字段组分别装填userId和userName，头像取第一个用户的头像
		Map<String, Object> returnDataMap = null;
		Map<String, Object> userInfo = null;
		String showUserAvatar = null;
		Long userId = null;
		Object userName = null;
		StringBuilder showUserUserId = new StringBuilder();
		StringBuilder showUserUserName = new StringBuilder();
		/** 以','分割，组装人员id和name */
		for (Object returnId : returnUserIds) {
			// Only Long ids are used. Other id types, and users for whom getUserInfo returns null,
			// are skipped silently.
			if (returnId instanceof Long) {
				userId = (Long) returnId;

				userInfo = TaskUtils.getUserInfo(userId);
				logger.info("showUserF7PageByType--endSelectEventListener--userInfo:          " + userInfo);

				if (null == userInfo) { // 跳过该用户
					continue;
				}

				// 初始化 头像
				if (null == showUserAvatar) {
					showUserAvatar = userInfo.get("avatar").toString();
				}

				userName = userInfo.get("username");
				if ("approve".equals(type)) {
					returnDataMap = new HashMap<String, Object>();
					returnDataMap.put("returnDataUserId", userId);
					returnDataMap.put("returnDataUserName", userName);
					returnDataList.add(returnDataMap);
				} else {
					// 分别组装id和name集合
					showUserUserId.append(userId).append(',');
					showUserUserName.append(userName).append(',');
				}
			}
		}
		if ("approve".equals(type)) {
			return returnDataList;
		} else {
			returnDataMap = new HashMap<String, Object>();
			returnDataMap.put("avatar", showUserAvatar);
			// The trailing comma is dropped: ids 101 and 102 give "101,102", and their names are
			// joined the same way.
			returnDataMap.put("returnDataUserId", showUserUserId.substring(0, showUserUserId.length() - 1));
			returnDataMap.put("returnDataUserName", showUserUserName.substring(0, showUserUserName.length() - 1));
			logger.info("showUserF7PageByType--endSelectEventListener--returnDataMap:          " + returnDataMap);
			returnDataList.add(returnDataMap);
		}
		logger.info("showUserF7PageByType--endSelectEventListener--returnDataList:          " + returnDataList);
		return returnDataList;
	}

	/** 显示人员选择F7 */
	protected void showUserF7PageByType(final String type, String title, final String fromWherePage,
	                                    final List<Object> selectedUserIds, CloseCallBack callBack) {
		// 主界面校验
		String taskId = getPageCache().get("taskid");

		// 除传阅外，挂起的任务不能操作
		if (!"audittype_circulation".equals(type) && TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPageMobPlugin_43", "bos-wf-formplugin",
							new Object[0]),
					title));
			return;
		}
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		logger.info("showUserF7PageByType--customParams:          " + customParams);
		// The user field is hidden at load time and serves only to open the platform's user
		// selector.
		final UserEdit userEdit = (UserEdit) this.getView().getControl(USERF7CONTROL);
		logger.info("showUserF7PageByType--userEdit:          " + userEdit);
		boolean isMultiple = false; // 默认不多选
		// Circulation, approve and coordinate allow multiple selection. Transfer and reminder
		// select one user. The listener below repeats this rule for the select event.
		if ("audittype_circulation".equals(type) || "approve".equals(type) || "audittype_coordinate".equals(type)) {
			isMultiple = true; // 需要多选
		}
		userEdit.setUserF7MultipleSelect(isMultiple);
		// 数据选择事件监听器（第一次查询时触发）
		final Consumer<DataSelectEvent> dataSelectEventListener = new Consumer<DataSelectEvent>() {

			@Override
			public void accept(DataSelectEvent t) {
				boolean isMultiple = false; // 默认不多选
				if ("audittype_circulation".equals(type) || "approve".equals(type)
						|| "audittype_coordinate".equals(type)) {
					isMultiple = true; // 需要多选
				}
				t.setMultiple(isMultiple);
				logger.info("showUserF7PageByType--dataSelectEventListener:          " + isMultiple);
				// 判断是否从明细页面跳转
				if (SHOWUSERF7PAGEFROMDETAIL.equals(fromWherePage)) {
					// 设置默认选中人员
					List<Object> selectedValues = null;
					// When opened from the detail page, approve preselects the ids passed in.
					// Other types preselect the comma-separated ids of the first row in the cached
					// "dataItems" JSON under "nextNodeMapList".
					if ("approve".equals(type)) {
						selectedValues = selectedUserIds;

					} else {
						Map<String, Object> customParam = (Map<String, Object>) SerializationUtils
								.fromJsonString(getPageCache().get("dataItems"), Map.class);
						// 动态构建nextNodeMapList对应的真实参数值
						List<Map<String, Object>> returnDataList = (List<Map<String, Object>>) customParam
								.get("nextNodeMapList");
						// 取returnDataList中第一个作为selectedUserId
						Map<String, Object> returnData = returnDataList.get(0);
						// 获取用户id
						String selectOpenIds = returnData.get("returnDataUserId").toString();
						// 将其转换为数组
						Object[] openIds = selectOpenIds.split(",");
						// 再转换为List集合
						selectedValues = Arrays.asList(openIds);
					}
					// default select UserF7 page item
					t.setSelectedValues(selectedValues);
				}

				// 设置弹窗关闭回调事件
				t.setCloseCallBack(callBack);

			}
		};
		// A new listener is added on each call; it sets the selection mode, the defaults and the
		// close callback when the selector opens.
		userEdit.addDataSelectEventListener(dataSelectEventListener);

		// 记录当前选择类型
		getPageCache().put(SHOWPAGETYPE, type);
		// 记录当前标题
		getPageCache().put(SHOWPAGETITLE, title);
		// These entries record that a selector is open and which page opened it. SHOWPAGETYPE and
		// SHOWPAGETITLE are read and removed in showDealDataFromUserF7.
		getPageCache().put(SHOWUSERF7PAGE, "true");
		getPageCache().put(SHOWUSERF7PAGEFROMWHERE, fromWherePage);

		userEdit.setMustInput(true);
		// Person filters from the custom event apply only to transfer, circulation and coordinate;
		// an empty filter list leaves the selector unfiltered.
		if ("auditType_transfer".equals(type) || "audittype_circulation".equals(type)
				|| "audittype_coordinate".equals(type)) {
			List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(getView(), null);
			if (null != qFilters && !qFilters.isEmpty()) {
				userEdit.setQFilters(qFilters);
			}
		}
		userEdit.showDataSelect();
	}

	/**
	 * 单据头点击添加说明事件
	 */
	private void showAddFeedbackClickHandler() {
		// 1、获取表单标识
		String formId = FEEDBACKMOBILE;
		// 2、获取显示类型
		ShowType showType = ShowType.Floating;
		// 3、设置参数信息
		Map<String, Object> customParam = new HashMap<String, Object>();
		// The process instance id is sent as a Long. Closing the feedback page returns through
		// ADDFEEDBACKCALLBACK, and closedCallBack then rebuilds the feedback entries.
		customParam.put("businesskey", getPageCache().get("businesskey"));
		customParam.put("processInstanceId", Long.valueOf(getPageCache().get("processInstanceId")));
		// 4、显示界面
		ApprovalPluginUtil.showMobileFormByClickEvent(showType, formId, customParam,
				ResManager.loadKDString("添加附加说明", "ApprovalPageMobPlugin_3", "bos-wf-formplugin", new Object[0]),
				this.getPluginName(), ADDFEEDBACKCALLBACK, getView());

	}

	/**
	 * 审批按钮的的事件注册
	 */
	public void showApprovalBtn(String auditNumber, TaskHandleContext context) {
		// 外层调用捕获异常
		try {

			// 从缓存中获取任务ID
			String taskId = getPageCache().get("taskid");
			// 判断是否挂起
			if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
				// A suspended task cannot take any decision; the check comes before validation and
				// before any page opens.
				getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，请稍后再试或联系管理员。",
								"ApprovalPageMobPlugin_42", "bos-wf-formplugin", new Object[0]));
				// 如果修改到挂起状态，直接返回
				return;
			}
			// 获取对应按钮的键值
			String decision = getPageCache().get(auditNumber + "mobMode");
			// 对必填项进行校验
			boolean requiredValidatorSuccess = ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView(), decision);
			// Required-field validation is given the cached decision for this key. The cached
			// value, stored as key + "mobMode", has the form name_and_number_and_type.
			if (!requiredValidatorSuccess) {
				return;
			}

			// mapData 自定义参数
			String formShowParameter = getPageCache().get(FORMSHOWPARAMETER);
			Map<String, Map<String, String>> mapData = (Map<String, Map<String, String>>) SerializationUtils
					.fromJsonString(formShowParameter, Map.class);
			Object apptypeObj = mapData.get(CUSPARAMS).get(APPTYPE);
			// The app type is normalised by a helper before it is passed on to the opinion page.
			String apptype = ApprovalPluginUtil.getApptype(apptypeObj);

			// 取出移动端标识
			Object mobileMobFlag = mapData.get(CUSPARAMS).get("mobileMobFlag");

			String showFormId = null;
			ShowType showType = null;
			// 回调标识
			String callBackId = null;

			// A key with no cached decision does nothing; this is checked after validation has
			// run.
			if (!WfUtils.isNotEmpty(decision)) {
				return;
			}
			// The type and the real decision number are the third and second parts of the decision
			// string; the literal "null" becomes null.
			String auditType = decision.split("_and_")[2].equals("null")?null:decision.split("_and_")[2];
			String auditNumber_true = decision.split("_and_")[1].equals("null")?null:decision.split("_and_")[1];

			if ("terminate".equals(auditType)) {
				// Terminate caches the whole decision under OPERATEFORTERMINATE and opens the
				// opinion page with callback "terminate". closedCallBack then calls
				// showSubmitTerminate, which parses this cached value.
				getPageCache().put(OPERATEFORTERMINATE, decision);
				// 从映射中获取需要的参数
				Map<String, Object> customParam = new HashMap<String, Object>();
				customParam.put("auditType", auditType);
				customParam.put("auditNumber", auditNumber_true);
				customParam.put("processDefinitionId", getPageCache().get("processDefinitionId"));
				customParam.put("taskdefinitionkey", getPageCache().get("taskdefinitionkey"));
				customParam.put("processInstanceId", getPageCache().get("processInstanceId"));
				customParam.put(APPTYPE, apptype);
				// 对mobileMobFlag进行处理
				if (null != mobileMobFlag) {
					customParam.put("mobileMobFlag", mobileMobFlag);
				}
				customParam.put("isPCShow", getPageCache().get("isPCShow"));
				customParam.put("category", getPageCache().get("category"));

				showFormId = "wf_approvalopiniondet_mob";
				// 获取显示类型
				showType = ShowType.Floating;
				callBackId = "terminate";

				ApprovalPluginUtil.showMobileFormByClickEvent(showType, showFormId, customParam, ResManager.loadKDString("审批意见",
						"ApprovalPageMobPlugin_20", "bos-wf-formplugin", new Object[0]), this.getPluginName(), callBackId, getView());
				return;
			}

			// 界面标题
			String auditName = ResManager.loadKDString("审批意见", "ApprovalPageMobPlugin_20", "bos-wf-formplugin", new Object[0]);

			// 下个节点信息
			Map<String, Object> getNextNodeMap = null;

			// 对于驳回、强制驳回，需要获取下个节点信息
			if ("reject".equals(auditType)
					|| "forceReject".equals(auditType)) {
				// Reject and forceReject need next-node data, and only the first entry of
				// "dataItems" is kept. For example, three candidate items leave only the first one
				// for the node-entry data.
				Map<String, Object> nextUserTaskNodeMap = super.getNextNodeData(auditNumber_true, auditType, context);
				if (WfUtils.isNotEmptyForMap(nextUserTaskNodeMap)) {
					Object dataItemsObj = nextUserTaskNodeMap.get("dataItems");
					if (dataItemsObj instanceof List) {
						List dataItem = (List) dataItemsObj;
						if (WfUtils.isNotEmptyForCollection(dataItem)) {
							List dataItemN = new ArrayList();
							dataItemN.add(dataItem.get(0));
							nextUserTaskNodeMap.put("dataItems", dataItemN);
						}
					}

				}
				getNextNodeMap = super.getNextNodeEntryEntityData(nextUserTaskNodeMap, auditType, auditNumber_true, context);
			}

			showFormId = "wf_approvalopiniondet_mob";
			// 获取显示类型
			showType = ShowType.Floating;
			callBackId = APPROVALBTN;

			// 组装控件需要传入的相关参数。
			Map<String, Object> customParam = this.getSumbitDataParams(getNextNodeMap, auditType, decision, auditNumber_true);
			// 对类型进行相关处理
			customParam.put("apptype", apptype);
			// 对mobileMobFlag进行处理
			if (null != mobileMobFlag) {
				customParam.put("mobileMobFlag", mobileMobFlag);
			}
			initBillSummaryBillInfo(customParam);
			// For a reject with no node to go back to, showDealPageTips shows a tip and returns
			// true, and the opinion page is not opened.
			boolean tips = showDealPageTips(auditType, customParam);
			if (!tips) {
				// 设置审批驳回界面的返回参数信息
				getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));
				ApprovalPluginUtil.showMobileFormByClickEvent(showType, showFormId, customParam, auditName,
						this.getPluginName(), callBackId, getView());
			}

		} catch (Exception e) {
			// Only WFMessageServiceException produces a notification here; any other exception
			// ends the method without a message.
			if (e instanceof WFMessageServiceException) {
				getView().showErrorNotification(((WFMessageServiceException) e).getMessage());
			}
		}
	}

	/**
	 * The overload without variables is used by the OPERATEFORTERMINATE branch of confirmCallBack.
	 */
	private String showSubmitTerminate() {
		return showSubmitTerminate(null);
	}

	/**
	 * Submits the cached terminate decision with the dynamic type "auditAbort" and the mobile
	 * terminal. It returns the success text, or null when the task is gone or an exception
	 * occurred; callers treat null as failure.
	 */
	private String showSubmitTerminate(Map<String, Object> variables) {
		String successMsg = null;

		String decision = getPageCache().get(OPERATEFORTERMINATE);

		String auditNumber = decision.split("_and_")[1].equals("null")?null:decision.split("_and_")[1];
		String auditName = decision.split("_and_")[0].equals("null")?null:decision.split("_and_")[0];
		String auditType = decision.split("_and_")[2].equals("null")?null:decision.split("_and_")[2];

		// 审批
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("auditNumber", auditNumber);
		mapParams.put("auditName", auditName);
		mapParams.put("auditType", auditType);
		// 添加审批意见
		String terminateMsg = getPageCache().get("terminatemsg");
		// A blank terminate message, as cached by the "terminate" callback, falls back to the
		// localized default text.
		if (StringUtils.isNotBlank(terminateMsg)) {
			mapParams.put("auditMessage", terminateMsg);
		} else {
			mapParams.put("auditMessage", ResManager.loadKDString("终止", "ApprovalPageMobPlugin_21", "bos-wf-formplugin", new Object[0]));
		}

		// 标记为终止操作
		mapParams.put("dynType", "auditAbort");
		// 添加终端来源，手机端
		mapParams.put("terminal", this.getTerminalWay("mobile"));

		// 添加动态终止按钮加签参数信息
		if (WfUtils.isNotEmptyForMap(variables)) {
			// Variables returned by the opinion page, such as add-sign settings, are merged last,
			// so they can override any parameter set above.
			mapParams.putAll(variables);
		}
		try {

			// 获取task
			TaskService taskService = super.getTaskService();
			TaskEntity task = (TaskEntity) taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
			// The task is read again before submitting. A null task, or one no longer displayed,
			// means someone already handled it.
			if (task == null || !task.isDisplay()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("该任务已被处理。", "ApprovalPluginNew_60", "bos-wf-formplugin", new Object[0]));
				return successMsg;
			}

			// 提交任务
			taskService.updateBillAndComplete(Long.valueOf(getPageCache().get("taskid")), null, mapParams);

			successMsg = ApprovalPluginUtil.getSuccessTips(ResManager.loadKDString("终止", "ApprovalPageMobPlugin_23", "bos-wf-formplugin", new Object[0]), null);
		} catch (Exception e) {

			// 根据异常的类型做不同的处理
			if (e instanceof WFBizOperationException) {
				// Each workflow exception type gets its own display. Operation results are shown
				// as they are, engine and business errors include the stack trace, and a missing
				// object is reported as already handled.
				this.getView().showOperationResult(((WFBizOperationException) e).getOperationResult());
			} else if (e instanceof WFBizException) {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("执行业务操作时发生未知异常。",
						"ApprovalPageMobPlugin_24", "bos-wf-formplugin", new Object[0]));
			} else if (e instanceof WFEngineException) {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("工作流引擎异常。", "ApprovalPageMobPlugin_25", "bos-wf-formplugin", new Object[0]));
			} else if (e instanceof WFObjectNotFoundException) {
				// 提示其他人已经处理这个节点了
				this.getView().showMessage(WFMultiLangConstants.getTaskAlreadyDealName());
			} else {
				this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
						ResManager.loadKDString("系统异常。", "ApprovalPageMobPlugin_26", "bos-wf-formplugin", new Object[0]));
			}
		}

		return successMsg;
	}

	/**
	 * 处理审批驳回界面提示消息
	 *
	 * @param auditType
	 * @param customParam
	 * @return
	 */
	private boolean showDealPageTips(String auditType, Map<String, Object> customParam) {
		Boolean showDealPage = Boolean.TRUE;
		// Only plain "reject" is checked. A missing or empty "nextNodeMapList" shows a tip for
		// 3000 ms and returns true, so the caller does not open the opinion page.
		if ("reject".equals(auditType)) {
			Map<String, Object> getNextNodeMap = (Map<String, Object>) customParam.get(GETNEXTNODEMAP);
			List<Map<String, Object>> nextNodeMapList = (List<Map<String, Object>>) getNextNodeMap.get("nextNodeMapList");
			if (null == nextNodeMapList || 0 == nextNodeMapList.size()) {
				showDealPage = Boolean.FALSE;
				getView().showTipNotification(ResManager.loadKDString("无“可驳回的节点”。", "ApprovalPageMobPlugin_27", "bos-wf-formplugin", new Object[0]), 3000);
				return true;
			}
		}
		return false;
	}

	/**
	 * 组装传递参数
	 *
	 * @return
	 */
	private Map<String, Object> getSumbitDataParams(Map<String, Object> getNextNodeMap, String auditType,
	                                                String decision, String auditNumber) {
		// 传递给审批驳回结果界面：getNextNodeMap auditType decision
		Map<String, Object> customParam = new HashMap<String, Object>(20);
		// Collects the cached task, process and bill values that the opinion page needs, along
		// with the next-node map, audit type, decision and number. The cached "decisionsInfoMap"
		// is passed as its raw JSON string.
		customParam.put(GETNEXTNODEMAP, getNextNodeMap);
		customParam.put("auditType", auditType);
		customParam.put(DECISION, decision);
		customParam.put("taskid", getPageCache().get("taskid"));
		// 业务主键
		customParam.put("businesskey", getPageCache().get("businesskey"));
		// 新增其他递交参数-用于加签
		customParam.put("isBackToBackVote", getPageCache().get("isBackToBackVote"));

		// 是否云之家任务
		customParam.put("isYunzhijiaTask", getPageCache().get("isYunzhijiaTask"));
		customParam.put("parenttaskid", getPageCache().get("parenttaskid"));
		customParam.put("processDefinitionId", getPageCache().get("processDefinitionId"));
		customParam.put("taskdefinitionkey", getPageCache().get("taskdefinitionkey"));
		customParam.put("category", getPageCache().get("category"));
		customParam.put("isPCShow", getPageCache().get("isPCShow"));
		customParam.put("processInstanceId", getPageCache().get("processInstanceId"));
		customParam.put("billPageId", getPageCache().get("billPageId"));
		customParam.put("realFormKey", getPageCache().get("realFormKey"));
		customParam.put("auditNumber", auditNumber);
		customParam.put("validateOperation", getPageCache().get("validateOperation"));
		customParam.put("SUSPENSIONSTATE", getPageCache().get("SUSPENSIONSTATE"));
		customParam.put("ACTIVESTATE", getPageCache().get("ACTIVESTATE"));
		customParam.put("BILLNO", getPageCache().get("BILLNO"));
		customParam.put("entitynumber", getPageCache().get("entitynumber"));

		customParam.put("decisionsInfoMap", getPageCache().get("decisionsInfoMap"));

		return customParam;
	}

	/**
	 * 关闭回调相关事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Dispatches on the callback id set when each floating page was opened. Only the selector
		// and add-feedback ids are compared ignoring case; all others must match exactly.
		String actionId = e.getActionId();
		// 人员信息选择回调
		if (SHOWUSERF7PAGEFROMMAIN.equalsIgnoreCase(actionId)) {
			showDealDataFromUserF7(e);
		}
		// 添加说明回调
		else if (ADDFEEDBACKCALLBACK.equalsIgnoreCase(actionId)) {
			this.showFeedbackInfo();
		} else if (FROMREJECTMOBILE.equals(actionId)) {
			// 审批选择节点返回的参数
			ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE,
					(Map<String, Object>) e.getReturnData(),
					ResManager.loadKDString("驳回", "ApprovalPageMobPlugin_28", "bos-wf-formplugin", new Object[0]), this.getPluginName(), APPROVALBTN, getView());
		} else if (BTNTRANSFER.equals(actionId) || APPROVALBTN.equals(actionId)) {
			Object returnOpenIds = e.getReturnData();
			// For transfer and approval, the return data is an operation string, and "cancel"
			// means the user backed out.
			String operation = (String) returnOpenIds;
			if (OPERATION_CANCEL.equals(operation)) { // 说明是从编辑页面取消的操作
				return;
			}
			// When the helper closes the page after the submit, it returns true and nothing else
			// is shown.
			boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
			if (success) {
				return;
			}
			if (super.isShowPageForView()) {
				super.showPageForView(MTOOLBARAPBUTTNOS);
			} else {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				if (BTNTRANSFER.equals(actionId)) {
					// After a transfer, the custom parameters are switched to view mode
					// ("onlyView", "toHandle"), so the page shown afterwards offers no decisions.
					customParams.put("onlyView", Boolean.TRUE);
					customParams.put("taskId", getPageCache().get("taskid"));
					customParams.put("type", "toHandle");
				}
				// 提交成功后显示的界面
				ApprovalPluginUtil.showAfterClosePage(this.getView());
			}
			// Stores the operation string that initialize reads back when deciding whether to
			// re-register button listeners.
			getPageCache().put("closeCallBack", operation);
		}
		// 协办处理回调
		else if (MBARITEM_COORDINATE.equals(actionId)) {
			// 流程处理完成之后关闭页面，无需显示后续的界面
			boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
			if (success) {
				return;
			}
			// 更新缓存
			if (super.isShowPageForView()) {
				super.showPageForView(MTOOLBARAPBUTTNOS);
			} else {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				customParams.put("onlyView", Boolean.TRUE);
				ApprovalPluginUtil.showAfterClosePage(getView());
			}
		} else if (BTNCOORDINATE.equals(actionId)) {
			// 增加是否是协办任务标识处理
			boolean isTaskCoordinate = Boolean.parseBoolean(getPageCache().get("is_taskcoordinate"));// 判断是否协办
			if (isTaskCoordinate) {// 如果是协办
				boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, getView());
				if (success) {
					return;
				}
				if (super.isShowPageForView()) {
					super.showPageForView(MTOOLBARAPBUTTNOS);
				} else {
					ApprovalPluginUtil.showAfterClosePage(getView());
				}
			}
		} else if ("showAddSignPageCallBack".equals(actionId)) {
			Map<String, Object> result = (Map<String, Object>) e.getReturnData();
			if (result != null) {
				// 加签成功
				if ("addsignsucces".equals(result.get("addsignsucces"))) {
					// 加签类型
					String addSignType = (String) result.get("addsigntype");
					// 显示加签成功的提示信息
					if (this.getView().getParentView() != null) {
						// For add-sign type "2" the success message goes to this view, and for
						// type "1" to the parent view. Either message needs a parent view to
						// exist.
						if ("2".equals(addSignType)) {
							this.getView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
						} else if ("1".equals(addSignType)) {
							this.getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
						}
					}

					// 加签处理完成之后关闭页面
					boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
					if (success) {
						return;
					}
					// 是否需要刷新数据包
					if ("1".equals(addSignType)) {
						if (super.isShowPageForView()) {
							super.showPageForView(MTOOLBARAPBUTTNOS);
						} else {
							// 加签后关闭审批页面
							ApprovalPluginUtil.showAfterClosePage(this.getView());
						}
					}
				}
			}
		} else if ("terminate".equals(actionId)) {
			Object returnData = e.getReturnData();
			if (null != returnData) {
				Map<String, Object> returnMap = (Map<String, Object>) returnData;
				// 添加终止意见
				getPageCache().put("terminatemsg", (String) returnMap.get("terminatemsg"));

				// 获取动态加签的参数map
				Map<String, Object> variables = (Map<String, Object>) returnMap.get("terminalVariables");
				String successMsg = this.showSubmitTerminate(variables);
				if (WfUtils.isNotEmpty(successMsg)) {
					// 流程处理完成之后关闭页面，无需显示后续界面
					boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(false, this.getView());
					if (success) {
						return;
					}

					getView().showSuccessNotification(successMsg);
					// 终止后关闭审批页面
					ApprovalPluginUtil.showAfterClosePage(this.getView());
					super.showPageForView(MTOOLBARAPBUTTNOS);
				}
			}
		}

	}

	/** 显示人员选择页面后，选择返回处理操作 */
	private void showDealDataFromUserF7(ClosedCallBackEvent e) {
		// Return data of any other type, or an empty selection, is treated as no selection and
		// does nothing.
		ListSelectedRowCollection returnDatas = null;
		Object returnData = e.getReturnData();
		if (returnData instanceof ListSelectedRowCollection) {
			returnDatas = (ListSelectedRowCollection) returnData;
		}
		if (null == returnDatas || 0 == returnDatas.size()) {
			return;
		}
		// 只能取到选中行的主键值
		List<Object> returnUserIds = Arrays.asList(returnDatas.getPrimaryKeyValues());
		logger.info("showUserF7PageByType--endSelectEventListener--t.getData():          " + returnData);
		logger.info("showUserF7PageByType--endSelectEventListener--returnOpenIds:          " + returnDatas);
		String type = getPageCache().get(SHOWPAGETYPE);
		String title = getPageCache().get(SHOWPAGETITLE);
		// The cached type and title are removed right after reading, so a later selector cannot
		// reuse stale values.
		getPageCache().remove(SHOWPAGETYPE);
		getPageCache().remove(SHOWPAGETITLE);
		if (null == returnUserIds || 0 == returnUserIds.size()) {
			return;
		}
		List<Map<String, Object>> returnDataList = this.getReturnDataListFromUserF7(returnUserIds, type);
		this.showDealPageInfoForUserF7(returnDataList, type, title);
	}

	/**
	 * 确认框回调事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The parent handles the box first; this override then adds the mobile withdraw, reminder
		// and terminate handling.
		super.confirmCallBack(messageBoxClosedEvent);
		// 消息回调的结果
		MessageBoxResult messageResult = messageBoxClosedEvent.getResult();
		// 自定义参数
		String callBackId = messageBoxClosedEvent.getCallBackId();

		// "callBack_withdraw" comes from the task-missing message, and it closes the page whatever
		// the answer. Every other callback continues only on Yes or OK.
		if ("callBack_withdraw".equals(callBackId)) {
			// 关闭页面显示默认的界面
			ApprovalPluginUtil.showAfterClosePage(this.getView());
			return;
		} else {
			// 消息回调框的结果
			if (!(MessageBoxResult.Yes.equals(messageResult) || MessageBoxResult.OK.equals(messageResult))) {
				return;
			}
		}
		// 督办
		if (BTNREMINDER.equals(callBackId)) {
			showReminderFunc();
		} else {
			// 数据提交成功信息
			String successMsg = null;
			// 撤回
			if (BTNWITHDRAW.equals(callBackId)) {
				Long executionId = null;
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				// The execution id is taken from the form's "taskId" custom parameter when
				// present, otherwise from the cached "executionid".
				Object executionIdObj = customParams.get("taskId");
				if (!WfUtils.isEmptyString(executionIdObj)) {
					executionId = Long.valueOf(executionIdObj.toString());
				} else {
					executionId = Long.valueOf(getPageCache().get("executionid"));
				}

				Long taskId = Long.valueOf(getPageCache().get("taskid"));
				// 判断撤回任务是否是协办任务
				boolean isCoordianteRecored = CoordinateRecordUtil.isCoordinateRecord(taskId, RequestContext.get().getUserId());
				if (isCoordianteRecored) {
					// 判断任务本身是否完成
					boolean exist = QueryServiceHelper.exists("wf_task", taskId);
					if (!exist) {
						// 判断参与人自己是否已经完成这个任务
						if (CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(), "participant")) {
							// 执行参与人的撤回
							successMsg = ApprovalPluginUtil.showWithdrawFunc("handled", taskId, null, this.getView());
							if (WfUtils.isNotEmpty(successMsg)) {
								getView().showSuccessNotification(successMsg);
								ApprovalPluginUtil.showAfterClosePage(this.getView());
							}
							return;
						} else {
							getView().showTipNotification(
									ResManager.loadKDString("任务已处理，不能撤回。", "ApprovalPageMobPlugin_35", "bos-wf-engine", new Object[0]));
							return;
						}
					}
					// 还有未完成的协办任务时不需要撤回
					exist = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
					if (exist) {
						getView().showTipNotification(
								String.format(ResManager.loadKDString("还有未完成的%1$s任务，无需撤回，%2$s完成后直接覆盖。",
										"ApprovalPageMobPlugin_36", "bos-wf-formplugin", new Object[0]),
										WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
						return;
					}
					// 判断执行撤回的用户是否为参与人
					boolean isParticipant = CoordinateRecordUtil.isParticipant(taskId, RequestContext.get().getUserId(),
							"participant");
					if (isParticipant) {
						// 假如是审批人，不可以撤回
						getView().showTipNotification(
								String.format(ResManager.loadKDString("您已经是任务的审批人，%s任务不能撤回。",
										"ApprovalPageMobPlugin_37", "bos-wf-formplugin", new Object[0]),
										WfConfigurationUtil.getCoordinateName()));
						return;
					}

					// 判断执行撤回的用户是否已转交
					Boolean isTransfered = CoordinateRecordUtil.isTransfered(taskId, RequestContext.get().getUserId());
					if (isTransfered) {
						// 任务已经被转交到其他人，不可以撤回。
						getView().showTipNotification(
								String.format(ResManager.loadKDString("“%2$s”任务不能撤回，您已经将任务“%1$s”给其他人。",
										"ApprovalPageMobPlugin_38", "bos-wf-formplugin", new Object[0]),
										WfConfigurationUtil.getTransferName(),
										WfConfigurationUtil.getCoordinateName()));

						return;
					}

					// 判断执行撤回的用户是不是协办参与人
					boolean isHiparticipant = CoordinateRecordUtil.isHiparticipant(taskId, RequestContext.get().getUserId(),
							"coordinate");
					if (!isHiparticipant) {
						getView().showTipNotification(
								String.format(ResManager.loadKDString("任务可能%1$s给您，但已被撤回，%2$s任务不能撤回。",
										"ApprovalPageMobPlugin_39", "bos-wf-formplugin", new Object[0]),
										WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName()));
						return;
					}
					// 满足条件，执行协办撤回
					WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
					// When every check passes, the task service performs the coordinate withdraw
					// and returns the success text.
					successMsg = wfService.getTaskService().taskCoordinateWithdraw(taskId);

				} else {
					// 非协办任务的撤回
					successMsg = ApprovalPluginUtil.showWithdrawFunc(getPageCache().get("tasktype"), taskId, executionId,
							this.getView());
				}

				// 不再显示提示信息
				getPageCache().put("notShowConfirmTips", "true");
			}
			// 终止的确认框走这个
			else if (OPERATEFORTERMINATE.equals(callBackId)) {

				// 强制终止
				successMsg = showSubmitTerminate();
			}
			// 提交成功后提示并关闭审批页面
			if (WfUtils.isNotEmpty(successMsg)) {
				// A successful withdraw or terminate shows the message, closes the approval page
				// and then shows the parent's view page.
				getView().showSuccessNotification(successMsg);
				ApprovalPluginUtil.showAfterClosePage(getView());
				super.showPageForView(MTOOLBARAPBUTTNOS);
			}

		}
	}

	/** 对结果显示页面人员信息进行处理 */
	public void showDealPageInfoForUserF7(Object returnData, String audiType, String title) {
		logger.info("showTransferOrCirculationOrReminderInfo接收参数returnData：           " + returnData);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数audiType：           " + audiType);
		logger.info("showTransferOrCirculationOrReminderInfo接收参数title：           " + title);

		List<Map<String, Object>> returnDataList = null;
		Map<String, Object> customParam = new HashMap<String, Object>();
		String nodeText = null;

		// 通过类型进行不同的操作
		returnDataList = (List<Map<String, Object>>) returnData;
		// Reminder sends the process instance id as "executionid" and no node text. The other
		// types send the task id and the current node name.
		if ("audittype_reminder".equals(audiType)) {
			// 参数赋值
			customParam.put("executionid", Long.valueOf(getPageCache().get("processInstanceId")));
		} else {
			// 验证协办时人员是否重复
			if ("audittype_coordinate".equals(audiType)) {
				// Coordinate selections are validated first; on success the joined user ids are
				// cached under USER_IDS and passed on.
				boolean validate = this.showValidateCoordinate(returnDataList);
				if (!validate) {
					return;
				}
				customParam.put(USER_IDS, getPageCache().get(USER_IDS));
			}
			logger.info("showTransferOrCirculationOrReminderInfo接收参数returnDataList：           " + returnDataList);
			// 参数赋值
			nodeText = this.getCurrentNodeText();
			customParam.put("taskid", getPageCache().get("taskid"));
		}
		customParam.put("parenttaskid", getPageCache().get("parenttaskid"));
		// 流程是否多级审批的标识
		customParam.put("isBackToBackVote", getPageCache().get("isBackToBackVote"));
		customParam.put("isYunzhijiaTask", getPageCache().get("isYunzhijiaTask"));
		customParam.put("auditType", audiType);
		customParam.put(NODETEXT, nodeText);
		customParam.put("nextNodeMapList", returnDataList);
		logger.info("转交跳转参数：" + customParam);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (WfUtils.isNotEmptyForMap(customParams)) {
			customParam.put("mobileMobFlag", customParams.get("mobileMobFlag"));
			customParam.put("apptype", customParams.get("apptype"));
		}

		// 记录是否是协办任务
		customParam.put("is_taskcoordinate", getPageCache().get("is_taskcoordinate"));

		String callBackId = null;
		// 根据类型设置回调标识
		if ("auditType_transfer".equals(audiType)) {
			callBackId = BTNTRANSFER;
		} else if ("audittype_coordinate".equals(audiType)) {
			callBackId = BTNCOORDINATE;
		}
		// 设置审批驳回界面的返回参数信息
		getPageCache().put("approvalmobtest", SerializationUtils.toJsonString(customParam));

		ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALDEALPAGEMOBILE, customParam, title,
				this.getPluginName(), callBackId, getView());
	}

	/** 返回当前节点名称 */
	private String getCurrentNodeText() {
		// Looks up the BPMN element of the current activity from the cached process instance id,
		// process definition id and activity key, and returns its name.
		Long processInstanceId = Long.valueOf(getPageCache().get("processInstanceId"));
		Long processDefinitionId = Long.valueOf(getPageCache().get("processDefinitionId"));
		String actId = getPageCache().get("taskdefinitionkey");
		Task task = super.getTaskService().getBPMNTaskInfoByProcessInstanceIdAndActId(processInstanceId, processDefinitionId, actId);
		logger.info("当前节点名称：" + task.getName());
		return task.getName();
	}

	/**
	 * 验证人员是否重复 --协办使用
	 *
	 * @param returnDataList
	 * @return
	 */
	protected boolean showValidateCoordinate(List<Map<String, Object>> returnDataList) {
		// Rejects an empty selection. It also rejects users who are already participants of the
		// task, and users who are still coordinate users. Otherwise it caches the comma-joined ids
		// under USER_IDS and returns true.
		if (returnDataList == null || returnDataList.size() == 0) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("选%s人，回传的值为空，请联系管理员。",
							"ApprovalPageMobPlugin_40", "bos-wf-formplugin", new Object[0]),
							WfConfigurationUtil.getCoordinateName()));
			return false;
		} else {
			// 从缓存中获取当前处理的任务id
			Long taskId = Long.valueOf(getPageCache().get("taskid"));
			// 从任务id获取所有的参与人数据
			Map<Long, String> userInfos = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
			// 定义两个集合用来承载参与人和协办人信息
			List<String> existPartipanters = new ArrayList<String>();
			List<String> existCoordinaters = new ArrayList<String>();
			// 校验人员是否存在在参与者和协办组里面
			String returnId = null;
			String[] returnUserIds = null;
			long userId = 0;// 取协办人员对应的用户id

			// 保存到缓存供后续协办使用
			StringBuilder userIds = new StringBuilder();
			// Each row may carry several comma-separated ids. For example, rows "101,102" and
			// "103" are checked one by one and cached as "101,102,103".
			for (Map<String, Object> userInfo : returnDataList) {
				returnId = (String) userInfo.get("returnDataUserId");
				// 将returnId切割为用户id
				returnUserIds = returnId.split(",");
				for (int i = 0; i < returnUserIds.length; i++) {
					userId = Long.parseLong(returnUserIds[i]);
					// 校验该用户是否已是参与人或协办人
					if (userInfos.get(userId) != null) {
						ILocaleString userName = WfUtils.findUserName(userId);
						// The participant map gives each user a role string. "participant" and
						// "coordinate" are collected separately; any other role does not block the
						// user.
						if ("participant".equals(userInfos.get(userId))) {
							existPartipanters.add(userName.getLocaleValue());
						} else if ("coordinate".equals(userInfos.get(userId))) {
							existCoordinaters.add(userName.getLocaleValue());
						}
					}
					// 保存到缓存供后续协办使用
					userIds.append(userId).append(',');
				}
			}
			// 存在，弹出对应提示信息
			if (existPartipanters.size() > 0) {
				// Existing participants are reported first. The coordinate-user message appears
				// only when no participant was found.
				StringBuilder sb = new StringBuilder();
				if (existPartipanters.size() > 0) {
					String name = WfUtils.listToString(existPartipanters, "、");
					sb.append(String.format(ResManager.loadKDString("%s为任务参与人，不能邀请协办。",
							"ApprovalPageMobPlugin_33", "bos-wf-formplugin", new Object[0]), name));
				}
				getView().showErrorNotification(sb.toString());
				return false;
			} else {
				if (existCoordinaters.size() > 0) {
					StringBuilder sb = new StringBuilder();
					if (existCoordinaters.size() > 0) {
						// The coordinate names are appended as the list's own text form, for
						// example "[NameA, NameB]", followed by the localized sentence.
						sb.append(existCoordinaters);
						sb.append(String.format(ResManager.loadKDString("为节点的%1$s人,且还未处理%2$s,不能再次邀请%3$s。",
								"ApprovalPageMobPlugin_34", "bos-wf-formplugin", new Object[0]),
								WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(),
								WfConfigurationUtil.getCoordinateName()));
					}
					getView().showErrorNotification(sb.toString());
					return false;
				}
			}
			// 将对应的UserId保存到缓存中
			getPageCache().put(USER_IDS, userIds.substring(0, userIds.length() - 1));

			return true;
		}
	}

	/**
	 * 显示申请标签及待办标签信息 及界面其他信息
	 *
	 * @param context
	 */
	protected void showInitUserInfo(TaskHandleContext context) {
		// Fills the header from cached values: the title label, the status badge chosen by
		// setPageCacheForImageByType, the applicant's avatar and the bill subject.
		String entityName = getPageCache().get("entityname");
		String startName = getPageCache().get("bizApplierName");
		String billName = "";
		if (WfUtils.isNotEmpty(startName)) {
			String de = ResManager.loadKDString("的","ApprovalPageMobPlugin_29", "bos-wf-formplugin", new Object[0]);
			// The title is the applicant, then the localized connector, then the entity name. With
			// English as the request language, spaces surround the connector; without a cached
			// applicant name, the entity name stands alone.
			billName =  startName + de + entityName;
			if(RequestContext.get().getLang().toString().equals(Lang.en_US.toString())){
				billName = startName + " " + de + " " + entityName;
			}
		} else {
			billName = entityName;
		}
		// 显示申请者明细
		Label labelap_billname = (Label) this.getControl("billname");
		if (null != labelap_billname) {
			labelap_billname.setText(billName);
		}

		// 左上角图片
		String imageap_name = getPageCache().get("imageName");
		if (WfUtils.isNotEmpty(imageap_name)) {
			// The badge control is looked up by the cached name, and its URL is the value cached
			// under that same name.
			Image imageap = (Image) this.getControl(imageap_name);
			if (null != imageap) {
				imageap.setUrl(getPageCache().get(imageap_name));
			}
			// 直接显示图标
			this.getView().setVisible(Boolean.TRUE, new String[]{imageap_name});
		}

		// 右上角的申请人头像
		TaskInfo task = context.getTask();
		Long applierId = task.getStarterId();
		// The avatar comes from the starter id of the task in the context, not from the cached
		// applier name.
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		// 查询用户具体信息
		Map<String, Object> userInfo = wfService.getTaskService().getUserInfosByUserId(applierId);
		Image applierImg = (Image) this.getControl("applierimg");
		if (null != applierImg) {
			applierImg.setUrl((String) userInfo.get("avatar"));
		}
		// 单据标题
		Label billnoNumber = (Label) this.getControl("billno_number");
		if (null != billnoNumber) {
			billnoNumber.setText(getPageCache().get("subjectformob"));
		}
	}

	/**
	 * 显示反馈信息
	 */
	private void showFeedbackInfo() {
		// 清空数据模型Entry中数据
		String entryName = ENTRYENTITY;
		// Rebuilds the feedback entry from the parent's feedback data: the old rows are cleared,
		// the count is shown, and one row is filled per feedback item.
		IDataModel model = this.getModel();
		super.showClearEntryEntity(model, entryName);
		// 如果反馈size>0,则显示entry
		Boolean isShowFeedBack = Boolean.FALSE;
		// 获取反馈信息
		List<Map<String, Object>> feedbackInfos = super.getFeedbackInfo();
		if (null != feedbackInfos) {
			// 设置标签信息
			Label labelap_feedbackcount = (Label) this.getControl("labelap_feedbackcount");
			// The count label is set whenever feedback data is returned, including a count of 0.
			labelap_feedbackcount.setText(feedbackInfos.size() + "");
			// 显示反馈信息
			if (0 < feedbackInfos.size()) {
				isShowFeedBack = Boolean.TRUE;
				int i = 0;
				// 获取当前用户id
				String userid = RequestContext.get().getUserId();
				//查看状态不可撤回
				Boolean onlyView = Boolean.parseBoolean(getPageCache().get("onlyView"));
				// 一次创建足够数量的行
				model.batchCreateNewEntryRow(entryName, feedbackInfos.size());
				// Rows are created in one batch beforehand, so the counter i addresses the row at
				// the same position as each feedback item.
				for (Map<String, Object> feedbackInfo : feedbackInfos) {
					model.setValue(IMAGEAP_FEEDBACK, (String) feedbackInfo.get("avatar"), i);
					model.setValue(FEEDBACK_USERNAME_FIELD, (String) feedbackInfo.get("username"), i);
					model.setValue(FEEDBACKMSG, (String) feedbackInfo.get(FEEDBACKMSG), i);
					model.setValue(TEXTFIELD_FEEDBACKID, feedbackInfo.get("id"), i);
					// Recall is offered ("1") only on the current user's own feedback, and never
					// in view-only mode; every other row gets "0".
					if (userid.equals(feedbackInfo.get(FEEDBACK_CREATORID).toString()) && !onlyView) {
						model.setValue(TEXTFIELD_ISSHOWRECALL, "1", i);
					} else {
						model.setValue(TEXTFIELD_ISSHOWRECALL, "0", i);
					}
					i++;
				}

			}
		}
		// The entry stays hidden when there is no feedback data or the list is empty.
		this.getView().setVisible(isShowFeedBack, new String[]{entryName});
	}

	/**
	 * 撤回功能实现
	 */
	private void showFeedbackRecallFunc() {
		// Recalls the feedback of the selected entry row by its stored id, then rebuilds the entry
		// so the recalled row disappears.
		DynamicObject object = getSelectRowData(ENTRYENTITY);
		String feedbackId = (String) object.get(TEXTFIELD_FEEDBACKID);
		// 执行撤回
		super.deleteFeedbackInfoById(feedbackId);
		// 刷新数据模型
		this.showFeedbackInfo();

	}

	/**
	 * 添加查看流程图动态按钮
	 *
	 * @param btnkeys
	 * @param backColor
	 * @param foreColor
	 * @param settingList
	 */
	private void addDynamicMoreButtonsForViewFlow(StringBuilder btnkeys, String backColor, String foreColor,
	                                              ArrayList<ApprovalButtonSetting> settingList) {
		// 设置更多按钮信息
		ApprovalButtonSettingUtil.setApprovalButtonSettingForMBarItem(settingList, btnkeys, null,
				getPageCache().get("mbaritem_morename"), MBARITEM_MORE, backColor, foreColor,
				PictureResourceEnum.MOBILE_APPROVAL_MORE.getValue());
		// 用来控制间隔位置记录有多少个按钮
		int moreBtnNo = 0;
		// 查看流程图
		ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
				ApprovalButtonSetting.BUSINESSSCENE_BUTTON_VIEWFLOWCHART, "btnviewflowchart",
				getPageCache().get("btnviewflowchartname"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
		// Used for handled and applied pages. The More menu holds the flowchart and, when allowed,
		// the precompute button, so the cached "moreBtnNo" ends up as "1" or "2".
		moreBtnNo++;
		if (this.canShowPreComputerBtn()) {
			// 预计算
			ApprovalButtonSettingUtil.setApprovalButtonSettingForDropdownItem(settingList, btnkeys, MBARITEM_MORE,
					ApprovalButtonSetting.BUSINESSSCENE_BUTTON_PRECOMPUTATOR, "btnprecomputator",
					getPageCache().get("btnprecomputator"), PictureResourceEnum.MOBILE_GENERAL_FUNCTION.getValue());
			moreBtnNo++;
		}
		// 将动态更多按钮个数放入缓存加载
		getPageCache().put("moreBtnNo", String.valueOf(moreBtnNo));
	}
}
