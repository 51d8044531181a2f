package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;

// 审批面板新表单
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	private static final long serialVersionUID = -6172489486048136824L;

	private static final String APPTYPE = "apptype";

	// 常量字段定义
	private static final String CURRENT_NODE_FOR_NEXT_DEAL_PERSON_ITEMS = "currentNodeForNextDealPersonItems";

	private static final String ERROR = "error";

	// 单据不存在面板
	private static final String FLEXPANELAP_BILLNOTEXIST = "flexpanelap_billnotexist";

	// 单据不存在图片
	private static final String IMAGEAP_BILLNOTEXIST = "imageap_billnotexist";
	// 单据异常面板
	private static final String FLEXPANELAP_BILLEXCEPTION = "flexpanelap_billexception";
	// 不需要打开单据的任务
	private static final String LABEL_NOSHOWBILLPAGE = "label_noshowbillpage";
	// 编码
	private static final String NUMBER = "number";

	// 查询的场景
	private static final String QUERY_SCENE = "queryScene";
	// 多语言编码
	private static final String APPROVAL_PLUGIN_NEW_25 = "ApprovalPluginNew_25";
	protected static final String SELECTPERSONINDEX = "selectPersonIndex";
	// 转办按钮的键值
	protected static final String BTNTRANSFER = "btntransfer";
	// 协办按钮的键值
	protected static final String BTNCOORDINATE = "btncoordinate";
	// 协办转办
	protected static final String BTNCOTRANSFER = "btnco_transfer";
	// 传阅
	protected static final String BTNCIRCULATION = "btncirculation";

	// 悦知表单readmore
	protected static final String FLEXPANEL_YYYM = "flexpanel_yyym";

	// 占位面板
	private static final String FLEXPANEL_HTML = "flexpanel_html";

	// 审批记录
	protected static final String APPROVALRECORDAP = "approvalrecordap";

	protected static final String BTNPUSH = "btnhandle";

	// 是否PC端展示
	protected static final String ISPCSHOW = "isPCShow";

	// 是否不可操作
	protected static final String ONLYVIEW = "onlyView";

	// 审批意见的字段
	protected static final String APPROVALMSG = "textAreaValue";

	// 审批意见
	protected static final String CHECKEDVALUE = "checkedValue";

	// 下一节点编码标识
	protected static final String NEXTNODENUMBER = "nextNodeNumber";

	// 下一参与者
	protected static final String NEXTPARTICIPANTINFO = "nextparticipantinfo";

	// 审批决策备注
	protected static final String APPROVALDECISIONTEXT = "approvaldecisiontext";

	// 审批决策选择
	protected static final String APPROVALDECISIONVALUE = "approvaldecisionvalue";

	// 当使用下拉弹窗的时候，审批决策选择，显示
	protected static final String APPROVALDECISIONSELECT = "approvaldecisionselect";

	// 审批记录中审批意见的创建日期
	protected static final String FEEDBACK_CREATEDATE = "createdate";

	// 审批记录中审批意见的头像
	protected static final String FEEDBACK_AVATAR = "avatar";

	// 审批记录中审批意见的用户名
	protected static final String FEEDBACK_USERNAME = "username";

	// 审批记录中审批意见的意见
	protected static final String FEEDBACK_MSG = "feedbackmsg";

	// 审批记录中审批意见的侧拉框的节点id
	protected static final String FEEDBACK_ID = "id";

	// 对象常量
	protected static final String DATAITEMS = "dataItems";

	// 下一节点执行人值
	protected static final String NEXTNODEVALUE = "nextNodeValue";

	// 下一节点的文本
	protected static final String NEXTNODETEXT = "nextNodeText";

	// 下一节点的类型
	protected static final String NEXTNODETYPE = "nextNodeType";

	// 下一节点节点处理人值
	protected static final String NEXTDEALPERSONVALUE = "nextDealPersonValue";

	// 下一节点节点处理人
	protected static final String NEXTDEALPERSONTEXT = "nextDealPersonText";

	// 下一节点组织人员
	protected static final String TEXTFIELD_NEXTNODEVALUE = "textfield_nextnodevalue_c";

	// 头像
	protected static final String AVATAR = "avatar";

	// 是否显示下一节点处理人
	protected static final String ISSHOWHREF = "isShowHref";

	// 是否是自动节点
	protected static final String AUTONODE = "autoNode";

	// 节点是否是结束事件
	protected static final String ISENDEVENT = "isEndEvent";

	// 下一节点执行人集合
	protected static final String NEXTNODEMAPLIST = "nextNodeMapList";

	// 当前行
	protected static final String CURRENTROW = "_currentrow";

	// 下一流转节点
	protected static final String NEXTNODE = "nextNode";

	// 显示选择单据提示信息
	protected static final String IMAGEAP_SHOWCHOOSEPAGE = "imageap_showchoosepage";

	// 撤回并修改按钮
	protected static final String BTN_RECALLMODIFY = "btn_recallmodify";

	// 是否显示或隐藏参与者区域
	protected static final String ISSHOWORHIDEPARITICIPANT = "isshoworhidepariticipant";

	// 是否是单人节点
	protected static final String ISSINGLEPERSONASSIGN = "issinglepersonassign";

	// 是否是参与者为空
	protected static final String ISEMPTYPARTICIPANT = "isemptyparticipant";

	// 下一节点类型变量
	protected static final String TYPEVARIABLE = "type";

	// 未找到节点
	protected static final String NOTFINDNODE = "notFindNode";

	// 字符串null
	protected static final String NULLVARIABLE = "null";

	// 下一节点节点所有值
	protected static final String TEXTFIELD_NEXTNODEALLVALUE = "textfield_nextnodevalue";

	// 节点id
	protected static final String NODEID = "nodeId";

	// 发起人
	protected static final String BIZ_STARTER = "bizStarter";
	protected static final String BIZ_STARTER_NAME = "bizStarterName";
	public static final String ENTITYNUMBER = "entitynumber";

	// 单据formkey
	protected static final String FORMKEY = "formkey";

	// 单据名
	protected static final String ENTITYNAME = "entityname";

	// 发起人名称
	protected static final String STARTNAME = "startName";

	// 单据标题
	protected static final String SUBJECT = "subject";

	// 发起人
	protected static final String STARTERID = "starterid";

	// 节点代号
	protected static final String TASKDEFINITIONKEY = "taskdefinitionkey";

	// 流程种类
	protected static final String CATEGORY = "category";

	// 流程定义主键
	protected static final String PROCESSDEFINITIONID = "processDefinitionId";

	// 是否来自历史
	protected static final String FROMHISTORY = "fromHistory";

	// 任务主键
	protected static final String TASKID = "taskid";

	// 实例id
	protected static final String PROCESSINSTANCEID = "processInstanceId";

	// 业务单据id
	protected static final String BUSINESSKEY = "businesskey";

	// 移动表单
	protected static final String MOBILEFORMKEY = "mobileformkey";

	// 父任务id
	protected static final String PARENTTASKID = "parenttaskid";

	// 是否是云之家任务
	protected static final String ISYUNZHIJIATASK = "isYunzhijiaTask";

	// 是否是背靠背任务
	protected static final String ISBACKTOBACKVOTE = "isBackToBackVote";

	// 是否显示撤回
	protected static final String ISSHOWRECALL = "isShowRecall";

	// 单据页面id
	public static final String BILLPAGEID = "billPageId";

	protected static final String REALFORMKEY = "realFormKey";

	// 单据参数的场景id
	protected static final String BILLPARAMABOUTSCENE = "SCENE";

	// 单据参数来源
	public static final String BILLPARAMABOUTSOURCE = "SOURCE";

	// 单据参数节点
	protected static final String BILLPARAMABOUTCURNODE = "CURNODE";

	// 业务标识
	protected static final String BIZIDENTIFYKEY = "bizIdentifyKey";

	// 协办发起人
	protected static final String TASKCOORDINATEOWNERNAME = "taskCoordinateOwnerName";

	// 移动端主题参数
	protected static final String SUBJECTFORMOB = "subjectformob";

	// 移动流程图所在节点
	protected static final String CURRENTTASKDEFINITIONKEY = "currenttaskdefinitionkey";
	protected static final String ENTRYENTITY_AUDITPOINT = "entryentity_auditpoint";
	protected static final String AUDITPOINTS_INSID = "auditpointinsid";
	protected static final String AUDITPOINTS_TYPE = "auditpoint_type";
	protected static final String AUDITPOINTS_DISPLAYNAME = "displayname";
	protected static final String AUDITPOINTS_ISPASS = "combo_ispass";
	protected static final String AUDITPOINTS_ISNEEDREASON = "isneedreason";
	protected static final String AUDITPOINTS_FAILEDREASON = "failedreason";
	protected static final String AUDITPOINTS_ISNEEDMARK = "isneedmark";

	// 审批决策一些常量信息
	protected static final String DECISIONSINFOMAP = "decisionsInfoMap";

	// 是否使用审批决策多语言标签
	protected static final String DECISIONISMORE = "decisionIsMore";

	// 审批相关多语言编码的审批
	protected static final String DECISIONAPPROVALMORE = "decisionApprovalMore";

	// 审批相关多语言编码的不审批
	protected static final String DECISIONNOTAPPROVALMORE = "decisionNotApprovalMore";

	// 审批决策弹窗或者下拉决策的值的list
	protected static final String DECISIONLIST = "decisionList";

	protected static final String EXECUTIONID = "executionid";

	// 样式调整，有无tab签
	protected static final String CURRENTPAGETAB = "hasCurrentPageTab";

	// 审批记录存储的意见
	protected static final String ORIGINALMAP = "originalMap";

	// 审批记录原始数据
	protected static final String ORIGINALDATAS = "originalDatas";

	// 审批记录的选择的单据主键
	protected static final String APPROVALRECORDITEMS = "approvalRecordItems";

	protected static final String APPROVALRECORDITEMSFORREVIEW = "approvalRecordOpenIdsForReview";

	// 参数中的tasktype
	protected static final String TASKTYPE = "tasktype";

	// 任务提交的操作入参
	protected static final String TASKSUBMITOPERATION = "validateOperation";

	// 是否允许转办
	protected static final String ISALLOWTRANSFER = "isAllowTransfer";

	// 是否是委托任务
	public static final String ISDELEGATETASK = "isDelegateTask";
	public static final String SPLITCHAR = "_and_";
	// 通过用户ID获取相应的名称和账号
	protected static final String USERNAMEBYUSERID = "username";
	protected static final String USEROPENIDBYUSERID = "openid";

	// 撤回
	protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";

	// 审核界面数据是否包含撤回协办数据
	protected static final String CALLBACK_ISCONTAINUNDOCOORDINATE = "callBack_isContainUndoCoordinate";

	// 返回数据标志 - 用户ID
	protected static final String RETURN_DATA_USERID = "returnDataUserId";

	// 返回数据标志 - 用户OpenId
	protected static final String RETURN_DATA_OPENID = "returnDataOpenId";

	// 返回数据标志 - 用户名称
	protected static final String RETURN_DATA_USERNAME = "returnDataUserName";

	// 返回数据标志 - 标识
	protected static final String BOS_USER = "bos_user";

	// 记录转办的操作
	protected static final String AUDITTYPE_TRANSFER = "auditType_transfer";

	// 传阅操作
	protected static final String AUDITTYPE_CIRCULATION = "audittype_circulation";

	// 记录催办的操作
	protected static final String AUDITTYPE_REMINDER = "audittype_reminder";

	// 记录协办的操作
	protected static final String AUDITTYPE_COORDINATE = "audittype_coordinate";

	// 记录协办回复的操作
	protected static final String AUDITTYPE_COORDINATERP = "audittype_coordinaterp";

	// 单据是否存在
	protected static final String ISBILLEXIST = "isBillExist";

	// 移动端模式
	protected static final String MOBMODE = "mobMode";

	// PC端模式
	public static final String PCMODE = "pcMode";

	// 点击“办理”按钮后，是否展示当前页签的标识
	protected static final String SHOWTASKDEALPANEL = "showTaskDealPanel";

	// 当前页签
	protected static final String TASKDEALPANEL = "flexpanelap3";

	// 用于过滤已填写人员的用户id
	protected static final String USER_IDS = "user_ids";

	// 设置新版本风格单据的分录主键
	public static final String NEWMBILLSUMMARYKEY = "$";

	// 是否显示必填人员
	protected static final String ISSHOWREQUIREDPERSON = "isShowRequiredPerson";

	// 是否是加签的节点
	protected static final String ISJOINNODE = "isJoinNode";

	// 是否通过url显示
	protected static final String ISSHOWBYURL = "isShowByURL";

	protected static final String ISTASKEXIST = "isTaskExist";

	// 挂起状态
	protected static final String SUSPENSIONSTATE = "SUSPENSIONSTATE";

	// 激活状态
	protected static final String ACTIVESTATE = "ACTIVESTATE";

	// 单据编号
	protected static final String BILLNO = "BILLNO";

	// 下一级参与人员为空的时候，是否可以提交
	protected static final String ISSUBMITWHENNONEXTNODE = "isSubmitWhenNoNextPerson";

	// 是否处理移动端页面
	protected static final String PROCESSINGMOBILEPAGE = "processingMobilePage";

	// 下一级参与人员的变量
	protected static final String PARTICIPANTVARIABLE = "participantvariable";

	protected static final String ISTASKCOORDINATE = "is_taskcoordinate";

	// 查看流程图
	protected static final String BTNVIEWFLOWCHART = "btnviewflowchart";

	// 流程预测
	protected static final String BTNPRECOMPUTATOR = "btnprecomputator";

	// 下一节点操作人
	protected static final String NEXTDEALPERSONVALUESB = "nextDealPersonValueSb";

	// 处理人
	protected static final String ASSIGNEE = "assigneeid";

	// 方案编号
	protected static final String SCHEMENUMBER = "schemeNumber";

	// 流程附件
	protected static final String FLEXPANEL_PROCATTACH = "flexpanel_procattach";

	// 流程附件
	protected static final String PROCESS_ATTACHMENT = "process_attachment";

	// 驳回到节点
	protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";

	protected static final String REJECTBACKTONODE = "rejectbacktonode";

	// 是否手动挂起任务
	protected static final String MANUALSUSPEND = "manualSuspend";

	// 组件自定义对象的参数
	public static final String DYNAMICOBJECTINFO ="dynamicObjectInfo";

	// 直接从缓存中获取人员范围
	protected static final String LOADPAGECACHEFORPERSONRANGE ="loadPageCacheForPersonRange";

	// 中止流程原因
	protected static final String TERMINATEMSG = "terminatemsg";

	//审批的类型和提交时的临时缓存唯一编号
	protected static final String AUDITTYPE ="auditType";

	protected static final String AUDITNUMBER ="auditNumber";

	protected static final String TERMINAL_VARIABLES ="terminalVariables";

	protected static final String AUDITCACHEUNUSABLE ="auditCacheUnUsable";

	public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

	public static final String BOS_WF_ENGINE ="bos-wf-engine";

	public static final String WFSENSITIVECALLBACKFLAG ="WfSensitiveCallBackFlag";

	// 审批决策，决策卡片的点击事件
	protected static final String PAGECACHEFORCARDENTRYCLICK ="cardEntryClick";

	/**
	 * This field is overwritten each time setDecisionOptionIntoPageCache runs, so it holds the
	 * options of the last element read.
	 */
	protected List<DecisionOption> decisionOptionList = null;

	// 审批决策选项
	protected static final String DECISIONOPTIONS = "decisionOptionList";

	protected static final String AUDITMESSAGE = "auditMessage";

	// 当前节点
	FlowElement elements = null;

	/**
	 * This field is read by trigAfterCreatNewDataForApprovalCustomEvent. getTaskInfo and
	 * getTaskInfoByParams declare their own local context and leave this field as it is.
	 */
	TaskHandleContext context = null;

	// 当前页面客户端消息的挂载，但是使用customEvent进行挂载
	@Override
	public void customEvent(CustomEventArgs e) {
		// A null event is ignored, and only the "InCurrentForm" key is handled. Every other key
		// falls through with no effect.
		if (null != e) {
			String customEventKey = e.getKey();
			// 如果是在当前页面打开单据，则将新的单据页面id放到缓存中
			if (WfUtils.isNotEmpty(customEventKey) && "InCurrentForm".equals(customEventKey)) {
				String eventArgs = e.getEventArgs();
				try {
					if (WfUtils.isNotEmpty(eventArgs)) {
						// The event args must be a JSON object with a non-empty newPageId.
						// Otherwise the cached bill page id keeps its previous value.
						JSONObject eventArgsForJson = SerializationUtils.fromJsonString(eventArgs, JSONObject.class);
						if (null != eventArgsForJson) {
							String newPageId = eventArgsForJson.getString("newPageId");
							if (WfUtils.isNotEmpty(newPageId)) {
								getPageCache().put(BILLPAGEID, newPageId);
							}
						}
					}
				} catch (Exception exception) {
					// A parse failure shows the full stack trace to the user under a generic
					// system error title. It logs only the message and leaves the cache unchanged.
					getView().showErrMessage(WfUtils.getExceptionStacktrace(exception),
							ResManager.loadKDString("系统异常。", APPROVAL_PLUGIN_NEW_25, BOS_WF_FORMPLUGIN));
					logger.info(exception.getMessage());
				}
			}
		}
	}

	protected void loadBillPage(TaskHandleContext context) {
		showBillPage(context);
	}


	protected void setDecisionOptionIntoPageCache() {
		Map<String, String> pageCacheMap = new HashMap<>();
		// 放入审批决策，在新表单创建的之后
		decisionOptionList = getDecisionOptions(getAuditTaskElements());
		// A missing or empty option list is treated as an error instead of caching an empty list.
		if (Objects.isNull(decisionOptionList) || decisionOptionList.isEmpty()) {
			throw new WFTaskException(WFErrorCode.decisionOptionsNotExist());
		}
		// The options are stored as one JSON string under DECISIONOPTIONS.
		pageCacheMap.put(DECISIONOPTIONS, SerializationUtils.toJsonString(decisionOptionList));
		getPageCache().put(pageCacheMap);
	}

	protected List<DecisionOption> getDecisionOptions(FlowElement element) {
		return element instanceof UserTask ? ((UserTask)element).getDecisionOptions() : null;
	}


	protected void trigAfterCreatNewDataForApprovalCustomEvent() {
		// Listeners receive the view, the context field and the current audit element. The other
		// event arguments are null.
		AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(getView(), "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null, context, null, getAuditTaskElements());
		FormViewPluginProxy proxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);

		// 放入审批决策，在新表单创建的之后
		setDecisionOptionIntoPageCache();
	}


	// 设置审批节点的页面缓存
	protected void setPageCacheForAudit(TaskHandleContext context) {
		UserTask element = context.getFlowElement();
		Map<String, String> cacheMap = new HashMap<>();
		// 保存悦知节点类型标识
		setPageCacheForYzj(element, cacheMap);
		// Decisions are cached only for operable AuditTask or BillTask nodes. View-only tasks and
		// other node types get only the Yzj entries.
		if (!context.getOnlyView() && (AuditTask.class.isInstance(element) || BillTask.class.isInstance(element))) {
			// 往缓存放入审批决策
			setApprovalDecisionsByInit(element, cacheMap);
		}
		// The page cache is not written when nothing was collected.
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
	}



	protected TaskHandleContext getTaskInfoByParams(Map<String, Object> customParams) {
		// This must run first, because every step below reads the context it returns.
		TaskHandleContext context = getTaskInfo(customParams);
		// 设置一些页面参数
		setPageCacheForTaskInfo(context, customParams);
		UserTask element = context.getFlowElement();
		Map<String, String> cacheMap = new HashMap<>();
		// 节点信息
		setPageCacheInfoFlowElement(element, cacheMap);
		// Button visibility is set only for AuditTask nodes.
		if (element instanceof AuditTask) {
			setPageCacheForElementButtonVisible((AuditTask) element, cacheMap, context);
		}
		Map<String, Object> varaibles = context.getVaraibles();
		// Process variables are cached as one JSON string under "procVariableValues". A null or
		// empty map leaves no entry.
		if (null != varaibles && !varaibles.isEmpty()) {
			cacheMap.put("procVariableValues", SerializationUtils.toJsonString(varaibles));
		}
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
		return context;
	}

	/*
	 * 通过调用接口获取任务信息，传入相关参数，获取 taskHandleContext
	 *
	 * @param customParams 页面参数
	 */
	private TaskHandleContext getTaskInfo(Map<String, Object> customParams) {
		TaskHandleContext context = new TaskHandleContext();
		// 检查当前用户状态
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		// A disabled account returns early with taskExist false and a reason key, so the task
		// service is never called.
		if (!userEnable) {
			context.setTaskExist(Boolean.FALSE);
			context.setTaskNotExistReason("taskNotExistReason_userAccount");
			return context;
		}

		TashHandleParam param = new TashHandleParam();
		param.setActivityId(WfUtils.normalizeId(getValueFromMap(customParams, "activityId")));
		// 是否不可操作
		String obj = getValueFromMap(customParams, ONLYVIEW);
		// A missing value means false. Any text other than "true" (case ignored) also gives false.
		param.setOnlyView(obj == null ? Boolean.FALSE : Boolean.valueOf(obj));
		Object taskId = getValueFromMap(customParams, "taskId");
		// "taskId" takes precedence, and "tId" is read only when it is empty.
		if (WfUtils.isEmptyString(taskId)) {
			taskId = customParams.get("tId");
		}
		String type = getValueFromMap(customParams, "type");

		Object processInstanceId = customParams.get(PROCESSINSTANCEID);
		// When no task id is given, the process instance id is passed as the task id. For example,
		// with only processInstanceId=1001 present, the task id becomes 1001.
		if (WfUtils.isEmptyString(taskId) && WfUtils.isNotEmptyString(processInstanceId)) {
			taskId = processInstanceId;
			// 若为钉钉发起的流程，需要获取type
			if (isFromDingDing(customParams)) {
				type = "dynApply";
			}
		}

		param.setTaskId(WfUtils.getLongValueFromObj(taskId));
		param.setType(type);

		obj = getValueFromMap(customParams, "billExist");
		// Only a true value is passed on. "false" or a missing value leaves the param's own
		// default.
		if (obj != null && Boolean.parseBoolean(obj)) {
			param.setBillExist(Boolean.parseBoolean(obj));
		}

		// PC display is the default. A value that is present but not "true" turns it off.
		Boolean isPCShow = Boolean.TRUE;
		// 是否PC端展示
		Object isPCShowFromCustom = customParams.get(ISPCSHOW);
		if (null != isPCShowFromCustom) {
			isPCShow = Boolean.parseBoolean(isPCShowFromCustom.toString());
		}
		param.setPCShow(isPCShow);

		// 查询场景
		String queryScene = getValueFromMap(customParams, QUERY_SCENE);
		// queryScene and checkRight are forwarded only when they are non-empty.
		if (WfUtils.isNotEmpty(queryScene)) {
			param.setCustomParams(QUERY_SCENE, queryScene);
		}
		// 查看权限
		String checkRight = getValueFromMap(customParams, "checkRight");
		if (WfUtils.isNotEmpty(checkRight)) {
			param.setCustomParams("checkRight", checkRight);
		}

		// 传入变量名称
		if (null != getPageCache()) {
			// procVariableNames come from the page cache, not from customParams, so they are only
			// sent if something cached them earlier.
			String procVariableNames = getPageCache().get("procVariableNames");
			if (WfUtils.isNotEmpty(procVariableNames)) {
				param.setCustomParams("procVariableNames", procVariableNames);
			}
		}

		// 单据主键
		Object businessKeyObj = customParams.get("pkId");
		// pkId becomes the business key as its toString, whatever type was passed.
		if (WfUtils.isNotEmptyString(businessKeyObj)) {
			param.setBusinessKey(businessKeyObj.toString());
			// 云之家通过url查看，进行标识设置
			if (YunzhijiaCommonUtil.encode("wf").equals(customParams.get("src"))
					&& WfUtils.isNotEmptyString(customParams.get("accountId"))) {
				param.setCustomParams("showByURL", true);

			}
		}

		TaskService taskService = super.getTaskService();
		// The task service builds the returned context, replacing the empty one created at the
		// top.
		context = taskService.setUpTaskHandleContext(param);

		return context;
	}
}
