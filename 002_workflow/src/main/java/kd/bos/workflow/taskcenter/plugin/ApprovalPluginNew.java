package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ClientCallback;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mservice.form.FormService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.constants.StencilConstants;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;
import kd.bos.workflow.taskcenter.plugin.util.ShowForm;
import kd.bos.workflow.taskcenter.plugin.util.ShowFormResult;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.NextUserTaskNode;

// 审批面板新表单
/**
 * @描述： 自定义工作流审核界面插件
 */
/**
 * 审批任务表单插件
 */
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
	/**
	 * Names the page cache key holding the row index of the next-node grid whose people are being
	 * changed; setCloseModifyPageDataItems reads that index once and removes the key, falling back
	 * to the grid's focused row when it is absent.
	 */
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
	/**
	 * Keys of the audit point entry and its columns (instance id, type, display name, pass flag,
	 * reason and mark flags) that subclass pages use to build and read the audit point grid.
	 */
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

	/**
	 * Cache key under which showReviewDiscussFunc keeps the open ids of review participants, so a
	 * second discussion request reuses them instead of asking the task service again.
	 */
	protected static final String APPROVALRECORDITEMSFORREVIEW = "approvalRecordOpenIdsForReview";

	// 参数中的tasktype
	protected static final String TASKTYPE = "tasktype";

	// 任务提交的操作入参
	protected static final String TASKSUBMITOPERATION = "validateOperation";

	// 是否允许转办
	protected static final String ISALLOWTRANSFER = "isAllowTransfer";

	// 是否是委托任务
	public static final String ISDELEGATETASK = "isDelegateTask";
	/**
	 * Separator inside composite strings: decision values are text_and_number_and_auditType, and
	 * next-person values are ids_and_nodeId_and_flag; the parsing code below splits on the same
	 * literal.
	 */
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

	/**
	 * Cache key for whether the task exists; showApprovalRecord returns at once when it is not
	 * "true", and setPageCacheForTaskInfo writes it on every call.
	 */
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

	/**
	 * Cache key flag for coordination tasks; the bill summary path decides edit or view partly
	 * from the context's coordinate flag.
	 */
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

	/**
	 * Together with AUDITTYPE, this names the decision number that setPageCacheData copies from
	 * the incoming parameters into the cache before a submit.
	 */
	protected static final String AUDITNUMBER ="auditNumber";

	/**
	 * Key of the variables map returned to the parent form by
	 * trigTerminalBeforeSubmitCustomEventOrClose, next to the termination message.
	 */
	protected static final String TERMINAL_VARIABLES ="terminalVariables";

	/**
	 * Page cache flag set to "true" when the cached next-node data is stale, for example by
	 * showAddSignPageMobile; getNextNodeData recomputes once and removes it.
	 */
	protected static final String AUDITCACHEUNUSABLE ="auditCacheUnUsable";

	public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";

	public static final String BOS_WF_ENGINE ="bos-wf-engine";

	public static final String WFSENSITIVECALLBACKFLAG ="WfSensitiveCallBackFlag";

	// 审批决策，决策卡片的点击事件
	protected static final String PAGECACHEFORCARDENTRYCLICK ="cardEntryClick";

	/**
	 * Decision options of the current node; setDecisionOptionIntoPageCache fills it and
	 * getDecisionOptionList refills it from the decisionOptionList cache entry whenever it is null
	 * or empty.
	 */
	protected List<DecisionOption> decisionOptionList = null;

	// 审批决策选项
	protected static final String DECISIONOPTIONS = "decisionOptionList";

	protected static final String AUDITMESSAGE = "auditMessage";

	// 当前节点
	FlowElement elements = null;

	/**
	 * Memoised task handling context; getTaskHandleContext builds it once from the form's custom
	 * parameters and returns the same instance on later calls.
	 */
	TaskHandleContext context = null;

	// 当前页面客户端消息的挂载，但是使用customEvent进行挂载
	@Override
	public void customEvent(CustomEventArgs e) {
		// Only the InCurrentForm custom event is handled: its JSON arguments may carry newPageId,
		// which replaces billPageId in the page cache so later bill operations and the approval
		// record address the bill page that was opened inside this form. Null events and other
		// keys are ignored.
		if (null != e) {
			String customEventKey = e.getKey();
			// 如果是在当前页面打开单据，则将新的单据页面id放到缓存中
			if (WfUtils.isNotEmpty(customEventKey) && "InCurrentForm".equals(customEventKey)) {
				String eventArgs = e.getEventArgs();
				try {
					if (WfUtils.isNotEmpty(eventArgs)) {
						// Malformed JSON throws here and lands in the catch below, which shows the
						// stack trace and leaves the previously cached billPageId unchanged.
						JSONObject eventArgsForJson = SerializationUtils.fromJsonString(eventArgs, JSONObject.class);
						if (null != eventArgsForJson) {
							String newPageId = eventArgsForJson.getString("newPageId");
							if (WfUtils.isNotEmpty(newPageId)) {
								getPageCache().put(BILLPAGEID, newPageId);
							}
						}
					}
				} catch (Exception exception) {
					getView().showErrMessage(WfUtils.getExceptionStacktrace(exception),
							ResManager.loadKDString("系统异常。", APPROVAL_PLUGIN_NEW_25, BOS_WF_FORMPLUGIN));
					logger.info(exception.getMessage());
				}
			}
		}
	}

	/**
	 * Extension point for subclasses; the base version delegates to showBillPage, which reads
	 * realFormKey from the page cache, so setPageCacheForTaskInfo must have run before it.
	 */
	protected void loadBillPage(TaskHandleContext context) {
		showBillPage(context);
	}


	/**
	 * Reads the decision options of the node returned by getAuditTaskElements and fails with
	 * WFTaskException when the node is not a UserTask or has no options, because the submit path
	 * later looks up the clicked decision from this cache entry.
	 */
	protected void setDecisionOptionIntoPageCache() {
		Map<String, String> pageCacheMap = new HashMap<>();
		// 放入审批决策，在新表单创建的之后
		decisionOptionList = getDecisionOptions(getAuditTaskElements());
		if (Objects.isNull(decisionOptionList) || decisionOptionList.isEmpty()) {
			throw new WFTaskException(WFErrorCode.decisionOptionsNotExist());
		}
		// Stored as JSON under decisionOptionList, the key getDecisionOptionList deserialises when
		// the field is empty.
		pageCacheMap.put(DECISIONOPTIONS, SerializationUtils.toJsonString(decisionOptionList));
		getPageCache().put(pageCacheMap);
	}

	/**
	 * Any element that is not a UserTask, including null, yields null, which
	 * setDecisionOptionIntoPageCache treats as having no options.
	 */
	protected List<DecisionOption> getDecisionOptions(FlowElement element) {
		return element instanceof UserTask ? ((UserTask)element).getDecisionOptions() : null;
	}


	/**
	 * Lets the other plugins of the view react once new data is created, passing the task context
	 * field and the current node; the decision options are cached only after the listeners have
	 * run, so a listener cannot read them from the cache yet.
	 */
	protected void trigAfterCreatNewDataForApprovalCustomEvent() {
		AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(getView(), "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null, context, null, getAuditTaskElements());
		FormViewPluginProxy proxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);

		// 放入审批决策，在新表单创建的之后
		setDecisionOptionIntoPageCache();
	}


	// 设置审批节点的页面缓存
	protected void setPageCacheForAudit(TaskHandleContext context) {
		// Caches the node-type flags for every user task, and builds the decision list only when
		// the page is editable and the node is an AuditTask or BillTask; a view-only page gets no
		// decisionsInfoMap entry from this call.
		UserTask element = context.getFlowElement();
		Map<String, String> cacheMap = new HashMap<>();
		// 保存悦知节点类型标识
		setPageCacheForYzj(element, cacheMap);
		if (!context.getOnlyView() && (AuditTask.class.isInstance(element) || BillTask.class.isInstance(element))) {
			// 往缓存放入审批决策
			setApprovalDecisionsByInit(element, cacheMap);
		}
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
	}



	/**
	 * Builds the context through getTaskInfo, caches the task fields with setPageCacheForTaskInfo,
	 * then caches node data such as bizIdentifyKey, scheme numbers and button flags; the
	 * node-specific part works on the context's flow element, which may be null when no task was
	 * found.
	 */
	protected TaskHandleContext getTaskInfoByParams(Map<String, Object> customParams) {
		TaskHandleContext context = getTaskInfo(customParams);
		// 设置一些页面参数
		setPageCacheForTaskInfo(context, customParams);
		UserTask element = context.getFlowElement();
		Map<String, String> cacheMap = new HashMap<>();
		// 节点信息
		setPageCacheInfoFlowElement(element, cacheMap);
		// Button visibility is only computed for AuditTask nodes; on other node types the
		// btntransfer, btncoordinate, showTaskDealPanel, btncirculation and manualSuspend keys
		// stay unset, so readers see null and Boolean.parseBoolean gives false.
		if (element instanceof AuditTask) {
			setPageCacheForElementButtonVisible((AuditTask) element, cacheMap, context);
		}
		// Process variable values that the engine returned because procVariableNames was requested
		// are kept as JSON under procVariableValues for the rest of the page.
		Map<String, Object> varaibles = context.getVaraibles();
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
		// Collects the request parameters into a TashHandleParam and asks TaskService to build the
		// context. When the current user account is disabled it returns early with a context
		// marked as not existing and the reason key taskNotExistReason_userAccount, without
		// calling the task service.
		TaskHandleContext context = new TaskHandleContext();
		// 检查当前用户状态
		boolean userEnable = UserServiceHelper.isUserEnable(Long.parseLong(RequestContext.get().getUserId()));
		if (!userEnable) {
			context.setTaskExist(Boolean.FALSE);
			context.setTaskNotExistReason("taskNotExistReason_userAccount");
			return context;
		}

		TashHandleParam param = new TashHandleParam();
		param.setActivityId(WfUtils.normalizeId(getValueFromMap(customParams, "activityId")));
		// 是否不可操作
		String obj = getValueFromMap(customParams, ONLYVIEW);
		// A missing onlyView means editable; any value other than "true", ignoring case, also
		// means editable, because Boolean.valueOf returns false for it.
		param.setOnlyView(obj == null ? Boolean.FALSE : Boolean.valueOf(obj));
		Object taskId = getValueFromMap(customParams, "taskId");
		// Task id lookup order is taskId, then tId, then processInstanceId when both are empty.
		if (WfUtils.isEmptyString(taskId)) {
			taskId = customParams.get("tId");
		}
		String type = getValueFromMap(customParams, "type");

		Object processInstanceId = customParams.get(PROCESSINSTANCEID);
		// In the fallback the id passed to the engine as task id is a process instance id; apptype
		// dd additionally switches the type to dynApply.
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
		// billExist is only forwarded when it parses as true; false or a missing value leaves the
		// parameter's own default in place.
		if (obj != null && Boolean.parseBoolean(obj)) {
			param.setBillExist(Boolean.parseBoolean(obj));
		}

		// PC display is the default; only an explicit value that is not "true", such as "false",
		// selects the mobile path.
		Boolean isPCShow = Boolean.TRUE;
		// 是否PC端展示
		Object isPCShowFromCustom = customParams.get(ISPCSHOW);
		if (null != isPCShowFromCustom) {
			isPCShow = Boolean.parseBoolean(isPCShowFromCustom.toString());
		}
		param.setPCShow(isPCShow);

		// 查询场景
		String queryScene = getValueFromMap(customParams, QUERY_SCENE);
		// queryScene and checkRight are forwarded as custom parameters only when present;
		// setPreOpenForm uses queryScene getCaptain for its caption lookup.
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
			// A procVariableNames entry cached earlier asks the engine to return those process
			// variables, which getTaskInfoByParams later stores as procVariableValues.
			String procVariableNames = getPageCache().get("procVariableNames");
			if (WfUtils.isNotEmpty(procVariableNames)) {
				param.setCustomParams("procVariableNames", procVariableNames);
			}
		}

		// 单据主键
		Object businessKeyObj = customParams.get("pkId");
		// pkId is the bill primary key; the showByURL flag is set only when src equals the encoded
		// "wf" value and an accountId is present, and setPageCacheForTaskInfo later caches it as
		// isShowByURL.
		if (WfUtils.isNotEmptyString(businessKeyObj)) {
			param.setBusinessKey(businessKeyObj.toString());
			// 云之家通过url查看，进行标识设置
			if (YunzhijiaCommonUtil.encode("wf").equals(customParams.get("src"))
					&& WfUtils.isNotEmptyString(customParams.get("accountId"))) {
				param.setCustomParams("showByURL", true);

			}
		}

		TaskService taskService = super.getTaskService();
		// The engine fills task, node, bill existence and related data; its result replaces the
		// placeholder context created at the top of the method.
		context = taskService.setUpTaskHandleContext(param);

		return context;
	}

	/**
	 * Flattens the task and its context into string page cache entries that the rest of the class
	 * reads. With a task it caches ids, names, states, form keys and permission flags; with only a
	 * context it keeps the requested taskId or tId and processInstanceId so pages for deleted or
	 * missing tasks can still refer to them. isShowByURL and isTaskExist are written after either
	 * branch.
	 */
	private void setPageCacheForTaskInfo(TaskHandleContext taskInfos, Map<String, Object> customParams) {
		TaskInfo entity = taskInfos.getTask();

		// Every value put here is a String, so numeric ids are stored with String.valueOf and
		// later parsed back with Long.parseLong or WfUtils.normalizeId.
		Map<String, String> cacheMap = new HashMap<>(33);
		if (null != entity) {
			String entitynumber = entity.getEntityNumber();// 单据标识
			String businesskey = entity.getBusinessKey();// 单据Id
			Boolean isBillExist = taskInfos.getBillExist();// 单据是否存在
			Object onlyView = taskInfos.getOnlyView();
			String type = taskInfos.getType();
			Long taskid = taskInfos.getTaskId();
			Long processInstanceId = entity.getProcessInstanceId();
			Long executionid = entity.getExecutionId();
			Long processDefinitionId = entity.getProcessDefinitionId();
			// A missing task definition key is stored as an empty string, which
			// getAuditTaskElements and getSubmitData then pass on as the node key.
			String taskdefinitionkey = null == entity.getTaskDefinitionKey() ? "" : entity.getTaskDefinitionKey();
			Long parenttaskid = entity.getParentTaskId();
			String entityname = entity.getEntityName().getLocaleValue();
			String subject = entity.getSubject().getLocaleValue();
			String startName = null;
			ILocaleString startNameLoc = entity.getStartName();
			if (null != startNameLoc) {
				startName = startNameLoc.getLocaleValue();
				// A localized start name whose current-locale text is the literal "null" falls
				// back to the zh_CN value.
				if ("null".equals(startName)) {
					startName = startNameLoc.getLocaleValue_zh_CN();
				}
			}
			UserTask flowElement = taskInfos.getFlowElement();
			Long starterid = entity.getStarterId();
			// Transfer permission depends on both the node and the task; add-sign is possible only
			// on AuditTask nodes with countersigning enabled, and curNode is the node number used
			// later as the CURNODE bill parameter.
			Boolean isAllowTransfer = ApprovalPluginUtil.isAllowTransfer(flowElement, taskInfos.getTask());// 是否允许转审
			Boolean isAllowAddSign = Boolean.FALSE;// 是否允许加签
			String curNode = "";
			if (null != flowElement) {
				if (AuditTask.class.isInstance(flowElement)) {
					AuditTask auditElement = (AuditTask) taskInfos.getFlowElement();
					isAllowAddSign = auditElement.isCountersigned();
				}
				curNode = flowElement.getNumber();
			}
			// 加签 代办人不展示加签按钮
			Boolean isDelegateTask = taskInfos.getDelegate();
			cacheMap.put("isDelegateTask", null == isDelegateTask ? "false" : isDelegateTask.toString());
			// Delegated tasks never get add-sign, whatever the node allows; isDelegateTask is
			// cached as "false" when the context has no flag.
			if (isDelegateTask != null && isDelegateTask) {
				isAllowAddSign = Boolean.FALSE;
			}
			cacheMap.put("allowaddsign", String.valueOf(isAllowAddSign));
			cacheMap.put("isAllowTransfer", String.valueOf(isAllowTransfer));
			cacheMap.put("taskid", String.valueOf(taskid));
			cacheMap.put("businesskey", businesskey);
			cacheMap.put("executionid", String.valueOf(executionid));
			cacheMap.put("processInstanceId", String.valueOf(processInstanceId));
			cacheMap.put("processDefinitionId", String.valueOf(processDefinitionId));
			cacheMap.put("taskdefinitionkey", taskdefinitionkey);
			cacheMap.put("category", Optional.ofNullable(entity.getCategory()).orElse(""));
			cacheMap.put("fromHistory", String.valueOf(taskInfos.isFromHistory()));

			cacheMap.put("entitynumber", entitynumber);
			cacheMap.put("entityname", WfUtils.isNotEmptyString(entityname) ? entityname : "");
			cacheMap.put("startName", WfUtils.isNotEmpty(startName) ? startName : "");
			cacheMap.put("subject", WfUtils.isNotEmpty(subject) ? subject : "");
			cacheMap.put("starterid", WfUtils.isNotEmpty(starterid) ? starterid.toString() : "");
			// An empty parent task id is stored as "0", so later Long parsing of parenttaskid sees
			// a number.
			cacheMap.put("parenttaskid", WfUtils.isEmpty(parenttaskid) ? "0" : String.valueOf(parenttaskid));
			if (null != onlyView) {
				cacheMap.put("onlyView", onlyView.toString());
			}
			// tasktype is the context's type, which getTaskInfo took from the request or set to
			// dynApply.
			cacheMap.put("tasktype", type);

			// bizStarterName prefers the formatted start name that historic and runtime task
			// entities carry, then the plain start name, then an empty string.
			ILocaleString startNameFormat = null;
			if (entity instanceof HistoricTaskInstanceEntity) {

				startNameFormat = ((HistoricTaskInstanceEntity) entity).getStartNameFormat();

			} else if (entity instanceof TaskEntity) {
				startNameFormat = ((TaskEntity) entity).getStartNameFormat();
			}

			if (null == startNameFormat) {
				startNameFormat = entity.getStartName();
			}
			cacheMap.put("bizStarterName", null == startNameFormat ? "" : startNameFormat.getLocaleValue());
			// 发起人id
			cacheMap.put("bizStarter", String.valueOf(entity.getStarterId()));
			if (WfUtils.isNotEmpty(entity.getValidateOperation())) {
				cacheMap.put("validateOperation", entity.getValidateOperation());
			}
			// isBillExist and isPCShow are written as "true" or "false" from the context's Boolean
			// flags.
			cacheMap.put("isBillExist", isBillExist.toString());

			// 移动端标识
			Boolean isPCShow = taskInfos.getPcShow();
			cacheMap.put("isPCShow", isPCShow.toString());

			// Only mobile views of existing bills fetch a mobile subject; subjectformob later
			// becomes the chat content in getParameterForYzjChat.
			if (!isPCShow && null != isBillExist && isBillExist) {
				// 获取移动端单据标题
				String subjectformob = null;

				ILocaleString mobSubject = getTaskService().getSubjectValue(businesskey, entitynumber, Boolean.FALSE);
				if (mobSubject != null) {
					subjectformob = mobSubject.getLocaleValue();
				}
				cacheMap.put("subjectformob", subjectformob);
			}
			// 获取表单标识
			String formKey = taskInfos.getFormKey();
			if (WfUtils.isNotEmpty(formKey)) {
				cacheMap.put("formkey", formKey);
			}
			// 获取移动端表单标识
			String mobileFormKey = taskInfos.getMobileFormKey();
			if (WfUtils.isNotEmpty(mobileFormKey)) {
				cacheMap.put("mobileformkey", mobileFormKey);
			}
			// 根据显示端选择实际使用的表单标识
			String realFormKey = null;
			// realFormKey is the key every later show, validate and save path reads: the PC form
			// key on PC, otherwise the mobile form key, where a key ending in &mfm also records
			// modelType and makes isMobileFormModel true.
			if (isPCShow) {
				realFormKey = formKey;
			} else {
				realFormKey = mobileFormKey;
				// 检查是否以&mfm结尾
				if (mobileFormKey != null && mobileFormKey.endsWith("&mfm")) {
					cacheMap.put("modelType", "&mfm");
				}
			}
			cacheMap.put("realFormKey", realFormKey);
			// 是否挂起
			cacheMap.put("SUSPENSIONSTATE", entity.getSuspensionState());
			// SUSPENSIONSTATE, ACTIVESTATE and BILLNO are later handed to
			// TaskHelper.validateTaskStatus in validateBillInfo before any bill validation runs;
			// taskcontrol, written below, is tested for dataSignedAdd in doSubmitData.
			cacheMap.put("ACTIVESTATE", String.valueOf(entity.isActive()));
			cacheMap.put("BILLNO", entity.getBillNo());
			cacheMap.put("CURNODE", curNode);
			// 任务独立配置的办理页面
			cacheMap.put("processingMobilePage", entity.getProcessingMobilePage());
			// Only historic task entities expose an assignee here, so runtime tasks leave
			// assigneeid unset.
			if (entity instanceof HistoricTaskInstanceEntity) {
				Long assigneeId = ((HistoricTaskInstanceEntity) entity).getAssigneeId();
				if (WfUtils.isNotEmpty(assigneeId)) {
					cacheMap.put("assigneeid", assigneeId.toString());
				}
			}
			// 当前节点任务处理控制字段
			cacheMap.put("taskcontrol", String.valueOf(entity.getControl()));
		} else if (null != taskInfos) {
			// 此处为删除任务和不存在任务的任务信息缓存
			Object taskId = customParams.get("taskId");
			// Same taskId then tId fallback as getTaskInfo, so a missing task still leaves the
			// requested ids in the cache.
			if (WfUtils.isEmptyString(taskId)) {
				taskId = customParams.get("tId");
			}

			if (WfUtils.isNotEmptyString(taskId)) {
				cacheMap.put("taskid", taskId.toString());
			}

			Object processInstanceId = customParams.get("processInstanceId");
			if (WfUtils.isNotEmptyString(processInstanceId)) {
				cacheMap.put("processInstanceId", processInstanceId.toString());
			}
		}

		cacheMap.put("isShowByURL", String.valueOf(taskInfos.isShowByURL()));
		cacheMap.put("isTaskExist", String.valueOf(taskInfos.getTaskExist()));

		// 字段处理
		WfUtils.getCacheMapForFilter(cacheMap);

		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
	}

	/**
	 * 用iframe显示其他页面
	 * 
	 * @param formkey
	 *            页面地址
	 */
	protected void showOtherBill(final String formkey) {
		// Hides the bill panel flexpanel_yyym, shows flexpanel_html, and lets its htmlap control
		// host the page at formkey in a full-size iframe.
		getView().setVisible(Boolean.FALSE, "flexpanel_yyym");
		getView().setVisible(Boolean.TRUE, "flexpanel_html");

		final Html htmlap = this.getView().getControl("htmlap");
		// 用iframe 引用
		htmlap.setConent("<iframe style=\"width:100%;height:100%\" src=" + formkey + "></iframe>");

	}

	/**
	 * 缓存云之家任务相关参数
	 * */
	private void setPageCacheForYzj(UserTask element, Map<String, String> cacheMap) {
		// 是否显示云之家参数
		Boolean isYunzhijiaTask = Boolean.FALSE;
		// Both flags default to false and are only read from YunzhijiaTask nodes or their
		// subclasses; the back-to-back flag later hides the subscribe panel in showYunzhijiaPage.
		Boolean isBackToBackVote = Boolean.FALSE;
		if (YunzhijiaTask.class.isAssignableFrom(element.getClass())) {
			isYunzhijiaTask = Boolean.TRUE;
			if (((YunzhijiaTask) element).getBackToBackVote()) {
				isBackToBackVote = Boolean.TRUE;
			}
		}

		cacheMap.put("isYunzhijiaTask", isYunzhijiaTask.toString());
		cacheMap.put("isBackToBackVote", isBackToBackVote.toString());
	}

	/**
	 * Lazily builds the task context once per plugin instance from the view's custom parameters;
	 * ApprovalPluginUtil.getTypeFromParams is called with the same map first, then
	 * getTaskInfoByParams fills the page cache as a side effect.
	 */
	protected TaskHandleContext getTaskHandleContext() {
		if (context != null) {
			return context;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		ApprovalPluginUtil.getTypeFromParams(customParams);
		context = this.getTaskInfoByParams(customParams);
		return context;
	}

	/**
	 * Resolves the current node from the cached processDefinitionId, processInstanceId and
	 * taskdefinitionkey, so setPageCacheForTaskInfo must have run; the result is memoised in the
	 * elements field, but a null result is not kept and is looked up again on the next call.
	 */
	public FlowElement getAuditTaskElements() {
		if (elements != null) {
			return elements;
		}
		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		String taskdefinitionkey = getPageCache().get("taskdefinitionkey");
		elements = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey,
				null);
		return elements;
	}

	/**
	 * 设置节点权限按钮等
	 * 
	 * @param element
	 * @param cacheMap
	 * @param context
	 */
	protected void setPageCacheForElementButtonVisible(UserTask element, Map<String, String> cacheMap,
			TaskHandleContext context) {
		// 是否为审批任务
		Boolean isAuditTask = AuditTask.class.isInstance(element);

		// 是否允许转审
		Boolean btntransferVisible = ApprovalPluginUtil.isAllowTransfer(element, context.getTask());
		// 是否允许协同
		Boolean btnCoordinateVisible = element.isAllowCoordinate();

		// 转审和协同按钮是否显示, 转审属于任务操作, 控制转审和协同按钮的显示逻辑。
		Boolean isShowTaskDealPanelFinal = Boolean.FALSE;
		// The deal panel follows the transfer permission only for AuditTask nodes; other nodes
		// keep it hidden.
		if (isAuditTask) {
			isShowTaskDealPanelFinal = btntransferVisible;
		}

		// 代办任务不显示转审和协同按钮
		String isDelegateTask = this.getPageCache().get("isDelegateTask");
		if (!WfUtils.isEmpty(isDelegateTask) && Boolean.parseBoolean(isDelegateTask)) {
			btntransferVisible = Boolean.FALSE;
			btnCoordinateVisible = Boolean.FALSE;
		}

		// 判断是否允许传阅
		Boolean isShowCirculateBtn = ApprovalPluginUtil.isAllowCirculate(element, context.getTask());
		// 是否手工挂起。
		Boolean isManualSuspend = isManualSuspend();

		cacheMap.put("btntransfer", btntransferVisible.toString());
		cacheMap.put("btncoordinate", btnCoordinateVisible.toString());
		cacheMap.put("showTaskDealPanel", isShowTaskDealPanelFinal.toString());
		cacheMap.put("btncirculation", isShowCirculateBtn.toString());
		cacheMap.put("manualSuspend", isManualSuspend.toString());
	}

	/**
	 * 是否手工挂起。
	 * 
	 * @return
	 */
	protected boolean isManualSuspend() {
		boolean isManualSuspend = false;
		// Any non-empty suspension state other than the ACTIVE state code counts as suspended; an
		// empty or missing SUSPENSIONSTATE means not suspended.
		String suspensionState = this.getPageCache().get("SUSPENSIONSTATE");
		if (WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
			isManualSuspend = true;
		}

		return isManualSuspend;
	}

	/**
	 * 根据节点，动态生成审批意见
	 * 
	 * @param elements
	 * @param cacheMap
	 */
	private void setApprovalDecisionsByInit(final UserTask elements, final Map<String, String> cacheMap) {
		// Builds the decision list the page renders: one map per option with a non-empty audit
		// type, holding the composite value, the display text, the localized name keyed by the
		// decision number and a selected flag. Example: an option named Agree with number ty1 and
		// type approve gives the value Agree_and_ty1_and_approve, which the submit path splits
		// into number ty1 at index 1 and type approve at index 2.
		final List<Map<String, Object>> decisionList = new ArrayList<>();
		HashMap<String, Object> mapParam = null;

		final Map<String, Boolean> decisionIsMore = new HashMap<>();
		final Map<String, Object> decisionsInfoMap = new HashMap<>();

		// 是否“同意类决策”个数
		int decisionApproval = 0;
		// 是否“驳回类决策”个数
		int decisionReject = 0;
		// 是否“否决类决策”个数
		int decisionTerminate = 0;
		// 决策Value
		String decisionValue = null;
		// 决策Text
		String decisionText = null;
		// 决策默认值
		Boolean isSelect = Boolean.FALSE;
		// 决策类型
		String auditType = null;
		
		List<DecisionOption> decisionOptions = elements.getDecisionOptions();
		// The raw option list is written straight to the page cache under decisionOptions,
		// separately from the cacheMap the caller writes later.
		getPageCache().put("decisionOptions", SerializationUtils.toJsonString(decisionOptions));
		if (null != decisionOptions && 0 != decisionOptions.size()) {
			Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
			String multiKey = null;
			ILocaleString decisionName = null;
			// 是否反转默认勾选规则
            boolean cancelDefaultDecision = WfConfigurationUtil.isCancelDefaultDecision();
			// When the configuration reverses the default rule, no option is preselected at all;
			// otherwise the first option flagged as default is selected and later defaults are
			// ignored.
			for (DecisionOption d : decisionOptions) {
				auditType = d.getAuditType();
				if (WfUtils.isEmpty(auditType)) {
					continue;
				}
				// 决策显示名称key
				multiKey = BpmnModelUtil.getDecisionNameMultiKey(elements.getId(), d.getId());
				// 找决策中的多语显示，没有则找默认的
				decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, d.getName());
				// A per-instance multilingual name is looked up by node id and decision id;
				// without one the option's plain name is used.
				if (null != decisionName) {
					decisionText = decisionName.getLocaleValue();
				} else {
					decisionText = d.getName();
				}
				// 处理决策type
				decisionValue = decisionText + "_and_" + d.getNumber() + "_and_" + auditType;
				// The name stored under the decision number is the localized object, which
				// getAuditNameByNumber later returns as auditName.
				mapParam = new HashMap<>();
				mapParam.put("approvaldecisionvalue", decisionValue);
				mapParam.put("approvaldecisiontext", decisionText);
				mapParam.put(d.getNumber(), decisionName);
				// 设置默认值
				if (!cancelDefaultDecision && !isSelect && d.isDefaultDecision()) {
					// isSelect guarantees at most one selected entry in the list.
					isSelect = Boolean.TRUE;
					mapParam.put("approvaldecisionselect", Boolean.TRUE);
				} else {
					mapParam.put("approvaldecisionselect", Boolean.FALSE);
				}
				decisionList.add(mapParam);
				// Each decision's full value is also cached as its lowercased number followed by
				// mobMode, so a decision number can be mapped back to the composite value.
				cacheMap.put(d.getNumber().toLowerCase() + "mobMode", decisionValue);
				// 判断处理
				if ("approve".equals(auditType)) {
					// These counts decide the two flags below: more than one approve option, and
					// more than one reject, forceReject or terminate option combined. Example: one
					// approve, one reject and one terminate give false and true.
					decisionApproval++;
				}
				if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
					decisionReject++;
				}
				if ("terminate".equals(auditType)) {
					decisionTerminate++;
				}
			}
			// 设置第一项
            if (!cancelDefaultDecision && !isSelect) {
				// With no default flagged, the first built entry becomes selected; this needs at
				// least one option that passed the audit-type filter.
				decisionList.get(0).put("approvaldecisionselect", !isSelect);
			}
		}

		decisionIsMore.put("decisionApprovalMore", decisionApproval > 1);
		decisionIsMore.put("decisionNotApprovalMore", decisionReject + decisionTerminate > 1);

		decisionsInfoMap.put("decisionIsMore", decisionIsMore);
		decisionsInfoMap.put("decisionList", decisionList);

		cacheMap.put("decisionsInfoMap", SerializationUtils.toJsonString(decisionsInfoMap));
		logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalPluginNew.setApprovalDecisionsByInit(UserTask, Map<String, String>):"
				+ decisionsInfoMap);
	}

	/**
	 * 初始化单据页面，并显示
	 * 
	 * @param context
	 */
	private void showBillPage(final TaskHandleContext context) {
		// Shows the bill panel and hides the iframe placeholder before ShowForm builds the
		// parameters for the audit node type from realFormKey.
		getView().setVisible(Boolean.TRUE, "flexpanel_yyym");
		getView().setVisible(Boolean.FALSE, "flexpanel_html");

		final String formkey = getPageCache().get("realFormKey");

		// 采用工具类校验
		final ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_AUDIT, formkey)
				.setPageCache(getView().getPageCache()).setTargetKey("flexpanel_yyym")
				.setParameterType(getView().getFormShowParameter().getCustomParam("type")).build();
		// On PC a failed build only shows the no-bill-page label; on mobile setBillExceptionInfo
		// chooses between the page-missing label and the data-missing panel using the context's
		// billExist flag.
		boolean success = showFormResult.isSuccess();
		// PC 显示方式
		if (context.getPcShow()) {
			getView().setVisible(!success, "label_noshowbillpage");
		} else {
			setBillExceptionInfo(success, context.getBillExist(), "flexpanelap_billexception", "label_noshowbillpage",
					"flexpanelap_billnotexist", "imageap_billnotexist", "flexpanel_yyym");
		}

		if (success) {
			FormShowParameter parameter = showFormResult.getParameter();
			// Archive routing information is attached to the parameter before showForm, so the
			// opened form carries it.
			ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
			showForm(parameter);
		} else {
			getView().showErrorNotification(showFormResult.getErrorMsg());
		}
	}

	/**
	 * 获取需要隐藏的字段集合
	 * 
	 * @return
	 */
	private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {
		// Returns the field numbers configured as hidden for the chosen terminal, PC or mobile; no
		// bill setting or no configuration yields an empty list, never null.
		// showBillPageForSummary passes the result to the summary form as disvisblenumber.
		List<String> disVisbleNumber = new ArrayList<>();
		BillSetting billSetting = currentNode.getBillSetting();
		if (billSetting == null) {
			return disVisbleNumber;
		}
		if (pcShow) {
			List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
			if (pcConfigs != null && !pcConfigs.isEmpty()) {
				for (BillPageAttributeConfigEntity cfg : pcConfigs) {
					// 判断是否隐藏字段
					if (cfg.isHide()) {
						disVisbleNumber.add(cfg.getFieldnumber());
					}
				}
			}
		} else {
			List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();
			if (mobileConfigs != null && !mobileConfigs.isEmpty()) {
				for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
					// 判断是否隐藏字段
					if (cfg.isHide()) {
						disVisbleNumber.add(cfg.getFieldnumber());
					}
				}
			}

		}
		return disVisbleNumber;
	}

	/**
	 * 单据异常显示
	 */
	protected void setBillExceptionInfo(final Boolean isBillPageExist, final Boolean isBillDataExist,
			final String billPanelException, final String billPageNoExistLabel, final String billDataNoExistPanel,
			final String billDataNoExistImageKey, final String billPanelNormal) {

		// The exception panel shows when the page could not be built or the bill data is missing.
		// Example: page built but data gone gives true, so the normal panel hides, the
		// page-missing label hides, and the data-missing panel and its image show.
		final Boolean isShowBillPanelException = !isBillPageExist || !isBillDataExist;

		getView().setVisible(isShowBillPanelException, billPanelException);
		getView().setVisible(!isShowBillPanelException, billPanelNormal);
		if (isShowBillPanelException) {
			// 页面不存在
			getView().setVisible(isBillDataExist, billPageNoExistLabel);
			// 数据不存在
			getView().setVisible(!isBillDataExist, billDataNoExistPanel);
			if (!isBillDataExist) {
				final Image billImageLabel = (Image) this.getControl(billDataNoExistImageKey);
				billImageLabel.setUrl(PictureResourceEnum.MOBILE_BILL_NOTEXIST.getValue());
			}
		}
	}

	/**
	 * 根据需要显示不同的单据
	 * 
	 * @param type
	 *            显示参数
	 * @param callBack
	 *            回调
	 * @param isPCShow
	 *            是否PC端显示
	 * @param context
	 *            任务数据
	 * @param targetKey
	 *            容器
	 */
	protected void showBillInfoForUserTask(final Object type, final CloseCallBack callBack, final Boolean isPCShow,
			final TaskHandleContext context, final String targetKey) {

		// Same flow as showBillPage but for plain user-task nodes: the caller picks the target
		// container and close callback, the parent page id is set to this view's page id, and on
		// mobile the normal panel is flexpanelap_bill instead of flexpanel_yyym.
		getView().setVisible(Boolean.FALSE, "flexpanel_html");
		String formkey = getPageCache().get("realFormKey");
		final ShowFormResult showFormResult = new ShowForm(context, ShowForm.NODETYPE_USER, formkey)
				.setPageCache(getView().getPageCache()).setTargetKey(targetKey).setParameterType(type)
				.setCallBack(callBack).setParentPageId(getView().getPageId()).build();
		final boolean success = showFormResult.isSuccess();
		if (context.getPcShow()) {
			getView().setVisible(!success, "label_noshowbillpage");
		} else {
			setBillExceptionInfo(success, context.getBillExist(), "flexpanelap_billexception", "label_noshowbillpage",
					"flexpanelap_billnotexist", "imageap_billnotexist", "flexpanelap_bill");
		}

		if (success) {

			final FormShowParameter parameter = showFormResult.getParameter();
			ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
			showForm(parameter);
		} else {
			getView().showErrorNotification(showFormResult.getErrorMsg());
		}
	}
   
    /**
     * 组装审批页面billshowparameter
     */
    @Deprecated
    protected BillShowParameter getBillShowParameter(Boolean isPCShow,String businesskey,String formId,String entitynumber){
        // Deprecated builder that showMobileBillForExtendBtn still calls. It reads the form's
        // modeltype from bos_formmeta to choose a base-data or bill parameter for PC or mobile,
        // opens in view status, and tags the bill with SOURCE=WF, SCENE=AUDITFLOW, the current
        // node and bizIdentifyKey.
        BillShowParameter para_base = null;
        QFilter q = new QFilter("number", "=", entitynumber);
		QFilter[] filters = { q };

		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingleFromCache("bos_formmeta",
						"modeltype", filters);

        FormShowParameter parameter;
        String modelType = dynamicObject.getString("modeltype");
        if (isPCShow){
            if("BaseFormModel".equals(modelType)){
                parameter = new BaseShowParameter();
            }else{
                parameter = new BillShowParameter();
            }
        } else{
            if("BaseFormModel".equals(modelType)){
                parameter = new MobileBaseShowParameter();
            }else{
                parameter = new MobileBillShowParameter();
            }
        }
        ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
        // The casts rely on each of the four parameter types being a BillShowParameter; an empty
        // business key leaves the parameter without a primary key.
        if (0 != businesskey.length()){
            ((BillShowParameter) parameter).setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey,entitynumber));
        }
        ((BillShowParameter) parameter).setFormId(formId);
        ((BillShowParameter) parameter).setCustomParam("SOURCE", "WF");
        ((BillShowParameter) parameter).setCustomParam("SCENE", "AUDITFLOW");
        ((BillShowParameter) parameter).setCustomParam("CURNODE", getPageCache().get("CURNODE"));
        // 记录业务数据标识
        ((BillShowParameter) parameter).setCustomParam("bizIdentifyKey", getPageCache().get("bizIdentifyKey"));
        return (BillShowParameter) parameter;
    }



    
    //是否是移动版本表单
    private boolean isMobileFormModel(){
        // True when realFormKey ends with &mfm, the suffix setPageCacheForTaskInfo records as
        // modelType; doBillOperation then reports success without running the operation.
        // realFormKey must be cached before this is called.
        String formkey = getPageCache().get("realFormKey");
        
        return formkey.endsWith("&mfm");
    }

    /**
     * 初始化过程附件显示与否
     * 如果节点允许上传过程附件，将过程附件控件设置为可见，否则不可见。
     */
    protected  void initProcessAttachment(){
        // Shows the process attachment panel only when the current node allows uploading process
        // attachments; a null node hides it, and the cast expects the node to be an AuditTask.
        Boolean showProcAttach=false;
        AuditTask auditTask = (AuditTask) getAuditTaskElements();// 审核任务元素  
        if(null!= auditTask){
            if (auditTask.isAllowUploadProcAttach()) {
                showProcAttach=true;
            } 
        }
        getView().setVisible(showProcAttach, "flexpanel_procattach");
    }

    /**
     * 初始化打回指定节点按钮显示与否
     * 节点允许打回指定节点时，非云之家任务驳回或云之家任务强制驳回，
     * 且当前节点与目标节点处于相同分支结构中，显示打回指定节点选项，否则隐藏。
     * @param auditType     审批类型
     * @param nextNodeId    待办单点击提交的节点，若待办是发起人修改，需要传空节点
     */
    protected void showRejectBackToNode(String auditType,String nextNodeId) {
        // Shows the back-to-node panel only when the source node is an AuditTask that allows
        // reject-and-go-back, the decision fits its node type, and both nodes have fork-join
        // models with equal fork structures. A null nextNodeId, as for a starter-modification
        // task, or a node missing from the fork-join models hides the panel.
        Boolean showRejectBackToNode = false;
        Long processDefinitionId = WfUtils.normalizeId(this.getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
        String srcNodeId = this.getPageCache().get("taskdefinitionkey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId,processInstanceId);
        AuditTask auditTask = (AuditTask) bpmnModel.getFlowElement(srcNodeId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
        if (null != auditTask) {
            // Because && binds tighter than ||, the inner test reads as (not YunzhijiaTask and
            // reject) or (YunzhijiaTask and forceReject).
            if (auditTask.isAllowRejectAndGoBack() && (!((Object) auditTask instanceof YunzhijiaTask) && "reject".equals(auditType) || ((Object) auditTask instanceof YunzhijiaTask) && "forceReject".equals(auditType))) {
                if (srcNodeId != null && nextNodeId != null &&
                        models.get(srcNodeId) != null && models.get(nextNodeId) != null &&
                        models.get(srcNodeId).getForkStructure().equals(models.get(nextNodeId).getForkStructure()) ){
                    showRejectBackToNode = true;
                }
            }
        }
        this.getView().setVisible(showRejectBackToNode, "backtonodepanel");
    }

    protected void showApprovalRecord(Boolean isPCShow, Boolean approvalIsNew, Boolean hideChat,Boolean isNewApprovalRecord){
        // Without an existing task the approval record control is left untouched.
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));//是否存在待办
        if(!isTaskExist){
            return;
        }
        Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
        String businesskey = super.getPageCache().get("businesskey");
        String curTaskId = getPageCache().get("taskid");
        List<IApprovalRecordGroup> approvalRecordItems = ApprovalPluginUtil.getApprovalRecordItems(super.getTaskService(), processInstanceId, businesskey, curTaskId,
            isNewApprovalRecord);
        ApprovalRecord approvalRecord = (ApprovalRecord)this.getControl("approvalrecordap");
        approvalRecord.setYzjParameter(businesskey, String.valueOf(processInstanceId), "wf_taskCenter");
        Map<String, Object> parameters = new HashMap<>();
        // hideMoreChat is empty, meaning shown, only on PC with chat enabled; hideChat is "true"
        // or empty. Example: mobile with hideChat false gives hideMoreChat "true" and hideChat "".
        parameters.put("hideMoreChat", isPCShow && !hideChat ? "" : "true");
        parameters.put("hideChat", hideChat ? "true" : "");
        parameters.put("isPC", isPCShow.toString());
        parameters.put("approvalIsNew", approvalIsNew);
        String billPageId = this.getPageCache().get("billPageId");
        parameters.put("pageId", billPageId);
        boolean isDDOrQYWX = this.isNotFromYZJ();
        parameters.put("isDDOrQYWX", isDDOrQYWX);
        parameters.put("procInstId", processInstanceId);
        approvalRecord.setParameters(parameters);
        // On the new mobile record, children whose node type is in HIDE_AUDIT_GROUP_CATEGORIES get
        // user id -1 before the data is set on the control.
        if(!isPCShow && approvalIsNew){
            approvalRecordItems.stream().flatMap(t->t.getChildren().stream())
                    .filter(t->StencilConstants.HIDE_AUDIT_GROUP_CATEGORIES.contains(t.getNodeType()))
                    .forEach(t->t.setUserId(-1L));
        }
        approvalRecord.setArData(approvalRecordItems);
        // Participant open ids are cached under approvalRecordItems, and showGroupDiscussFunc
        // reuses that entry instead of querying again.
        List openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(approvalRecordItems);
        if (WfUtils.isNotEmptyForCollection(openIds)){
            getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
        }
    }
    
    /**
     * 点击操作数据提交
     *
     */
    protected Boolean submitData(JSONObject arg) {
        // Entry point of submission: concurrent submits of the same task are serialised by a
        // distributed lock named wf/taskcomplete/<taskId>. A missing taskid returns false without
        // a message.
        if (WfUtils.isEmpty(getPageCache().get("taskid"))) {
            logger.info("page get taskId is null");
            return false;
        }
        Long taskId = Long.parseLong(getPageCache().get("taskid"));

        String key = String.format("wf/taskcomplete/%s", taskId);
        // Existing lock information means another submit is running, so the user gets the locked
        // tip at once instead of waiting.
        DLockInfo lockInfo = DLock.getLockInfo(key);
        if (lockInfo == null) {
            logger.info(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]", getPageCache().get("taskid")));
            try(DLock lock = DLock.create(key,"completeTaskOuterSet[" + taskId + "]").fastMode()) {
                // tryLock waits up to 60 seconds; on timeout the same tip is shown and false
                // returned, and try-with-resources closes the lock after doSubmitData either way.
                boolean lockSuccess = lock.tryLock(60 * 1000L);
                if (lockSuccess) {
                    // 获取锁成功，提交任务
                    logger.info(String.format("taskApproval_thread, get lock, taskId[%s] ", taskId));
                    return doSubmitData(arg);
                } else {
                    logger.info("find lockinfo and the deal thread exist");
                    this.getView().showTipNotification(ResManager
                        .loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "ApprovalPluginNew_61",
                            "bos-wf-formplugin", new Object[0]));
                    return false;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager
                .loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "ApprovalPluginNew_61",
                    "bos-wf-formplugin", new Object[0]));
            return false;
        }
    }

    protected Boolean doSubmitData(JSONObject arg) {
        // The task is read again so that one already completed elsewhere, or one not displayed,
        // stops the submit with a tip; the cast expects TaskService to return a TaskEntity.
        TaskService taskService = super.getTaskService();
        TaskEntity task = (TaskEntity)taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
        if (task == null || !task.isDisplay()) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务已被处理。", "ApprovalPluginNew_60", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        Boolean isSubmitSuccess = false;

        long cuttentTime = System.currentTimeMillis();
        // getSubmitData returns null only while attachments are still uploading; validation
        // problems come back as an error entry that validateSubmitInfo handles below.
        Map<String, Object> variables = this.getSubmitData(arg);
        if (null == variables) {// 校验失败
            return Boolean.valueOf(false);
        }
        logger.info("submitData getSubmitData cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");

        cuttentTime = System.currentTimeMillis();
        Boolean isPCShow = true;
        // isPCShow arrives as a string, and a missing value means PC.
        if(arg.get("isPCShow") !=null){
            isPCShow = Boolean.valueOf((String)arg.get("isPCShow"));
        }
        // 解析选中的决策项编码
        String checkedValue = arg.getString("checkedValue");
        // Index 1 of the composite decision value is the decision number, with "null" meaning
        // none; a matching option lets listeners of beforeSubmitCustomEvent veto with a message or
        // replace the variables.
        if (WfUtils.isNotEmpty(checkedValue)) {
            String[] strArray = checkedValue.split("_and_");
            if(WfUtils.isNotEmptyForArrays(strArray)){
                String auditNumber = strArray[1].equals("null") ? null : strArray[1];
                DecisionOption decisionOption = getClickDecisionOption(auditNumber);
                if (decisionOption != null) {
                    BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(variables, decisionOption, null);
                    boolean isCancel = extraVariablesResult.isCancel();
                    // A cancel without verify information does not stop the submit; only the
                    // variables are replaced.
                    if (isCancel && WfUtils.isNotEmpty(extraVariablesResult.getVerifyInformation())){
                        this.getView().showErrorNotification(extraVariablesResult.getVerifyInformation());
                        return isSubmitSuccess;
                    }
                    variables = extraVariablesResult.getVariables();
                }
            }
        }
        // 未标记为无下一节点审批人时提交，触发提交前自定义事件
        boolean isCanSubmit = true;       
        BeforeSubmitCustomEventArgs args = null;  
        // Once the user has confirmed submitting without next persons, the flag is "true", the
        // pre-submit event is not fired again and args stays null.
        String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
        if(WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)){
            args = fireCustomEvent(variables);          
        }           
        logger.info("submitData BeforeSubmitCustomEventArgs cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        // needCheck is true until signSucess is cached; after a data-signing round the listener
        // cancel, the confirmation and the bill validation below are all skipped.
        if(needCheck()){
            if (null != args && args.isCancel()){
                return isSubmitSuccess;
            }
            // Confirmation tips collected by getSubmitData are only shown when a listener asked
            // for them on the event.
            boolean isShowConfirmTips = null == args ? false : args.isShowConfirmTips();
            cuttentTime = System.currentTimeMillis();
            isCanSubmit = validateSubmitInfo(variables, isShowConfirmTips);
            logger.info("submitData validateSubmitInfo cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        }  
        
        if(variables ==null || !isCanSubmit){  
            return isSubmitSuccess;
        }   
        
        // Past this point the variables passed all client-side checks and the user did not cancel.
        String taskid = getPageCache().get("taskid");

        // 设置变量给自定义事件使用
        setVariablesForCustomEvent(variables, args);
        logger.info("提交参数：taskid:" + taskid);
        logger.info("提交参数：variables:" + variables);
        boolean isValidateSuccess;
        try {       
            isValidateSuccess = true;           
            // A reduced String map carries the decision type, decision number and current node
            // into the bill validation and save operations, which also add entity and business key
            // to it.
            Map<String, String> variable = new HashMap<String, String>();
            variable.put("auditType", (String)variables.get("auditType"));
            variable.put("auditNumber", (String)variables.get("auditNumber"));
            variable.put("CURNODE", getPageCache().get("CURNODE"));
            cuttentTime = System.currentTimeMillis();
            FlowElement flow = (FlowElement)this.getAuditTaskElements();
            logger.info("submitData getAuditTaskElements cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
            // Terminate decisions skip bill validation; nextnodedealperson is added only when
            // participants were chosen.
            if (this.needCheck() && !"terminate".equals(variables.get("auditType"))) {// 终止审批不需要值校验规则
                cuttentTime = System.currentTimeMillis();
                String nextdealperson = (String)variables.get("nextnodedealperson");
                if (WfUtils.isNotEmpty(nextdealperson)) {
                    variable.put("nextnodedealperson", nextdealperson);
                }
                
                variable.put("taskid", taskid);
                isValidateSuccess = this.validateBillInfo(taskid, variable, flow);                  
                logger.info("submitData validateBillInfo cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
            }
            
            if (isValidateSuccess) {//校验通过，进行数据保存、审批流提交                   
                // On PC with the dataSignedAdd task control, a true result from
                // ApprovalPluginUtil.isSignOperateSucess stops the submit here with false; this
                // plugin is the listener handed to SignOperateCallback.
                if(isPCShow
                        && SignServiceUtil.isControlSetting(this.getPageCache().get("taskcontrol"), "dataSignedAdd")
                        && this.needCheck()){  
                    SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, null, ClientCallback.SignClientType.Secondry,
                            "signForApproval");
                    boolean signOperateSucess = ApprovalPluginUtil.isSignOperateSucess(this.getView(), this.getPageCache().get("entitynumber"),
							this.getPageCache().get("billPageId"), signOperate);                       
                    if (signOperateSucess) {//需要弹出数据签署处理审批意见
                        return false;
                    }
                   
                }                
                boolean isSaveBillSuccess = true;
                // Only approve decisions save bill edits; reject and terminate leave the bill as
                // it is.
                if ("approve".equals(variables.get("auditType"))) {
                    cuttentTime = System.currentTimeMillis();
                    isSaveBillSuccess = saveBillInfo(variable, flow);
                    logger.info("submitData saveBillInfo cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
                }               
                if (isSaveBillSuccess) {// 业务数据保存成功,提交审核任务               
                    if(isPCShow){
                        ApprovalPluginUtil.saveSignOperate(this.getView(), this.getPageCache().get("entitynumber"));
                    } 
                    cuttentTime = System.currentTimeMillis();
                    // terminal records whether a web or a mobile subclass sent the request; other
                    // classes send null.
                    variables.put("terminal",this.getTerminalWay());
                    String jsonString = taskService.updateBillAndComplete(Long.valueOf(taskid), null, variables);                  
                    logger.info("submitData updateBillAndComplete cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
                    if (WfUtils.isNotEmpty(jsonString)) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        // The engine answers with JSON holding success and message; a failure
                        // shows the message as a tip and returns false.
                        isSubmitSuccess = (Boolean)jsonObject.getBoolean("success");                               
                        if(WfUtils.isNotEmptyString(isValidateSuccess) && !isSubmitSuccess){
                            this.getView().showTipNotification(jsonObject.getString("message"));
                            return isSubmitSuccess;
                        }
                    }
                    
                }
            }
        } catch (Exception e) {// 其它异常
            // Any exception leaves isSubmitSuccess false and lets dealWithException choose the
            // message.
            this.dealWithException(e, null);
        }
        return isSubmitSuccess;
    }
  
    // 设置变量给自定义事件使用
    private void setVariablesForCustomEvent(Map<String, Object> variables, BeforeSubmitCustomEventArgs args) {
        // Copies what listeners put on the pre-submit event into the engine variables: dynamic
        // node information as one JSON string under dynNodeInfo, and custom variables merged
        // directly, overwriting keys of the same name. Both maps go through WfUtils.mapFilter
        // first; null args add nothing.
        if (null == args) {
            return;
        }

        // 获取动态指定节点信息
        Map<String, Object> dynNodeInfo = args.getDynNodeInfo();
        WfUtils.mapFilter(dynNodeInfo);
        if (WfUtils.isNotEmptyForMap(dynNodeInfo)){
            variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
        }

        // 获取自定义流程变量
        Map<String, Object> customVariables = args.getCustomVariables();
        WfUtils.mapFilter(customVariables);
        if (WfUtils.isNotEmptyForMap(customVariables)) {
            variables.putAll(customVariables);
        }
    }


    /**
     * 返回请求发起的终端模式
     * 用于判断当前页面是PC发起还是移动端发起
     */
    public String getTerminalWay() {
        // The terminal is chosen by concrete subclass: the three web approval pages give web, the
        // listed mobile pages give mobile, and any other class gives null.
        if(this instanceof ApprovalPageAuditCommentPlugin || this instanceof ApprovalPagePluginNew || this instanceof ApprovalPageRejectPlugin){
            return getTerminalWay("web");
        }
        if(this instanceof ApprovalBillMobPlugin || this instanceof ApprovalOpinionDetailMobPlugin || this instanceof ApprovalPageMobilePluginNew || this instanceof ApprovalPageMobPlugin || this instanceof ApprovalProgressPageMobilePluginNew
            || this instanceof FeedbackMobilePlugin){
            return getTerminalWay("mobile");
        }
        return null;
    }

    /**
     * Delegates to ApprovalPluginUtil with this view and the requested terminal.
     */
    public String getTerminalWay(String terminal) {
        return ApprovalPluginUtil.getTerminalWay(this.getView(), terminal);
    }

    /**
     * Rebuilds the next-node rows from the <auditNumber>pcMode cache entry that
     * getNextUserTaskNode wrote, so listeners see the same nodes and people the page showed. Items
     * that are not maps are skipped, and a missing entry yields an empty node list.
     */
    private BeforeSubmitCustomEventArgs fireCustomEvent(Map<String, Object> variables){
        List<NextUserTaskNode> nextUserTaskNodes = new ArrayList<NextUserTaskNode>();
        if (WfUtils.isNotEmptyForMap(variables)) {
            String nextNodeInfo = getPageCache().get(variables.get("auditNumber") + "pcMode");
            if (WfUtils.isNotEmpty(nextNodeInfo)) {
                Map nextNodeInfoMap = SerializationUtils.fromJsonString(nextNodeInfo, Map.class);
                if (WfUtils.isNotEmptyForMap(nextNodeInfoMap)) {
                    Object dataItemsObj = nextNodeInfoMap.get("dataItems");
                    if(dataItemsObj instanceof List){
                        NextUserTaskNode userTaskNode = null;
                        List dataItems = (List) dataItemsObj;
                        Map itemMap = null;
                        for (Object item : dataItems) {
                            if(item instanceof Map){
                                itemMap = (Map) item;
                                if (null != itemMap) {
                                    userTaskNode = new NextUserTaskNode();
                                    userTaskNode.setNodeValue((String) itemMap.get("nextNodeValue"));
                                    userTaskNode.setNodeText((String) itemMap.get("nextNodeText"));
                                    userTaskNode.setNodeType((String) itemMap.get("nextNodeType"));
                                    userTaskNode.setPersonValue((String) itemMap.get("nextDealPersonValueSb"));
                                    userTaskNode.setPersonName((String) itemMap.get("nextDealPersonText"));
                                    userTaskNode.setPersonAvatar((String) itemMap.get("avatar"));
                                    // The cast expects isEndEvent to have been stored as a JSON
                                    // boolean by getNextUserTaskNode.
                                    userTaskNode.setEndEvent((Boolean)itemMap.get("isEndEvent"));
                                    nextUserTaskNodes.add(userTaskNode);
                                }
                            }
                        }
                    }
                }
            }
        }

        String pagecacheKeyForSubmit = "pagecacheKeyForSubmit";

        // The event carries the rows, bizIdentifyKey and the variables map;
        // setVariablesForCustomEvent later reads dynamic node info and custom variables back from
        // it.
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(this.getView(),pagecacheKeyForSubmit, pagecacheKeyForSubmit, null, nextUserTaskNodes, this.getPageCache().get("bizIdentifyKey"), variables);

        FormViewPluginProxy proxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);

        return args;    
    }
    
    /**
     * 动态审批按钮组装
     */
    protected void addDynamicApprovalButtonForMob(String scene, List<ApprovalButtonSetting> settingList, String btnkeys, String mToolbarName, String cacheKey){
        //1.获取mToolbar
        mToolbarName = getMToolbarName(getView(), mToolbarName);

        //2.插件处理按钮
        ApprovalButtonSettingCustomEvent settingCustomEvent = fireCustomEventForAppBtnSetting(mToolbarName, settingList, scene);

        //3.按钮key放入pageCache
        getPageCache().put(cacheKey, btnkeys);

        //4.mToolbar插入按钮
        ApprovalButtonSettingUtil.addDynamicApprovalButtonSettingForMob(settingCustomEvent, mToolbarName, getView());
    }

    /**
     * Wraps the list in a single-entry map keyed by the toolbar name and lets
     * ApprovalButtonSettingUtil fire the setting event for the scene.
     */
    protected ApprovalButtonSettingCustomEvent fireCustomEventForAppBtnSetting(String settingListKey, List<ApprovalButtonSetting> settingList, String scene){
        Map<String, List<ApprovalButtonSetting>> settingMap = new HashMap<>(1);
        settingMap.put(settingListKey, settingList);
        return ApprovalButtonSettingUtil.fireCustomEvent(scene, settingMap, this.getView());
    }

	/**
	 * Turns markers left by getSubmitData into UI: an error shows a five-second tip and blocks;
	 * otherwise, when requested, confirmTips opens a yes/no box whose callback id is
	 * isSubmitWhenNoNextPerson and also blocks this pass. Null variables pass.
	 */
	private boolean validateSubmitInfo(Map<String, Object> variables, boolean isShowConfirmTips) {
		boolean canSubmit = true;
		if (null != variables) {
			Object errorInfo = variables.get("error");
			if (null != errorInfo) {
				this.getView().showTipNotification((String) errorInfo, 5000);
				canSubmit = false;
			} else {
				if (isShowConfirmTips) {
					Object confirmTips = variables.get("confirmTips");
					if (null != confirmTips) {
						this.getView().showConfirm(confirmTips.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("isSubmitWhenNoNextPerson"));
						canSubmit = false;
					}
				}
			}
		}
		return canSubmit;
	}

	//初始化审批数据出错处理
	protected void dealWithExceptionForInitial(Exception e){
		// Appends the page-initialisation message to whatever dealWithException shows.
		dealWithException(e, ResManager.loadKDString(" 页面初始化失败。","ApprovalPluginNew_16", "bos-wf-formplugin", new Object[] {  }));
	}

	/**
	 * Maps exception types to messages: object-not-found means the task was already handled;
	 * business operation errors are red only when their second argument is ErrorLevel.FatalError,
	 * otherwise a tip; other workflow and business exceptions show their message; anything else
	 * shows the stack trace in a system error box. Non-empty otherInfo is appended.
	 */
	protected void dealWithException(Exception e,String otherInfo) {
		logger.info(WfUtils.getExceptionStacktrace(e));
		if (e instanceof WFObjectNotFoundException) {
			String approvalPluginNew_2 = ResManager.loadKDString("任务已处理，无法再次提交。%s", "ApprovalPluginNew_2", "bos-wf-formplugin", new Object[]{});
			String format = String.format(approvalPluginNew_2, WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			this.getView().showErrorNotification(format);
		} else if (e instanceof WFBizOperationException) {
			String tips = e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			Object[] args = ((WFBizOperationException)e).getArgs();
			boolean isRedError = false;
			if (null != args && args.length > 1 && args[1] instanceof ErrorLevel) {
				isRedError = ErrorLevel.FatalError == ((ErrorLevel)args[1]);
			}
			if (isRedError) {
				this.getView().showErrorNotification(tips);
			} else {
				this.getView().showTipNotification(tips);
			}
		} else if (e instanceof WFBizException || e instanceof WFEngineException || e instanceof KDBizException) {
			this.getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : ""));
		} else {
			this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[]{}));
		}
	}

	/**
	 * Runs the validation operation that the node's bill setting assigns to the chosen audit type,
	 * after TaskHelper.validateTaskStatus checks bill number, suspension and active state. A
	 * normal form key validates on the open bill page or an external interface; a key ending with
	 * $ goes to invoteBillOperateForBillSummary; an empty key or one containing billSummary
	 * without $ runs the operation on the task through the runtime service.
	 */
	private boolean validateBillInfo(String taskId, Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = true;
		String realFormkey = (String) this.getPageCache().get("realFormKey");
		String auditType = (String) variable.get("auditType");
		String validateOp = null;
		try {
			String suspensionState = (String)this.getPageCache().get("SUSPENSIONSTATE");
			String activeState = (String)this.getPageCache().get("ACTIVESTATE");
			String billno = (String)this.getPageCache().get("BILLNO");
			TaskHelper.validateTaskStatus(billno, suspensionState, activeState);
			// Only the exact classes AuditTask and YunzhijiaTask are compared by name; other node
			// classes return true without validation.
			if (flow != null && (flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()) || flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {
				BillSetting billSetting = ((AuditTask)flow).getBillSetting();
				if (billSetting != null) {
					validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
					if (WfUtils.isNotEmpty(validateOp)) {
						String entityNumber = (String)this.getPageCache().get("entitynumber");
						String businessKey = (String)this.getPageCache().get("businesskey");
						if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
							isSaveBillSuccess = this.invokeValidate(entityNumber, businessKey, (String)this.getPageCache().get("billPageId"), validateOp, variable);
						} else {
							if (!WfUtils.isNotEmpty(realFormkey) || !realFormkey.endsWith("$")) {
								if (ExternalInterfaceUtil.isValidValue(validateOp)) {
                                    DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                                    return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
								}

								// ignoreIdempotent=true is added before the operation runs on the
								// task; a failure shows the operation result and returns false.
								variable.put("ignoreIdempotent", String.valueOf(true));
								OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId), validateOp, variable);
								if (!ret.isSuccess()) {
									this.getView().showOperationResult(ret);
								}

								return ret.isSuccess();
							}

							isSaveBillSuccess = this.invoteBillOperateForBillSummary(validateOp, realFormkey, false, taskId, variable);
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return isSaveBillSuccess;
	}
	
	/**
	 * An operation value that ExternalInterfaceUtil.isValidValue recognises is treated as an
	 * external interface and runs against a freshly loaded bill; any other value is a bill
	 * operation on the open page.
	 */
	private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue, Map<String, String> variable) {
		if (ExternalInterfaceUtil.isValidValue(extItfValue)) {
			 DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
			return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);	
		} else {
			return this.doBillOperation(billPageId, extItfValue, variable);
		}
	}

	/**
	 * Saves bill edits made during approval, only when the node's bill setting marks fields as
	 * modified and names a save operation. Normal keys run that operation on the open bill page
	 * and log it; keys ending with $ use invoteBillOperateForBillSummary with isSaveBill true;
	 * keys containing billSummary without $ are left alone.
	 */
	private boolean saveBillInfo(Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = true;
		String realFormkey = (String)this.getPageCache().get("realFormKey");
		try {
			if (flow != null && WfUtils.isNotEmpty(realFormkey)) {
				BillSetting billSetting = ((AuditTask)flow).getBillSetting();
				if (billSetting != null && billSetting.isFieldModified() && WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {
					if (!realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
						String operation = ((AuditTask)flow).getBillSetting().getOperationWhenSave();
						isSaveBillSuccess = this.doBillOperation((String)this.getPageCache().get("billPageId"), operation, variable);
						if (isSaveBillSuccess) {
							// By now invokeBillOperation has put entitynumber and businesskey into
							// the same map, so the log line has them; nodeId and taskid appear
							// only if the caller set them.
							String nodeId = (String)variable.get("nodeId");
							String entitynumber = (String)variable.get("entitynumber");
							String CURNODE = (String)variable.get("CURNODE");
							String businesskey = (String)variable.get("businesskey");
							String taskid = (String)variable.get("taskid");
							String result = "CURNODE:" + CURNODE + ",businesskey:" + businesskey + ",nodeId: " + nodeId + ",entitynumber:" + entitynumber + ",taskid:" + taskid + ",operation：" + operation;
							WfUtils.addLog(realFormkey, "Workflow document modification", result);
						}
					} else if (realFormkey.endsWith("$")) {
						String operation = ((AuditTask)flow).getBillSetting().getOperationWhenSave();
						isSaveBillSuccess = this.invoteBillOperateForBillSummary(operation, realFormkey, true, (String)variable.get("taskid"), variable);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return isSaveBillSuccess;
	}

	/**
	 * Bill summary form keys are the summary number plus $, so dropping the last character gives
	 * the configuration number, e.g. abc_sum$ gives abc_sum; billtype_id of that configuration
	 * names the real bill entity.
	 */
	private Boolean invoteBillOperateForBillSummary(String operation, String realFormkey, boolean isSaveBill, String taskId, Map<String, String> variable){
		String billSummaryNumber = realFormkey.substring(0, realFormkey.length() - 1);
		String businesskey = (String)this.getPageCache().get("businesskey");
		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg", "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize", new QFilter[] { qfilter });
		String entityNumber = mobileConfig.getString("billtype_id");
		boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
		// Three cases: a non-editable summary returns true for a save without doing anything; a
		// non-editable summary on validate runs the operation as an external interface or through
		// the runtime service and throws KDBizException on failure; an editable summary runs it on
		// the bill rebuilt from the dynamicObjectInfo custom parameter.
		if (!setEditable && isSaveBill) {
			return true;
		} else if (!setEditable && !isSaveBill) {
			if (ExternalInterfaceUtil.isValidValue(operation)) {
                DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
                return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
            }

			variable.put("ignoreIdempotent", String.valueOf(true));
			OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId), operation, variable);
			if (!ret.isSuccess()) {
				throw new KDBizException(ret.getMessage());
			}

			return true;
		} else {
			String dynamicObjectInfo = (String)this.getView().getFormShowParameter().getCustomParam("dynamicObjectInfo");
			// Without dynamicObjectInfo nothing runs and true is returned.
			if (WfUtils.isNotEmpty(dynamicObjectInfo)) {
				DynamicObject editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, entityNumber);
				DynamicObject billInfo = ApprovalPluginUtil.initBillInfo(businesskey, entityNumber, editBillInfo, mobileConfig);
				if (ExternalInterfaceUtil.isValidValue(operation)) {
					return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
				} else {
					OperateOption options = OperateOption.create();
					// These options match invokeBillOperation: rights check granted, non-strict
					// mode, and standard CA signing and verification cancelled; a failed result
					// throws KDBizException with its message.
					options.setVariableValue("ishasright", String.valueOf(true));
					options.setVariableValue("isStrict", String.valueOf(false));
					options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
					options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));
					OperationResult ret = OperationServiceHelper.executeOperate(operation, entityNumber, new DynamicObject[]{billInfo}, options);
					if (!ret.isSuccess()) {
						throw new KDBizException(ret.getMessage());
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * For an editable bill summary (realFormKey ending with $) it copies the editable field values
	 * from the summary page into the stored bill and writes that bill as JSON into customParam
	 * under dynamicObjectInfo, the same key invoteBillOperateForBillSummary reads.
	 */
	protected void initBillSummaryBillInfo(Map<String, Object> customParam) {
		String realFormKey = (String)this.getPageCache().get("realFormKey");
        if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
            String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
            String businesskey = (String)this.getPageCache().get("businesskey");
            QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
            DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg", "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize", new QFilter[]{qfilter});
            boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
            if (setEditable) {
                String billType = mobileConfig.getString("billtype_id");
                DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, billType);
                // pageid is the summary page id that showBillPageForSummary cached when it opened
                // the form; its view supplies both the model and the page cache with the edited
                // JSON.
                String pageId = (String)this.getPageCache().get("pageid");
                IFormView view = this.getView().getView(pageId);
                PageCache pageCache = (PageCache)view.getService(IPageCache.class);
                String dynamicObjectInfo = (String)pageCache.get("dynamicObjectInfo");
                DynamicObject editBillInfo = null;
                if (dynamicObjectInfo != null) {
                    editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
                }

                DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entries) {
                    boolean editable = object.getBoolean("editable");
                    if (editable) {
                        try {
                            String fieldkey = object.getString("fieldkey");
                            // Head fields take the summary page's model value; entry fields with
                            // one row take the model value too, and with two or more rows are
                            // copied row by row from the edited JSON by index.
                            if (object.getBoolean("isheadfield")) {
                                billInfo.set(fieldkey, view.getModel().getValue(fieldkey));
                            } else {
                                String entryKey = object.getString("entrylocation");
                                DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
                                if (datas.size() == 1) {
                                    ((DynamicObject)datas.get(0)).set(fieldkey, view.getModel().getValue(fieldkey));
                                } else if (datas.size() >= 2 && editBillInfo != null) {
                                    // several entry rows: copy the edited values row by row
                                    for(int i = 0; i < datas.size(); ++i) {
                                        ((DynamicObject)datas.get(i)).set(fieldkey, ((DynamicObject)editBillInfo.getDynamicObjectCollection(entryKey).get(i)).get(fieldkey));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A field that fails to copy is logged and skipped so the other fields
                            // still transfer.
                            logger.info(e.getMessage());
                        }
                    }
                }

                customParam.put("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
            }
        }
    }

	/**
	 * Mobile model forms (&mfm) report success without running anything; otherwise the operation
	 * is dispatched to the bill page's service app, logged against wf_task, and its result judged
	 * by ApprovalPluginUtil.getResultForBillOperation.
	 */
	private Boolean doBillOperation(String billPageId, String operation, Map<String, String> variable) {
		try {
			if (this.isMobileFormModel()) {
				return Boolean.TRUE;
			}
			Object result = this.invokeBillOperation(billPageId, operation, variable, false);
			WfUtils.addLog("wf_task", ResManager.loadKDString("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin", new Object[]{}), operation);
			return this.getResultForBillOperation(result, operation);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Calls invokeOperationFromService on the app that owns billPageId, adding workflow flags to
	 * the variables: entity, business key, terminal, WF=TRUE, logging, rights granted and CA sign
	 * and verify cancelled. An empty or null map is replaced by a new one, so callers passing null
	 * do not see the additions.
	 */
	private Object invokeBillOperation(String billPageId, String operation, Map<String, String> variable, boolean ignorewarnScene) {
		String appId = this.getView().getServiceAppId(billPageId);
		logger.info("ApprovalPluginNew invokeBillOperation :   " + operation + "_" + appId);

		if(WfUtils.isEmptyForMap(variable)){
			variable = new HashMap<String, String>();
		}
		variable.put("entitynumber", (String)this.getPageCache().get("entitynumber"));
		variable.put("businesskey", (String)this.getPageCache().get("businesskey"));
		variable.put("isPCShow", (String)this.getPageCache().get("isPCShow"));
		variable.put("ignoreAssignPerson", "true");
		variable.put("WF", "TRUE");
		variable.put("needlog", String.valueOf(true));
		variable.put("ishasright", String.valueOf(Boolean.TRUE));
		variable.put("cancle_standard_caSign", String.valueOf(true));
		variable.put("cancle_standard_caVerify", String.valueOf(true));
		// Any ignorewarn from the caller is dropped; in the normal scene data permission checks
		// are skipped and ignorewarn is taken from confirmCallBackIdForValidator<operation> when
		// cached, while extension buttons pass ignorewarnScene true and get neither.
		variable.remove("ignorewarn");
		if (!ignorewarnScene) {
			variable.put("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
			String ignorewarnStr = (String)this.getPageCache().get("confirmCallBackIdForValidator" + operation);
			if (null != ignorewarnStr) {
				variable.put("ignorewarn", ignorewarnStr);
			}
		}
		Object result = DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(), "invokeOperationFromService", new Object[]{billPageId, operation, variable});
		return result;
	}

	private Boolean getResultForBillOperation(Object result, String operation) {
		return ApprovalPluginUtil.getResultForBillOperation(result, operation, this.getView(), this.getClass().getTypeName());
	}

	/**
	 * Forwards client actions returned under actionResult to the bill page through a
	 * sendDynamicFormAction action. Null or non-map results are only logged.
	 */
	private void sendActionResultForBillOperation(Object result, String billPageId) {
		logger.info("ApprovalPluginNew actionResult :   " + SerializationUtils.toJsonString(result));
		if(null == result){
			return;
		}
		if(!(result instanceof Map)){
			logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
			return;
		}
		try {
			Map<String, Object> map = (Map<String, Object>) result;
			List<Object> actionResult = (List<Object>) map.get("actionResult");
			if(actionResult != null && actionResult.size() > 0) {
				HashMap arg = new HashMap();
				arg.put("pageId", billPageId);
				arg.put("actions", actionResult);
				((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg);
			}
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * 获取提交数据
     */
    private Map<String, Object> getSubmitData(JSONObject args) {
        // Turns the client JSON into engine variables and validates participant choices. For
        // non-terminate decisions each next-node row has a value such as
        // 101、102、_and_nodeA_and_false; the part before the first _and_ loses its trailing
        // separator and becomes 101,102 for nodeA. Validation problems return early with an error
        // entry, and empty participants may add confirmTips instead.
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
        boolean subscribeSign = args.getBoolean("subscribeSign");
        // Index 2 of checkedValue is the audit type, with "null" meaning none, so the value must
        // have at least three parts.
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        Object isauthallow = args.get("denyConfirm");
        //审批意见控制
        Object mustInputObj = args.get("mustInputForApprovalMsg");
        // mustInputForApprovalMsg must be present in args; when it is true, a missing or empty
        // localized message returns an error entry.
        if ((Boolean) mustInputObj && (null ==
                auditMessage || (null != auditMessage && WfUtils.isEmpty(auditMessage.getLocaleValue())))) {
            variables.put("error", ResManager.loadKDString("请填写审批意见。", "ApprovalPluginNew_19",
                    "bos-wf-formplugin", new Object[0]));
            return variables;
        }

        // A missing zh_CN text is set to empty so the message always has that locale.
        if (null != auditMessage && null == auditMessage.getLocaleValue_zh_CN()) {
            auditMessage.setLocaleValue_zh_CN("");
        }
        Map<String, List<String>> nodeInfo = new LinkedHashMap<>();
        Boolean isPCShow = true;
        if (args.get("isPCShow") != null) {
            isPCShow = Boolean.valueOf((String) args.get("isPCShow"));
        }
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        List<Map<String, Object>> dataItems = new ArrayList<>();
        long cuttentTime = System.currentTimeMillis();
        if (!"terminate".equals(auditType)) {
            String argForDataItems = args.getString("dataItems");
            // An empty dataItems payload is rebuilt by the two page subclasses that can do it;
            // other classes keep an empty list and skip the participant checks.
            if (argForDataItems == null || "[]".equals(argForDataItems) || "{}".equals(argForDataItems)) {
                if (this instanceof ApprovalPagePluginNew) {
                    dataItems = ((ApprovalPagePluginNew) this).buildDateItem();
                } else if (this instanceof ApprovalDealPageMobilePluginNew) {
                    dataItems = ((ApprovalDealPageMobilePluginNew) this).buildDateItem();
                }
            }
            if (WfUtils.isNotEmpty(argForDataItems) || !dataItems.isEmpty()) {
                if (dataItems.isEmpty()) {
                    // Otherwise the rows come from the client's JSON.
                    dataItems = SerializationUtils.fromJsonString(args.getString("dataItems"), List.class);
                }
                if (dataItems.size() != 0) {
                    StringBuilder validAllowNextPersonTips = new StringBuilder();
                    StringBuilder checkParticipantEmpty = new StringBuilder();
                    StringBuilder checkParticipantSingle = new StringBuilder();
                    String nextNodeType = null;
                    boolean isPersonNotExist = true;
                    for (Map<String, Object> data : dataItems) {
                        isPersonNotExist = true;
                        // isPersonNotExist stays true unless user ids were found for the row.
                        if (!WfUtils.isEmptyString(data.get("nextDealPersonValue"))) {
                            nextDealPerson = data.get("nextDealPersonValue").toString();
                            logger.info("nextDealPerson:" + nextDealPerson);
                            nextDealPersons = nextDealPerson.split("、");
                            personNum = nextDealPersons.length;
                            if (0 != personNum) {
                                nextDealPersonNumber = nextDealPerson.split("_and_")[0];
                                //校验参与人为空
                                Boolean isEmptyParticipant = (Boolean) data.get("isemptyparticipant");
                                // A row flagged isemptyparticipant without ids joins the
                                // empty-participant error and is not recorded; a single-person row
                                // with more than one id, below, joins the single-person error in
                                // the same way.
                                if (isEmptyParticipant && nextDealPersonNumber.length() == 0) {
                                    String nextNodeName = (String) data.get("nextNodeText");
                                    // Node names are joined with '、', e.g. nodes A then B give
                                    // A、B.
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
                                    userIds = nextDealPersonNumber.substring(0, nextDealPersonNumber.length() - 1)
                                            .replaceAll("、", ",");

                                    String[] userArray = userIds.split(",");
                                    //增加节点是否为单人审批处理
                                    Boolean isSinglePersonAssign = (Boolean) data.get("issinglepersonassign");
                                    // Example: ids 101,102 on a node flagged issinglepersonassign
                                    // make two entries, so the node goes into the single-person
                                    // error.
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

                                    // nodeInfo maps node id to its user ids for dynamic
                                    // assignment, and nextNodeDealPersonList keeps nodeId and
                                    // userIds pairs sent as nextnodedealperson.
                                    nodeId = nextDealPerson.split("_and_")[1];
                                    nodeInfo.put(nodeId, Arrays.asList(userArray));
                                    dynParticipantMap.put("nodeId", nodeId);
                                    dynParticipantMap.put("userIds", userIds);
                                    nextNodeDealPersonList.add(dynParticipantMap);
                                }
                            }
                        }
                        // Rows without a chosen person are checked only when denyConfirm is
                        // absent. For audit-type nodes that do not allow zero participants, way
                        // empty is a hard error; otherwise the node name is collected for a
                        // confirmation unless the user has already confirmed.
                        if (isPersonNotExist && isauthallow == null) {
                            nextNodeType = (String) data.get("nextNodeType");
                            if (WfUtils.isAuditTypeNode(nextNodeType)) {
                                String way = getPageCache().get("allowNextPersonWayAssign");
                                if (!allowNoneParticipant((String) data.get("nextNodeValue"))) {
                                    if ("empty".equals(way)) {
                                        String format = String.format(
                                                ResManager.loadKDString("%s节点参与人为空，请指定参与人。", "ApprovalPluginNew_51", "bos-wf-formplugin", new Object[0])
                                                , data.get("nextNodeText"));
                                        variables.put("error", format);
                                        return variables;
                                    }
                                    String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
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
                    // Collected names are wrapped in brackets, e.g. A、B becomes [A、B], before
                    // being formatted into the message.
                    if (checkParticipantEmpty.length() > 0) {
                        checkParticipantEmpty.insert(0, '[');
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

                    // The confirmation is skipped when the ignorenextnode setting is on; the
                    // substring drops the last character, the trailing '、' of the last appended
                    // suffix.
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
        // Dynamic assignment for the current node is built only for non-approve decisions, or when
        // participants were replaced (originalDatas) or a participantvariable is cached. Priority
        // is participantvariable, then mobile node choices, then reject choices on PC.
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

        // Reject decisions with a target node send their choices as <target
        // lowercased>rejectParticipant; otherwise dynParticipant, keyed by current node and then
        // next node id, goes under <current node lowercased>assignparticipant.
        if (("reject".equals(auditType) || "forceReject".equals(auditType))
                && WfUtils.isNotEmpty(nextNodeNumber)
                && CollectionUtil.isNotEmpty(nextNodeDealPersonList)) {
            variables.put((nextNodeNumber.toLowerCase() + "rejectParticipant"), SerializationUtils.toJsonString(nextNodeDealPersonList));
        } else {
            if (0 != dynParticipant.size()) {
                variables.put((taskDefinitionKey.toLowerCase() + "assignparticipant"), SerializationUtils.toJsonString(dynParticipant));
            }
        }

        variables.put("auditNumber", auditNumber);
        // auditName is the localized name setApprovalDecisionsByInit stored under the decision
        // number in decisionsInfoMap.
        variables.put("auditName", getAuditNameByNumber(auditNumber));
        variables.put("auditType", auditType);
        variables.put("auditMessage", auditMessage);
        cuttentTime = System.currentTimeMillis();
        List<HistoricAttachmentEntity> procAttachInfos = getAttachmentInfos("process_attachment");
        // Null means an upload is still running; doSubmitData treats that as a failed check.
        if (null == procAttachInfos) {
            return null;
        }
        logger.info("getSubmitData getAttachmentInfos verify cost:"
                + (System.currentTimeMillis() - cuttentTime) + "ms");
        if (WfUtils.isNotEmptyForCollection(procAttachInfos)) {
            variables.put("procAttachInfos", SerializationUtils.toJsonString(procAttachInfos));
        }

        if (subscribeSign) {
            variables.put("subscribeSign", subscribeSign);
        }
        //驳退标识符传参
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            variables.put("nextNodeId", nextNodeNumber);
            variables.put("dynType", "dynReject");
            // Reject decisions send the chosen target as nextNodeId; reject-and-go-back data is
            // added for reject on any AuditTask and for forceReject only on YunzhijiaTask nodes,
            // the same split showRejectBackToNode uses.
            AuditTask auditTask = (AuditTask) getAuditTaskElements();
            if (auditTask != null && ("reject".equals(auditType)
                    || ((Object) auditTask instanceof YunzhijiaTask && "forceReject".equals(auditType)))) {
                variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
                // rejectbacktonode is the model field inside the panel that showRejectBackToNode
                // shows or hides.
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
                variables.put((String) params.get("changkey"), senstiveFieldInfoStr);
            }
        }
        return variables;
    }


    /**
     * True only when the node exists, has an allow-next-person model, and that model is set to
     * apply when matched.
     */
    protected boolean AllowNextPersonSettingStatus(AuditTask elements) {
        if (elements == null) return false;
        AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
        if (allowNextPersonSettingModel == null) return false;
        return allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
    }

	
	  
	/**
	 * 获取下一步流程节点
	 */
	@SuppressWarnings({ "unchecked" })
	protected Map<String, Object> getNextUserTaskNode(String auditType, String auditNumber, AuditTask elements,
			String businesskey, Long taskid,TaskInfo taskInfo) {
		// Asks TaskService for the next nodes a decision leads to and turns each into a row map
		// for the page: node id, name, type, person ids and names, avatar and flags. Each row is
		// cached under <auditNumber><nodeId> plus a recall copy, the whole result under
		// <auditNumber>pcMode, and the row keys are appended to currentNodeForNextDealPersonItems;
		// it also decides whether the user may pick next participants.
		Map<String, String> cacheMap = new HashMap<String, String>();
		// 获取下一处理人，有可能返回的是一个notifyTask节点
		Map<String, Object> mapParam = new HashMap<String, Object>();
		// 获取是否有云之家节点
		boolean isYunzhijiaTask = false;
		boolean isOpenAfterParticipant = false;
		String personScene = "";
		// 获取指定下一处理人的方式
		String presonWay = "";
		// 是否指定下一处理人
		if (null != elements) {
			// When the node allows choosing next persons, way, scene and assign value are cached
			// for getSubmitData, isAllowNextPerson and later requests.
			AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
			if (null != allowNextPersonSettingModel) {
				isOpenAfterParticipant = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
				if (isOpenAfterParticipant) {
					AllowNextPersonSetting allownextpersonsetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
					presonWay = allownextpersonsetting.getAllowNextPersonWayAssign();
					personScene = allownextpersonsetting.getAllowNextPersonScene();
					getPageCache().put("allowNextPersonWayAssign", presonWay);
					getPageCache().put("allowNextPersonScene", personScene);
					getPageCache().put("sceneNextNodeAssignValue",allownextpersonsetting.getSceneNextNodeAssignValue());
				}
			}
		}
		Boolean isEndEvent = false;
		List<Map<String, Object>> dataItems = new ArrayList<>();
		String nextNodeValue = null;
		String nextNodeText = null;
		String nextNodeType = null;
		String nextDealPersonValue = null;
		String nextDealPersonText = null;
		StringBuilder nextDealPersonValueSb = null;
		StringBuilder nextDealPersonValueMsg = null;
		StringBuilder nextDealPersonTextMsg = null;
		String avatar = null;
		Map<String, Object> nextUserTaskNode = null;
		List<String> currentNodeForNextDealPersonItems = null;
		List<String> isChangePersonByNodeList = new ArrayList<>();
		// The item list accumulates across decisions: an existing cached list is reloaded and
		// extended, not replaced.
		if (null == getPageCache().get("currentNodeForNextDealPersonItems")) {
			currentNodeForNextDealPersonItems = new ArrayList<>();
		} else {
			currentNodeForNextDealPersonItems = (List<String>) SerializationUtils
					.fromJsonString(getPageCache().get("currentNodeForNextDealPersonItems"), List.class);
		}
		mapParam = new HashMap<>();
		mapParam.put("auditType", auditType);
		mapParam.put("auditNumber", auditNumber);
		// The engine call uses taskInfo when it is given, otherwise businesskey and taskid.
		mapParam.put("isPreAssign", true);
		logger.info("ApprovalPluginNew getNextUserTaskNode businesskey:"+businesskey+"；taskid:"+taskid+"；mapParam:"+mapParam);
		TaskService taskService = super.getTaskService();
		
		List<Map<String, Object>> nextUserTaskNodeList = new ArrayList<>();
		// The set holds one entry per distinct map, in list order. The loop runs once per distinct
		// entry and reads the entries from the set, in that order.
		Set<Map<String, Object>> nextUserTaskNodeFilter = new LinkedHashSet<>();
		try {
			if (taskInfo!=null) {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, taskInfo,mapParam);
			}else {
				nextUserTaskNodeList = taskService.getNextUserTaskNode(elements, businesskey, taskid, mapParam);
			}
			if (nextUserTaskNodeList!=null && nextUserTaskNodeList.size()>0) {
				for (Map<String,Object> nextUserTask : nextUserTaskNodeList) {
					nextUserTaskNodeFilter.add(nextUserTask);
				}
			}
		} catch (Exception e) {
			logger.info("ApprovalPluginNew getNextUserTaskNode Exception:"+e.getMessage());
			// Errors are logged and swallowed, leaving an empty result; only the process-design
			// error code is shown to the user.
			if (e instanceof KDException) {
				if (WFErrorCode.getNextNodeErrorProcessDesigenEr().equals(((KDException) e).getErrorCode())) {
					this.getView().showErrorNotification(((KDException) e).getMessage());
				}
			}
		}
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeFilter:"+nextUserTaskNodeFilter);
		logger.info("ApprovalPluginNew getNextUserTaskNode nextUserTaskNodeList:"+nextUserTaskNodeList);
		boolean matchNextParticipantWay = false;
		boolean editParticipant = false;
		// An empty list, or a first entry of type notFindNode, means no reachable node: no rows
		// are built and choosing next persons is turned off.
		if ((nextUserTaskNodeList != null && !nextUserTaskNodeList.isEmpty()) && (nextUserTaskNodeList.get(0).get("type") == null 
				|| !"notFindNode".equals(nextUserTaskNodeList.get(0).get("type")))) {
			// 驳回时关闭指定下一处理人功能
			if ("reject".equals(auditType)||"forceReject".equals(auditType)) {
				// Reject and forceReject never allow choosing next persons.
				isOpenAfterParticipant = false;
			}
			List<Map<String, Object>> nextNodeParticipantInfo = new ArrayList<>(nextUserTaskNodeFilter.size());
			List<Map<String, Object>> distinctNextUserTaskNodes = new ArrayList<>(nextUserTaskNodeFilter);
			for (int i = 0; i < nextUserTaskNodeFilter.size(); i++) {
				Map<String, Object> nextNodeInfo = new LinkedHashMap<>();
				nextNodeValue = null;
				nextNodeText = null;
				nextNodeType = null;
				nextDealPersonValue = null;
				nextDealPersonText = null;
				avatar = null;
				isYunzhijiaTask = false;
				nextDealPersonValueSb = new StringBuilder();
				nextDealPersonValueMsg = new StringBuilder();
				nextDealPersonTextMsg = new StringBuilder();
				nextUserTaskNode = distinctNextUserTaskNodes.get(i);
				Object nextNode = nextUserTaskNode.get("nextNode");
				Boolean isSinglePersonAssign = false;
				Boolean isEmptyparticipant = false;
				// By node type: a UserTask gives id, name and type; audit-type nodes or the assign
				// scene make participants editable; an AuditTask's strategy gives the single and
				// empty flags when choosing is on; a YunzhijiaTask with voteOnProportion sets the
				// row's vote flag; CallActivity and EndEvent count as end rows; AutoTask and
				// NotifyTask only give their labels.
				if (null != nextNode) {
					// 下一个支持的节点决定是否编辑参与人(包括自定义和参与人策略)，存在节点变更的情况
					// 节点判断是否是单一用户人工环节
					if (UserTask.class.isAssignableFrom(nextNode.getClass())) {
						UserTask userTask = (UserTask) nextNode;
						nextNodeValue = userTask.getId();
						nextNodeText = userTask.getName();
						nextNodeType = userTask.getType();
					}
					if (WfUtils.isAuditTypeNode(nextNodeType) || "assign".equals(personScene)) {
						editParticipant = true;
					}
					if(AuditTask.class.isAssignableFrom(nextNode.getClass())&&isOpenAfterParticipant) {
						AuditTask auditTask = (AuditTask) nextNode;
						ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
						if (participantStrategy!=null) {
							isSinglePersonAssign = participantStrategy.isSingleParticipant();
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					// 云之家节点判断
					if (YunzhijiaTask.class.isAssignableFrom(nextNode.getClass())) {
						YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) nextNode;
						if ("voteOnProportion".equals(yunzhijiaTask.getBusinessModel())) {
							isYunzhijiaTask = true;
						}
						
						ParticipantStrategy participantStrategy = yunzhijiaTask.getParticipantStrategy();
						if (participantStrategy!=null&&isOpenAfterParticipant) {
							isEmptyparticipant = participantStrategy.isEmptyParticipant();
						}
					}
					// 子流程无人可动态指定
					if (CallActivity.class.isAssignableFrom(nextNode.getClass())) {
						CallActivity callActivity = (CallActivity) nextNode;
						nextNodeValue = callActivity.getId();
						nextNodeText = callActivity.getName();
						nextNodeType = callActivity.getType();
						isOpenAfterParticipant = false;
						// isEndEvent and isOpenAfterParticipant are declared outside the loop, so
						// once a call activity or end event sets them they stay set for the rows
						// that follow.
						isEndEvent = true;
					}
					if (EndEvent.class.isAssignableFrom(nextNode.getClass())) {
						EndEvent event = (EndEvent) nextNode;
						nextNodeValue = event.getId();
						nextNodeText = event.getName();
						nextNodeType = event.getType();
						isEndEvent = true;
						// At an end event participants are editable only in the assign scene with
						// a non-empty assign value.
						AllowNextPersonSettingModel allowNextPersonSettingModel = elements.getAllowNextPersonSettingModel();
						if (allowNextPersonSettingModel!=null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch() 
								&& allowNextPersonSettingModel.getAllowNextPersonSetting()!=null 
								&& "assign".equals(allowNextPersonSettingModel.getAllowNextPersonSetting().getAllowNextPersonScene()) 
								&& WfUtils.isNotEmpty(allowNextPersonSettingModel.getAllowNextPersonSetting().getSceneNextNodeAssignValue())) {
							editParticipant = true;
						}else {
							editParticipant = false;
						}
					}else if (AutoTask.class.isAssignableFrom(nextNode.getClass()) || NotifyTask.class.isAssignableFrom(nextNode.getClass())) {
						nextNodeText = ((FlowNode) nextNode).getName();
						nextNodeType = ((FlowNode) nextNode).getType();
						nextNodeValue = ((FlowNode) nextNode).getId();
					}
					FlowNode node = (FlowNode) nextNode;
					// A joining node that waits for all incoming branches replaces the label with
					// its own name and type.
					if (node.getJoin() !=null && node.getJoin() && "enterwhenallarrive".equals(node.getInSet())) {
						//存在会签系列的自动节点，走到会签节点，就无需显示自动节点
						nextNodeText = node.getName();
						nextNodeType = node.getType();
					}
				} else {
					// Without a node object the row shows the engine's reason text and the raw
					// nextNodeId.
					nextNodeText = (String) nextUserTaskNode.get("reason");
					nextNodeValue = (String) nextUserTaskNode.get("nextNodeId");
				}

				// Each row key _and_<nodeId>_and_<vote flag> starts as not changed and is listed
				// in isChangePersonByNodeList.
				cacheMap.put("_and_" + nextNodeValue + "_and_" + isYunzhijiaTask, "false");
				isChangePersonByNodeList.add("_and_"+nextNodeValue+"_and_"+isYunzhijiaTask);
				DynamicObjectCollection collection = (DynamicObjectCollection) nextUserTaskNode.get("users");
				
				// In the only scene, way decides whether the current person count matches: empty
				// needs 0, mul more than 1, multiorempty either, allow always; one matching row is
				// enough to set the flag.
				if (collection!=null&&isOpenAfterParticipant&&"only".equals(personScene)) {
					if ("empty".equals(presonWay)&&collection.size()==0) {
						matchNextParticipantWay = true;
					}else if ("mul".equals(presonWay)&&collection.size()>1) {
						matchNextParticipantWay = true;
					}else if ("multiorempty".equals(presonWay)&&(collection.size()==0||collection.size()>1)) {
						matchNextParticipantWay = true;
					}else if ("allow".equals(presonWay)){
						matchNextParticipantWay = true;
					}
				}
				// 为每个节点存储处理人信息
				logger.info("得到下一步处理人"+collection);
				StringBuilder nextDealPersonTextBySetting = new StringBuilder();
				List<Long> participantInfo = new ArrayList<>();
				// Ids and names are joined with a trailing '、', e.g. users 101 and 102 give
				// 101、102、; a per-user display text from the engine, when present, replaces the
				// names. The avatar is the first picture found, else the user-info avatar, else
				// the NOBODY picture; rows without users keep a null avatar.
				if (null != collection && !collection.isEmpty()) {
					for (DynamicObject obj : collection) {
						nextDealPersonValue = obj.getString("id");
						participantInfo.add(Long.valueOf(nextDealPersonValue));
						nextDealPersonText = obj.getString("name");
						if (WfUtils.isEmpty(avatar)) {
							avatar = obj.getString("picturefield");
						}
						nextDealPersonValueSb.append(nextDealPersonValue).append('、');
						nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
						nextDealPersonTextMsg.append(nextDealPersonText).append('、');
						if (WfUtils.isNotEmpty(((ILocaleString) nextUserTaskNode.get(nextDealPersonValue)))) {
							nextDealPersonTextBySetting.append(
									((ILocaleString) nextUserTaskNode.get(nextDealPersonValue)).getLocaleValue())
									.append('、');
						}
						if (WfUtils.isEmpty(avatar)) {
							Map<String, Object> userInfo = taskService.getUserInfosByUserId(Long.valueOf(nextDealPersonValue));
							if (WfUtils.isNotEmptyForMap(userInfo)) {
								Object avatarObj = userInfo.get("avatar");
								if (WfUtils.isNotEmptyString(avatarObj)) {
									avatar = avatarObj.toString();
								}
							}
						}
					}
					if (WfUtils.isEmpty(avatar)) {
						avatar = PictureResourceEnum.NOBODY.getValue();
					}
				}
				
				// 审批时记录下一节点信息
				if ("approve".equals(auditType)) {
					// Approve decisions also keep node and participant ids under
					// nextparticipantinfo<auditNumber>, rewritten after each row with the list
					// built so far.
					nextNodeInfo.put("nextnodeid", nextNodeValue);
					nextNodeInfo.put("nextnodetext", nextNodeText);
					nextNodeInfo.put("nextnodetype", nextNodeType);
					nextNodeInfo.put("nextparticipant", participantInfo);
					nextNodeParticipantInfo.add(nextNodeInfo);
					getPageCache().put("nextparticipantinfo" + auditNumber,
							SerializationUtils.toJsonString(nextNodeParticipantInfo));
				}
				
				// nextDealPersonValue becomes ids_and_node_and_flag, e.g.
				// 101、102、_and_nodeA_and_false, the format getSubmitData and
				// setCloseModifyPageDataItems parse, while nextDealPersonValueSb keeps only the
				// ids.
				nextDealPersonValueMsg.append("_and_").append(nextNodeValue).append("_and_").append(isYunzhijiaTask);
				mapParam = new HashMap<>();
				mapParam.put("nextNodeValue", nextNodeValue);
				mapParam.put("nextNodeText", nextNodeText);
				mapParam.put("nextNodeType", nextNodeType);
				mapParam.put("nextDealPersonValueSb", nextDealPersonValueSb.toString());
				mapParam.put("nextDealPersonValue", nextDealPersonValueMsg.toString());
				mapParam.put("nextDealPersonText", nextDealPersonTextMsg.toString());
				if (WfUtils.isNotEmpty(nextDealPersonTextBySetting.toString())) {
					mapParam.put("nextDealPersonText", nextDealPersonTextBySetting.toString());
				}
				mapParam.put("avatar", avatar);
				mapParam.put("isEndEvent", isEndEvent);
				mapParam.put("issinglepersonassign", isSinglePersonAssign);
				mapParam.put("isemptyparticipant", isEmptyparticipant);
				cacheMap.put(auditNumber + nextNodeValue, SerializationUtils.toJsonString(mapParam));
				cacheMap.put(auditNumber + nextNodeValue + "recall", SerializationUtils.toJsonString(mapParam));
				currentNodeForNextDealPersonItems.add(auditNumber + nextNodeValue);
				dataItems.add(mapParam);
			}
		}else {
			//没有获取到下一节点时不开放指定下一处理人
			isOpenAfterParticipant = false;
		}
		cacheMap.put("currentNodeForNextDealPersonItems",
				SerializationUtils.toJsonString(currentNodeForNextDealPersonItems));
		cacheMap.put("isChangePersonByNodeList",
				SerializationUtils.toJsonString(isChangePersonByNodeList));
		mapParam = new HashMap<>();
		mapParam.put("dataItems", dataItems);
		// The participant-selection visibility drives the imageap_showchoosepage image; for
		// approve it is also cached as isshoworhidepariticipant and cardEntryClick.
		Boolean isShowOrHidePariticipant = calcShowOrHideParticipant(elements, taskInfo, isOpenAfterParticipant, editParticipant, personScene, matchNextParticipantWay);
		this.getView().setVisible(isShowOrHidePariticipant, "imageap_showchoosepage");
		if ("approve".equals(auditType)) {
			getPageCache().put("isshoworhidepariticipant", String.valueOf(isShowOrHidePariticipant));
			cacheMap.put("cardEntryClick", null == isShowOrHidePariticipant ? "false" : isShowOrHidePariticipant.toString());
		}
		mapParam.put("isShowHref", isShowOrHidePariticipant);
		// The final map, dataItems plus isShowHref, is cached under <auditNumber>pcMode, which
		// getNextNodeData reuses and fireCustomEvent reads.
		cacheMap.put(auditNumber + "pcMode", SerializationUtils.toJsonString(mapParam));
		if (WfUtils.isNotEmptyForMap(cacheMap)) {
			getPageCache().put(cacheMap);
		}
		return mapParam;
	}
	
	/**
	 * Decides whether the user may pick next participants. If the node sets reassign and a
	 * finished history activity of this node exists for the bill, selection stays hidden.
	 * Otherwise it shows only when choosing is on and participants are editable, and either the
	 * only scene matched its way or the assign scene runs on PC.
	 */
	private Boolean calcShowOrHideParticipant(AuditTask elements, TaskInfo taskInfo, boolean isOpenAfterParticipant, boolean editParticipant,
			String personScene, boolean matchNextParticipantWay) {
		Boolean isShowOrHidePariticipant = false;
		if (taskInfo == null) {
			String taskId = getPageCache().get("taskid");
			if (WfUtils.isNotEmpty(taskId)) {
				TaskService taskService = ((WorkflowService) ServiceFactory
						.getService(WorkflowService.class)).getTaskService();
				// Without taskInfo the to-handle task is loaded by the cached taskid.
				taskInfo = taskService.findTaskByIdAndType(Long.valueOf(taskId), "toHandle");
			}
		}
		if (taskInfo!=null&&elements!=null&&elements.getAllowNextPersonSettingModel() != null
				&& elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting() != null
				&& elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson() != null
				&& elements.getAllowNextPersonSettingModel().getAllowNextPersonSetting().getReAssignPerson()) {
			QFilter q1 = new QFilter("businessKey", "=", taskInfo.getBusinessKey());
			QFilter q2 = new QFilter("activityId", "=", elements.getId());
			QFilter q3 = new QFilter("endTime", "is not null", null);
			boolean exists = QueryServiceHelper.exists("wf_hiactinst", new QFilter[] { q1, q2, q3 });
			if (exists) {
				return isShowOrHidePariticipant;
			}
		}
		if (isOpenAfterParticipant&&editParticipant) {
			if ("only".equals(personScene)&&matchNextParticipantWay) {
				isShowOrHidePariticipant = true;
			}else if ("assign".equals(personScene)) {
				String isPCShow = getPageCache().get("isPCShow");
				if (isPCShow!=null && Boolean.parseBoolean(isPCShow)) {
					isShowOrHidePariticipant = true;
				}else {
					isShowOrHidePariticipant = false;
				}
				
			}else {
				isShowOrHidePariticipant = false;
			}
		}else {
			isShowOrHidePariticipant = false;
		}
		return isShowOrHidePariticipant;
	}
	

	/**
	 * 获取反馈意见
	 */
	public List<Map<String, Object>> getFeedbackInfo() {
		// Reads all feedback of the cached process instance through the task service.
		String processInstanceId = getPageCache().get("processInstanceId");
		TaskService taskService = super.getTaskService();
		List<Map<String, Object>> feedbackInfos = taskService.getFeedbackInfosByProcessInstanceId(processInstanceId);
		return feedbackInfos;
	}
	
	/**
	 * 保存反馈意见
	 */
	public void saveFeedbackInfo(ILocaleString feedbackMsg) {
		// processInstanceId must be numeric in the cache; the feedback is saved with both the bill
		// key and the instance id.
		HashMap<String,Object> customParam=new HashMap<>();
	  customParam.put("businesskey", getPageCache().get("businesskey"));
	  customParam.put("processInstanceId", Long.parseLong(getPageCache().get("processInstanceId")));
	  customParam.put("feedbackMsg", feedbackMsg);
	  getTaskService().saveFeedbackInfo(customParam);
	}

	/**
	 * 删除反馈意见
	 */
	public void deleteFeedbackInfoById(String feedbackId) {
		getTaskService().deleteFeedbackInfoById(feedbackId);
	}
	
	
	/**
	 * Returns the value's string form, or null for an empty map, a missing key or a null value.
	 */
	protected String getValueFromMap(Map<String, Object> map, String key) {
		if (WfUtils.isNotEmptyForMap(map)) {
			Object value = map.get(key);
			if (null != value) {
				return value.toString();
			}
		}
		return null;
	}
	
	/**
	 * 获取PageId，用于tabpage控制标签
	 */
	protected String getPageId(String taskId) {
		// A fresh page id for the task's tab is cached under hasCurrentPageTab<taskId>, so
		// hasCurrentPageTab can find and focus that tab later.
		String tabItemPageid = UUID.randomUUID().toString();
		getPageCache().put("hasCurrentPageTab" + taskId, tabItemPageid);
		return tabItemPageid;
	}

	/**
	 * 判断当前页面是否已打开
	 */
	protected boolean hasCurrentPageTab(String taskId) {
		// Focuses the tab when its view still exists and returns true; a stale id is removed so
		// the next open creates a new tab.
		String pageId = getPageCache().get("hasCurrentPageTab"+taskId);
		if (WfUtils.isNotEmpty(pageId)) {
			IFormView formView = this.getView().getViewNoPlugin(pageId);
			if (formView != null) {
				formView.activate();
				this.getView().sendFormAction(formView);
				return true;
			} else {
				getPageCache().remove("hasCurrentPageTab" + taskId);
			}
		}
		return false;
	}

	/**
	 * 获取选中行数据
	 */
	protected DynamicObject getSelectRowData(String entryEntityName)  {
		// Returns the entry row under the grid's focus, or null when there is no grid or no
		// focused row (-1).
		AbstractGrid grid = this.getView().getControl(entryEntityName);
		if (grid != null) {
			int row = grid.getEntryState().getFocusRow();
			logger.info("getSelectRowData -- row:"+row);
			if (row > -1) {
				IDataModel model = this.getModel();
                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.get(entryEntityName);
                logger.info("getSelectRowData -- entrys:"+entrys);
                return (DynamicObject) entrys.get(row);
			}
		}
		return null;
	}

    /**
     * Uses the cached <auditNumber>pcMode result unless add-sign is marked or auditCacheUnUsable
     * is "true"; then it recomputes with the context node, or the cached node when context is
     * null. Example: after showAddSignPageMobile marks the cache stale, the next call recomputes
     * once and later calls reuse the fresh cache.
     */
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
            // The cached map has the same shape as getNextUserTaskNode's result: dataItems and
            // isShowHref.
            nextUserTaskNodeMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(auditNumberCache, Map.class);
        } else {
            // 重新计算下一节点数据，并清除失效标记
            nextUserTaskNodeMap = getNextUserTaskNode(auditType, auditNumber,
                    context == null ? (AuditTask) getAuditTaskElements() : (AuditTask) context.getFlowElement(),
                    this.getPageCache().get("businesskey"),
                    Long.valueOf(this.getPageCache().get("taskid")),
                    context == null ? null : context.getTask());
            // Clearing the flag makes the recomputed result the valid cache again.
            this.getPageCache().remove("auditCacheUnUsable");

        }
        return nextUserTaskNodeMap;
    }

    /**
     * 获取下一节点的实体数据
     */
    protected Map<String, Object> getNextNodeEntryEntityData(Map<String, Object> nextUserTaskNodeMap, String auditType, String auditNumber, TaskHandleContext context) {
        // Chooses the next-node rows the grid shows. Approve, and reject on nodes without dynamic
        // reject, show every row with the cached isShowHref, and a plain reject records the first
        // row as the current row. Dynamic reject and forceReject show one row, the previously
        // chosen current row or the first reachable one, linking to the others when more than one
        // remains.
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

        // The node is taken from the context when given, otherwise from the cache through
        // getAuditTaskElements.
        AuditTask auditTask = context == null ? (AuditTask) getAuditTaskElements() : (AuditTask) context.getFlowElement();
        if (nextNodeData != null && 0 < nextNodeData.size()) {
            //如果是同意，或是不支持动态驳回的驳回
            if (("approve".equals(auditType) || ("reject".equals(auditType) && !auditTask.isDynamicReject()))) {
                // These rows are the same list object stored in the input map.
                nextNodeMapList = nextNodeData;
                isShowHref = (Boolean) nextUserTaskNodeMap.get("isShowHref");//沿用下一节点数据中的显示链接标志
                if ("reject".equals(auditType)) {//不支持动态驳回时取第一条数据
                    cacheMap.put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeData.get(0)));//驳回当前行
                }
            } else if (("reject".equals(auditType) || "forceReject".equals(auditType))) {//支持动态驳回的驳回或强制驳回
                // Depending on configuration, nodes the process never passed through are dropped.
                List<Map<String, Object>> nextNodeDataList = filterUnFlowThrough(nextNodeData, Long.valueOf(this.getPageCache().get("processInstanceId")));//过滤掉未经过节点

                if (nextNodeRejectMap == null) {//如果之前没有保存数据信息
                    // filterUnFlowThrough never returns an empty list for non-empty input, because
                    // it adds a placeholder row when filtering removes everything.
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
                // Only the reject branches return the reachable list under dataItems; the approve
                // branch returns nextNodeMapList alone.
                getNextNodeMap.put("dataItems", nextNodeDataList);//可驳回的节点列表
            }
        }
        getNextNodeMap.put("isShowHref", isShowHref);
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

        // Packs approval inputs into the JSON submitData expects. mustInputForApprovalMsg and
        // isPCShow are not set here and must be added by the caller, as showSubmitDataForMob does.
        String nextNodeText = null;
        String auditType = checkedValue.split("_and_")[2].equals("null") ? null : checkedValue.split("_and_")[2];
        String auditNumber = checkedValue.split("_and_")[1].equals("null") ? null : checkedValue.split("_and_")[1];
        String nextNodeNumber = null;

        // For reject decisions the target node id and name come from the <auditNumber>_currentrow
        // entry; for other decisions they stay null.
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
        // Applies people returned from the choose-person page to one next-node row. The row is
        // found by the node id inside its value, taken from selectPersonIndex when cached or else
        // from the focused grid row; its old content is pushed for undo, and it is rebuilt with
        // new ids, display texts and avatar at the same index.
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
        // A cached selectPersonIndex is consumed once and removed.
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
        // Example: 101、_and_nodeA_and_false gives node id nodeA, and the substring from the first
        // _and_ keeps _and_nodeA_and_false to reattach later.
        String nodeValue = nextDealPersonValues.split("_and_")[1];
        int personValueIndex = nextDealPersonValues.indexOf("_and_");
        String nodeValues = nextDealPersonValues.substring(personValueIndex, nextDealPersonValues.length());
        // If no row matches, index stays 0 and selectData stays an empty map, so the first row is
        // the one replaced.
        for (Map<String, Object> data : dataItems) {
            if (data.get("nextNodeValue") != null && data.get("nextNodeValue").equals(nodeValue)) {
                selectData = data;
                index = dataItems.indexOf(data);
                break;
            }
        }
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
        // The participant display template of the target UserTask formats each person's text; it
        // is localized through the key built from the current task's definition key, and other
        // targets use an empty template.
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
            displayInfo = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), String
                            .format("%s.participant.displayInfo", task.getTaskDefinitionKey()),
                    displayInfoStr);
        }

        String entityNumber = this.getPageCache().get("entitynumber");
        // Each returned entry may hold comma-separated user ids; ids accumulate with '、', and
        // texts come from user names when position pre-computation is disabled, otherwise from the
        // repository's participant display values.
        for (Map<String, Object> returnDataMap : returnDataList) {
            nextDealPersonValue =
                    (null == returnDataMap.get("returnDataUserId")) ? "" : returnDataMap.get("returnDataUserId").toString();
            nextDealPersonText = (null == returnDataMap.get("returnDataUserName")) ? "" : returnDataMap.get("returnDataUserName").toString();
            nextDealPersonValueMsg.append(nextDealPersonValue).append('、');
            if (WfUtils.isNotEmpty(nextDealPersonValue)) {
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
            // The avatar comes from the first user id of the first non-empty entry. Later entries
            // are skipped once one has been read.
            if (null == avatar && WfUtils.isNotEmpty(nextDealPersonValue)) {
                avatar = (String) super.getTaskService()
                        .getUserInfosByUserId(Long.valueOf(nextDealPersonValue.split(",")[0])).get("avatar");
            }
        }
        if (null == selectData) {
            selectData = new HashMap<>();
        }
        // The new ids are followed by the saved _and_node_and_flag tail, restoring the format
        // getSubmitData parses.
        selectData.put("nextDealPersonValue", nextDealPersonValueMsg.append(nodeValues).toString());
        selectData.put("nextDealPersonText", nextDealPersonTextMsg.toString());
        if (WfUtils.isEmpty(avatar)) {
            avatar = PictureResourceEnum.NOBODY.getValue();
        }
        selectData.put("avatar", avatar);
        dataItems.add(index, selectData);

        // isShowRecall tells the page an undo is available.
        this.getPageCache().put("isShowRecall", "true");
        return dataItems;
    }

    private void setOriginalData(String nodeValue, Map<String, Object> selectData) {
        // Keeps one undo entry per node on a stack stored as JSON under originalDatas. The first
        // change of a node pushes node -> row before change; a later change of the same node moves
        // its existing entry to the top unchanged, so undo restores the row as it was before the
        // first change.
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
        // Undoes the latest node change: pops the top entry, puts its saved row back where the row
        // with the same node id is, and clears originalDatas and sets isShowRecall false when the
        // stack becomes empty. originalDatas must be cached, as setCloseModifyPageDataItems leaves
        // it.
        Stack<Map<String, Object>> originalDatas =
                (Stack<Map<String, Object>>) SerializationUtils
                        .fromJsonString(this.getPageCache().get("originalDatas"), Stack.class);
        Map<String, Object> originalMap = originalDatas.pop();
        String nodeValue = null;
        Map<String, Object> selectData = null;
        if (null != originalMap) {
            Set<java.util.Map.Entry<String, Object>> entrySet = originalMap.entrySet();
            if (null != entrySet) {
                // Each entry holds a single node key, so only the first key is taken.
                for (Map.Entry<String, Object> entry : entrySet) {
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
        // As in setCloseModifyPageDataItems, a node not found in the list means the row at index 0
        // is replaced.
        dataItems.remove(index);
        dataItems.add(index, selectData);
        Boolean isShowRecall = true;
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
        // Shows the vote progress panels only when asked and when the task is a YunzhijiaTask;
        // flags come from the page cache when param is empty, otherwise from param, which then
        // must contain both flags. The subscribe panel is hidden for back-to-back votes.
        if(isShowYunzhijiaPage){
            Boolean isYunzhijiaTask = null;
            Boolean isBackToBackVote = null;
            String parentTaskIdString = null;
            Long parentTaskId = null;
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
                this.getView().setVisible(!isBackToBackVote, new String[] { flexpanelap_subscribepanel });
                Label label = this.getControl(progresslabel);
                // The progress counts are read for the parent task, whose id must be numeric.
                parentTaskId = Long.parseLong(parentTaskIdString);
                Map<String, Integer> ParticipantAndApproverCount = this.getTaskService()
                        .getSignParticipantAndApproverCount(parentTaskId);
                if(label == null){
                    return;
                }
                // No approvers yet gives the first-approver text; otherwise the text shows
                // approvers over participants, e.g. 2/5.
                int approvaledUserCount = ParticipantAndApproverCount.get("approver");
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
        // Returns the text before the last separator, e.g. a、b、 gives a、b; a value without '、'
        // gives null.
        String realValue = null;
        int index = 0;
        if (value.contains("、")) {
            index = value.lastIndexOf(12289);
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
        // Maps the decision or action type to the next-node label: approve, reject (different
        // wording on YunzhijiaTask nodes), forceReject, and transfer, circulation, reminder and
        // coordinate types with their configured names; any other type sets a null text.
        Label labelap_nextnode = this.getControl(controlName);
        String title = null;
        if ("approve".equals(auditType)) {
            title = ResManager.loadKDString("下一步节点", "ApprovalPluginNew_5", "bos-wf-formplugin",new Object[0]);
        }
        else if ("reject".equals(auditType)) {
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


    /**
     * 功能描述：提交转交，成功时返回被转交人名称，失败时提示错误并返回null
     *
     * @param returnData        被转交人信息
     * @param taskid            任务id
     * @param transferopinion   转交意见
     * @param transferSubscribe 是否订阅
     * @return 被转交人名称
     */
    public String showSubmitTransfer(Map<String, Object> returnData, String taskid, ILocaleString transferopinion, Boolean transferSubscribe) {
        // Transfers the task to returnDataUserId on behalf of the current user and returns
        // returnDataUserName; on failure it shows the engine message or the stack trace and
        // returns null, which callers read as failure.
        String transfererId = returnData.get("returnDataUserId").toString();
        try {
            super.getTaskService().taskTransfer(Long.parseLong(taskid), Long.parseLong(transfererId),
                    transferopinion, transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), Boolean.FALSE);
            return returnData.get("returnDataUserName").toString();
        } catch (Exception ex) {
            if (ex instanceof WFEngineException) {
                getView().showErrorNotification(ex.getMessage());
            } else {
                getView().showErrMessage(WfUtils.getExceptionStacktrace(ex), ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
            }
        }
        return null;
    }


    /**
     * 设置审批记录组件
     *
     * @param parenttaskid 当前被加签的任务ID
     * @return {@link List}<{@link Map}<{@link String}, {@link Object}>> 审批记录初始化数据
     */
    protected List<Map<String, Object>> setApprovalRecordItems(Long parenttaskid) {
        // 获取加签任务的信息
        List<Map<String, Object>> approvalRecordChildren = super.getTaskService().getApprovalRecordItemsByParentTaskId(parenttaskid);

        // 声明审批记录组件数据
        List<Map<String, Object>> approvalRecordItems = new ArrayList<>();
        // 声明审批记录组件项数据，添加等待组
        Map<String, Object> approvalRecordItem = new HashMap<>();
        // Wraps the add-sign child records in one group keyed by the parent task id, with decision
        // type wait.
        approvalRecordItem.put("group", parenttaskid);
        approvalRecordItem.put("groupDecisionType", "wait");
        approvalRecordItem.put("children", approvalRecordChildren);
        approvalRecordItems.add(approvalRecordItem);
        return approvalRecordItems;
    }

    /**
     * 功能描述：拼接下一节点及处理人的显示文本（去掉末尾一个字符）
     *
     * @param map 下一节点信息
     * @return : java.lang.String
     */
    protected String getNextNodeEntryEntityText(Map<String, Object> map) {
        // Builds node-people text and drops its last character, the trailing '、' of the people
        // text; with no people the '-' is dropped instead, e.g. NodeA- gives NodeA and NodeA-Tom、
        // gives NodeA-Tom.
        String showText = null;
        StringBuilder showTextMsg = null;
        showTextMsg = new StringBuilder();
        showTextMsg.append(map.get("nextNodeText")).append('-');
        if (!WfUtils.isEmptyString(map.get("nextDealPersonText"))) {
            showTextMsg.append(map.get("nextDealPersonText"));
        }
        showText = (String) showTextMsg.toString().subSequence(0, showTextMsg.toString().length() - 1);
        return showText;
    }


    /**
     * 获取扩展按钮，未启用匹配时的扩展按钮时返回null
     *
     * @return
     */
    public List<ExtendBtn> getExtendBtns() {
        // Returns the node's extension buttons only when they are enabled for matching; the
        // current node must be a non-null AuditTask.
        AuditTask auditTask = (AuditTask) getAuditTaskElements();
        BtnModel btnModel = auditTask.getBtnModel();
        if (null != btnModel) {
            boolean extendBtnsWhenMatch = btnModel.isExtendBtnsWhenMatch();
            if (extendBtnsWhenMatch) {
                return btnModel.getExtendBtns();
            }
        }
        return null;
    }


    /**
     * 执行扩展按钮对应的单据操作
     *
     * @param operation
     */
    public void showExtenBtns(String operation) {
        // Runs the operation named after the last '.' of the button's operation, e.g. x.y.audit
        // gives audit, on the bill page, falling back to the hidden mobile page that
        // showMobileBillForExtendBtn opened. Returned client actions go to that page, and failures
        // are wrapped with the operation's localized name.
        try {
            String billPageId = getPageCache().get("billPageId");
            // 没有单据页面时，使用移动端为扩展按钮打开的单据页面
            if (WfUtils.isEmpty(billPageId)) {
                billPageId = getPageCache().get("billSummmaryForExtendBtn");
                if (WfUtils.isEmpty(billPageId)) {
                    getView().showErrorNotification(ResManager.loadKDString("缺少pageID，请确保该单据或基础资料存在“移动表单”。", "ApprovalPluginNew_53", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            }

            // ignorewarnScene is true here, so neither data-permission skipping nor a cached
            // ignorewarn is added.
            Object result = invokeBillOperation(billPageId, operation.substring(operation.lastIndexOf('.') + 1), null, true);
            sendActionResultForBillOperation(result, billPageId);

        } catch (Exception e) {
            Exception bizOperationException = new WFBizOperationException(e, WFErrorCode.businessOperationError(),
                    new Object[]{WfUtils.getOperationLocaleName(getPageCache().get("entitynumber"), operation)
                            .getLocaleValue(), e.getMessage()});

            dealWithException(bizOperationException, null);
        }
    }


    /**
     * 移动端显示单据和扩展按钮
     *
     * @param context
     */
    protected void showMobileBillForExtendBtn(TaskHandleContext context) {
        // 隐藏flex_forbillsummary
        getView().setVisible(Boolean.FALSE, new String[]{"flex_forbillsummary"});
        // flex_forbillsummary was hidden above before this configuration check, so a disabled
        // setting leaves it hidden and empty.
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()) {
            return;
        }

        // 判断是否是移动端的单据摘要单据，如果是单据摘要单据，配置扩展按钮
        String formkey = getPageCache().get("realFormKey");
        if (WfUtils.isNotEmpty(formkey)) {
            // Only bill summary keys, ending with $ or containing billSummary, on AuditTask nodes
            // with enabled, non-empty extension buttons open the <entity>_mob form.
            if (formkey.endsWith("$") || formkey.contains("billSummary")) {
                // 设置移动扩展操作按钮
                if (context.getFlowElement() instanceof AuditTask) {
                    AuditTask auditTask = (AuditTask) context.getFlowElement();
                    BtnModel btnModel = auditTask.getBtnModel();
                    if (btnModel != null) {
                        if (btnModel.isExtendBtnsWhenMatch() && !btnModel.getExtendBtns().isEmpty()) {
                            String entitynumber = getPageCache().get("entitynumber");
                            String businesskey = getPageCache().get("businesskey");
                            // The mobile form opens hidden in flex_forbillsummary with a fixed
                            // approval control plugin, only when a form with that id exists.
                            String mobFormKey = entitynumber + "_mob";

                            // 检测一下对应的移动表单是否存在
                            if (BillPagePluginUtil.isExistForFormId(mobFormKey)) {
                                // 在容器中打开移动表单，用于执行扩展按钮
                                BillShowParameter parameter = getBillShowParameter(false, businesskey, mobFormKey, entitynumber);
                                parameter.getOpenStyle().setTargetKey("flex_forbillsummary");
                                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                                // 设置插件
                                parameter.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                                parameter.setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
                                String pageId = UUID.randomUUID().toString();
                                parameter.setPageId(pageId);
                                // Its page id is cached as billSummmaryForExtendBtn for
                                // showExtenBtns.
                                showForm(parameter);
                                // 缓存该页面id，供扩展按钮使用
                                getPageCache().put("billSummmaryForExtendBtn", pageId);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 显示任务协办提交界面
     *
     * @param taskId                       任务id
     * @param taskCoordinateOpinion        任务协办意见
     * @param taskCoordinateAttachmentName 附件控件key
     */
    public Boolean showSubmitTaskCoordinate(String taskId, ILocaleString taskCoordinateOpinion, String taskCoordinateAttachmentName) {
        // Replies to a coordination task: checks that the task still exists, saves bill edits when
        // the node auto-coordinates with field modification, collects attachments, and calls
        // taskCoordinateReply with the request client temporarily set to this page's terminal.
        boolean exists = WfUtils.exist("wf_task", taskId);
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPluginNew_33", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        Boolean isSuccess = Boolean.TRUE;
        try {
            FlowElement flow = getAuditTaskElements();
            if (flow instanceof UserTask) {
                if (((UserTask) flow).getAutoCoordinateModel() != null &&
                        ((UserTask) flow).getAutoCoordinateModel().isAutoCoordianteFieldModify()) {
                    saveBillInfo(new HashMap<>(), flow);
                }
            }
            // The original client value is restored in finally, even when the reply throws or
            // returns early.
            String client = RequestContext.get().getClient();
            RequestContext requestContext = RequestContext.get();
            requestContext.setClient(getTerminalWay());
            try {
                List<HistoricAttachmentEntity> entities = getAttachmentInfos(taskCoordinateAttachmentName);
                // Null means an upload is still running; the early return still runs the finally
                // block.
                if (null == entities) {
                    return Boolean.FALSE;
                }
                super.getTaskService().taskCoordinateReply(Long.valueOf(Long.parseLong(taskId)), taskCoordinateOpinion, entities);
            } finally {
                // 恢复请求上下文中原有的客户端类型
                RequestContext rc = RequestContext.get();
                rc.setClient(client);
            }
        } catch (Exception e) {
            isSuccess = Boolean.FALSE;
            if (e instanceof WFEngineException) {
                getView().showErrorNotification(e.getMessage());
            } else {
                getView().showErrMessage(ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]), WfUtils.getExceptionStacktrace(e));
            }
        }
        return isSuccess;
    }

    protected List<HistoricAttachmentEntity> getAttachmentInfos(String attachmentKey) {
        // Builds attachment entities from the attachment field: null while upload caches for this
        // page exist, an empty list when there are no rows, otherwise one entity per row with the
        // file id and name.
        String pageId = getView().getPageId();
        // 上传附件的缓存数据
        String uploadingAttJson = getPageCache().get("UploadingAtt" + pageId);
        // 上传图片的缓存数据
        String uploadingImgJson = getPageCache().get("UploadingImg:" + pageId);
        // 判断当前是否正在保存附件
        boolean isNotSave = WfUtils.isNotEmpty(uploadingAttJson) || WfUtils.isNotEmpty(uploadingImgJson);
        if (isNotSave) {
            // 提示用户，附件正在上传中
            getView().showErrorNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "WorkflowAttachmePlugin_1", "bos-wf-formplugin", new Object[0]));
            return null;
        }
        // 任务协办附件集合
        DynamicObjectCollection cols = (DynamicObjectCollection) getModel().getValue(attachmentKey);
        // 没有附件时返回空集合
        if (null == cols || cols.size() == 0) {
            return new ArrayList<>(0);
        }
        List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos = new ArrayList<>(cols.size());
        HistoricAttachmentEntity attachmentInfo = null;
        DynamicObject dynamicObject = null;
        Long attachmentId = null;
        ILocaleString attachmentName = null;
        for (DynamicObject obj : cols) {
            // fbasedataid_id就是附件表中存储的id
            attachmentId = obj.getLong("fbasedataid_id");
            // fbasedataid则是附件基础资料
            dynamicObject = (DynamicObject) obj.get("fbasedataid");
            attachmentInfo = new HistoricAttachmentEntityImpl();
            if (null != dynamicObject) {
                attachmentName = dynamicObject.getLocaleString("name");
                attachmentInfo.setName(attachmentName);
            }
            attachmentInfo.setUrlId(attachmentId);
            taskCoordinateAttachmentInfos.add(attachmentInfo);
        }
        // Temporary attachments of this page are committed only when at least one row exists.
        AttachmentFieldServiceHelper.saveTempAttachments(this.getView().getPageId());
        return taskCoordinateAttachmentInfos;
    }

    /**
     * 协办处理成功的文案
     *
     * @return
     */
    protected String getTaskCoordinaterpSucMsg() {
        return ResManager.loadKDString("协办任务处理成功。", "ApprovalPluginNew_26", "bos-wf-formplugin", new Object[0]);
    }

    /**
     * 初始化标题
     *
     * @param customParams
     * @param isPCShow
     * @return
     */
    public ILocaleString getCaptainForInitial(Map<String, Object> customParams, Boolean isPCShow) {
        // setPreOpenForm puts a context here temporarily under taskHandleContext; no context or no
        // task gives an empty caption.
        Object object = customParams.get("taskHandleContext");
        if (null == object) {
            return new LocaleString("");
        }
        TaskHandleContext context = (TaskHandleContext) object;
        TaskInfo task = context.getTask();
        if (null == task) {
            return new LocaleString("");
        }
        return getCaptain(isPCShow, context);
    }

    /**
     * 获取表单标题（ 名称： 单据标题）
     *
     * @param isPCShow
     * @return
     */
    protected ILocaleString getCaptain(Boolean isPCShow, TaskHandleContext context) {
        // Prefers the task's stored caption for the terminal; otherwise PC combines start name and
        // entity name, and mobile shows the entity name or a bill-deleted prompt.
        TaskInfo entity = context.getTask();
        ILocaleString captain = null;
        if (isPCShow) {
            captain = entity.getCaptionPC();
        } else {
            captain = entity.getCaptionMob();
        }

        //任务已有标题时直接使用
        if (null != captain && WfUtils.isNotEmpty(captain)) {
            return captain;
        } else {
            //名称： 单据标题
            ILocaleString entityName = entity.getEntityName();
            //名称： 流程发起人，标题： 单据标题
            if (isPCShow) {
                return WfMultiLangUtils.getMultiLangValueCaption(entity.getStartName(), entityName);
            }
            //移动端：标题： 单据标题
            else {
                if (context.getBillExist()) {
                    return entityName;
                } else {
                    return WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除", "WFMultiLangConstants_12", "bos-wf-engine");
                }
            }
        }
    }


    /**
     * 根据流程实例id获取业务申请人信息
     *
     * @param processInstanceId
     * @return
     */
    public Map<String, Object> getBizApplierInfo(Long processInstanceId) {
        // Delegates to the runtime service, looked up by the given process instance id.
        RuntimeService runtimeService = getRuntimeService();
        Map<String, Object> bizApplierInfo = runtimeService.findBizApplierInfoByProcessInstanceId(processInstanceId);
        return bizApplierInfo;
    }

    /**
     * 设置标题
     *
     * @param e
     * @param isPCShow
     */
    public void setPreOpenForm(PreOpenFormEventArgs e, Boolean isPCShow) {
        // Sets the window caption before the form opens. If entityNumber, control or pCaption is
        // missing it loads the task with queryScene getCaptain, uses pCaption or the computed
        // caption, and copies the task's identifiers into the custom parameters.
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<>();
        }
        Object pCaption = customParams.get("pCaption");
        Object entityNumber = customParams.get("entityNumber");
        Object control = customParams.get("control");

        String caption = null;
        if (WfUtils.isEmptyString(entityNumber) || WfUtils.isEmptyString(control) || WfUtils.isEmptyString(pCaption)) {
            customParams.put("queryScene", "getCaptain");
            TaskHandleContext context = getTaskInfo(customParams);
            // The temporary queryScene and taskHandleContext keys are removed again so they do not
            // stay in the form's parameters.
            customParams.remove("queryScene");
            if (WfUtils.isEmptyString(pCaption)) {
                customParams.put("taskHandleContext", context);
                ILocaleString captain = getCaptainForInitial(customParams, isPCShow);
                caption = WfUtils.getLocaleValue(captain);
                customParams.remove("taskHandleContext");
            } else {
                caption = pCaption.toString();
            }
            parameter.setCaption(caption);
            // Without a task the caption is set but no identifiers are copied and the AppId
            // default below is not applied.
            if (context == null || context.getTask() == null) {
                return;
            }
            TaskInfo taskInfo = context.getTask();
            customParams.put("entityNumber", taskInfo.getEntityNumber());
            customParams.put("control", taskInfo.getControl());
            customParams.put("processDefinitionId", taskInfo.getProcessDefinitionId());
            customParams.put("processInstanceId", taskInfo.getProcessInstanceId());
            customParams.put("category", taskInfo.getCategory());
            customParams.put("taskdefinitionkey", taskInfo.getTaskDefinitionKey());
        }
        if (WfUtils.isEmpty(caption)) {
            caption = WfUtils.isNotEmptyString(pCaption) ? pCaption.toString() : "";
            parameter.setCaption(caption);
        }

        // 未设置AppId时默认使用wf
        if (parameter.getAppId() == null) {
            parameter.setAppId("wf");
        }
    }

    /**
     * 根据缓存参数showTaskDealPanel显示或隐藏处理面板及转交按钮
     */
    public void setTaskDealPanelDetail() {
        // Shows flexpanelap3 from showTaskDealPanel and, only when it is shown, the transfer
        // button from btntransfer; both keys come from setPageCacheForElementButtonVisible.
        Boolean showTaskDealPanel = Boolean.parseBoolean(getPageCache().get("showTaskDealPanel"));
        getView().setVisible(showTaskDealPanel, new String[]{"flexpanelap3"});
        if (showTaskDealPanel) {
            getView().setVisible(Boolean.parseBoolean(getPageCache().get("btntransfer")), new String[]{"btntransfer"});
        }
    }

    /**
     * 功能描述：移动端提交审批数据，子类可根据需要覆盖
     *
     * @param view
     * @param approvalMsg
     * @return : void
     */
    public void showSubmitDataForMob(IFormView view, ILocaleString approvalMsg) {
        // Mobile submit: copies ids from the dialog's params into this page's cache, stops when a
        // sensitive-field change opened another form, then builds the JSON with
        // showSubmitApprovalData, adds isPCShow and mustInputForApprovalMsg and calls submitData;
        // success shows the mobile success page.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // 同意否决参数
        String checkedValue = params.get("decision").toString();
        String isPCShow = (String) params.get("isPCShow");
        getPageCache().put("taskid", (String) params.get("taskid"));
        getPageCache().put("executionid", (String) params.get("executionid"));
        getPageCache().put("businesskey", (String) params.get("businesskey"));
        getPageCache().put("isPCShow", isPCShow);

        //realFormKey
        Object realFormKey = params.get("realFormKey");
        if (null != realFormKey) {
            getPageCache().put("realFormKey", realFormKey.toString());
        }
        boolean subscribeSign = false;
        // params must contain decision, isBackToBackVote and isYunzhijiaTask, which are read with
        // toString; subscribeSign is always false on this path.
        Boolean.valueOf(Boolean.parseBoolean(params.get("isBackToBackVote").toString()));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());
        String nodeType = isYunzhijiaTask.booleanValue() ? "YunzhijiaTask" : "AuditTask";

        //敏感字段发生变化
        if (ApprovalPluginUtil.senstiveFieldChangeShowForm(getView(), this, getTaskService(), getAuditType(checkedValue), "mob", nodeType)) {
            return;
        }
        // dataItems comes from this page's cache, as a JSON string that getSubmitData parses.
        JSONObject arg = showSubmitApprovalData(approvalMsg, subscribeSign, view.getPageId(), checkedValue, getPageCache().get("dataItems"));
        arg.put("isPCShow", isPCShow);
        arg.put("mustInputForApprovalMsg", ApprovalPluginUtil.isMustInputForApprovalMsg(getView(), "textareafield_msg"));
        Boolean isSubmitSuccess = submitData(arg);
        if (isSubmitSuccess) {
            String preTitle = ResManager.loadKDString("操作", "ApprovalPluginNew_29", "bos-wf-formplugin", new Object[0]);
            ApprovalPluginUtil.showApprovalMobSuccessPage(preTitle, null, view);
        }
    }


    /**
     * 功能描述：将参数中的业务数据放入页面缓存
     *
     * @param params:
     * @return : void
     */
    protected void setPageCacheData(Map<String, Object> params) {
        // Copies the known keys present in params into the cache as strings in one batch put; null
        // values are skipped, so earlier cached values stay.
        Map<String, String> cacheMap = new HashMap<>(15);
        Object billPageId = params.get("billPageId");
        if (null != billPageId) {
            cacheMap.put("billPageId", billPageId.toString());
        }

        Object realFormKey = params.get("realFormKey");
        if (null != realFormKey) {
            cacheMap.put("realFormKey", realFormKey.toString());
        }

        Object processdefinitionid = params.get("processDefinitionId");
        if (null != processdefinitionid) {
            cacheMap.put("processDefinitionId", processdefinitionid.toString());

        }

        Object processinstanceid = params.get("processInstanceId");
        if (null != processinstanceid) {
            cacheMap.put("processInstanceId", processinstanceid.toString());
        }

        Object taskdefinitionkey = params.get("taskdefinitionkey");
        if (null != taskdefinitionkey) {
            cacheMap.put("taskdefinitionkey", taskdefinitionkey.toString());
        }

        Object taskId = params.get("taskid");
        if (null != taskId) {
            cacheMap.put("taskid", taskId.toString());
        }
        Object userIds = params.get("user_ids");
        if (null != userIds) {
            cacheMap.put("user_ids", userIds.toString());
        }
        Object taskSubmitOperation = params.get("validateOperation");
        if (null != taskSubmitOperation) {
            cacheMap.put("validateOperation", taskSubmitOperation.toString());
        }
        Object taskDefinitionKey = params.get("currenttaskdefinitionkey");
        if (null != taskDefinitionKey) {
            cacheMap.put("currenttaskdefinitionkey", taskDefinitionKey.toString());
        }
        Object blackList = params.get("btnAllowNextPerson_blackList_list");
        if (null != blackList) {
            cacheMap.put("btnAllowNextPerson_blackList_list", blackList.toString());
        }
        Object allowAnyone = params.get("btnAllowNextPerson_allowAnyOne");
        if (null != allowAnyone) {
            cacheMap.put("btnAllowNextPerson_allowAnyOne", allowAnyone.toString());
        }
        Object allowList = params.get("btnAllowNextPerson_allow_list");
        if (null != allowList) {
            cacheMap.put("btnAllowNextPerson_allow_list", allowList.toString());
        }
        Object allowListRequired = params.get("btnAllowNextPerson_allow_required_list");
        if (null != allowListRequired) {
            cacheMap.put("btnAllowNextPerson_allow_required_list", allowListRequired.toString());
        }
        Object allowListExist = params.get("btnAllowNextPerson_allow_list_exist");
        if (null != allowListExist) {
            cacheMap.put("btnAllowNextPerson_allow_list_exist", allowListExist.toString());
        }
        Object suspenState = params.get("SUSPENSIONSTATE");
        if (suspenState != null) {
            cacheMap.put("SUSPENSIONSTATE", suspenState.toString());
        }
        Object activeState = params.get("ACTIVESTATE");
        if (activeState != null) {
            cacheMap.put("ACTIVESTATE", activeState.toString());
        }
        Object billNo = params.get("BILLNO");
        if (billNo != null) {
            cacheMap.put("BILLNO", billNo.toString());
        }
        Object entityNumber = params.get("entitynumber");
        if (entityNumber != null) {
            cacheMap.put("entitynumber", entityNumber.toString());

        }
        Object decisionsInfoMap = params.get("decisionsInfoMap");
        if (decisionsInfoMap != null) {
            cacheMap.put("decisionsInfoMap", decisionsInfoMap.toString());
        }

        Object businesskey = params.get("businesskey");
        if (businesskey != null) {
            cacheMap.put("businesskey", businesskey.toString());

        }
        Object auditNumber = params.get("auditNumber");
        if (auditNumber != null) {
            cacheMap.put("auditNumber", auditNumber.toString());
        }

        Object auditType = params.get("auditType");
        if (auditType != null) {
            cacheMap.put("auditType", auditType.toString());
        }

        if (WfUtils.isNotEmptyForMap(cacheMap)) {
            //批量放到缓存中
            getPageCache().put(cacheMap);
        }
    }

    private List<Object> getCurrentSelectedPersonValue(String entryEntityName , String textFieldName , List blackList){
        List<Object> selectedPersonValueForCurrent=null;
        List<Object> selectedPersonValueForCurrentFinal=new ArrayList<>();
        DynamicObject object = this.getSelectRowData(entryEntityName);
        if (null != object) {
            String nextNodeValue = object.get(textFieldName).toString();
            String nextDealPersonNumber = nextNodeValue.split("_and_")[0];
            if (WfUtils.isNotEmpty(nextDealPersonNumber)) {
                //当前选择人员
                String[] selectedPersonValues = nextDealPersonNumber.split("\u3001");
                Object[] params = Arrays.copyOf(selectedPersonValues, selectedPersonValues.length);
                selectedPersonValueForCurrent = Arrays.asList(params);
                this.getPageCache().put("selectedPersonValueForCurrent", SerializationUtils.toJsonString(selectedPersonValueForCurrent));

                if(WfUtils.isEmptyForCollection(blackList)&&null!=selectedPersonValueForCurrent){
                    for (String value:selectedPersonValues
                    ) {
                        if(null!=value){
                            selectedPersonValueForCurrentFinal.add(Long.valueOf(value));
                        }
                    }
                }else{
                    //排除黑名单中的人员
                    Long personL = null;
                    boolean exist=false;
                    for (String person:
                            selectedPersonValues) {
                        exist=false;
                        personL = Long.valueOf(person);
                        for (Object bl:blackList
                        ) {
                            if(null!=bl){
                                // Black-list entries are compared as Longs, e.g. "205" matches id
                                // 205.
                                exist = Long.valueOf(bl.toString()).equals(personL);
                                if(exist){
                                    break;
                                }
                            }
                        }

                        if(!exist){
                            selectedPersonValueForCurrentFinal.add(personL);
                        }
                    }
                }
                return selectedPersonValueForCurrentFinal;
            }
        }
        return null;
    }

    /**
     * Merges the focused row's persons with the node's required persons, both read from cache keys
     * suffixed with currenttaskdefinitionkey, and removes duplicates keeping first order. Example:
     * current [101, 102] and required [102, 103] give [101, 102, 103].
     */
    public List<Object> getSelectedPersonValues(String entryEntityName, String textFieldName) {
        //当前选择人员+所有必选人员
        List<Object> selectedPersonValuesForFinal=new ArrayList<>();

        //当前环节可分配审批人黑名单
        String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
        List blackList = (List)WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_blackList_list"+taskdefinitionkey), List.class);

        //当前选择人员
        List<Object> selectedPersonValueForCurrent = getCurrentSelectedPersonValue(entryEntityName,textFieldName,blackList);
        if(WfUtils.isNotEmptyForCollection(selectedPersonValueForCurrent)){
            selectedPersonValuesForFinal.addAll(selectedPersonValueForCurrent);
        }

        //所有必选人员
        //可分配审批人必选列表
        List requiredPerson = (List<Object>)WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_allow_required_list"+taskdefinitionkey), List.class);


        // The required persons, black list applied, are also cached per node for later steps.
        List<Object> selectedPersonValueForRequired = ParticipantRangeUtil.getRequiredSelectedPersonValues(blackList,taskdefinitionkey,requiredPerson);
        if(WfUtils.isNotEmptyForCollection(selectedPersonValueForRequired)){
            this.getPageCache().put("selectedPersonValueForRequired" + taskdefinitionkey, SerializationUtils.toJsonString(selectedPersonValueForRequired));
            selectedPersonValuesForFinal.addAll(selectedPersonValueForRequired);
        }

        return selectedPersonValuesForFinal.stream().distinct().collect(Collectors.toList());
    }

    public String getTipsForModifyPerson(List<Map<String, Object>> returnDataList) {

        // Works only when isShowRequiredPerson is on for the node: it counts required ids found
        // among the returned users; if every required person is present the tip is empty,
        // otherwise it names all required persons. Example: required [7, 9] and returned users 7
        // and 8 give one match of two, so the tip lists both names.
        String tips = "";
        int requiredNum = 0;
        String taskdefinitionkey = this.getPageCache().get("currenttaskdefinitionkey");
        String isShowRequiredPerson = this.getPageCache().get("isShowRequiredPerson"+taskdefinitionkey);
        if (WfUtils.isNotEmpty(isShowRequiredPerson) && Boolean.parseBoolean(isShowRequiredPerson)) {
            //可分配审批人必选列表
            List requiredPerson = (List<Object>)WfUtils.transferToTypeValueFromStringValue(this.getPageCache().get("btnAllowNextPerson_allow_required_list"+taskdefinitionkey), List.class);
            if(null==requiredPerson||0==requiredPerson.size()){
                return tips;
            }
            for (Object value : requiredPerson) {
                for (Map<String, Object> map : returnDataList) {
                    if (value.toString().equals(map.get("returnDataUserId").toString()) ) {
                        requiredNum++;
                    }
                }
            }

            List<String> names = new ArrayList<>(requiredNum);

            if (requiredNum == requiredPerson.size()) {//说明必选人都在可分配审批人选定项里
                return tips;
            }
            Map<String, Object> userInfo = null;
            for (Object value : requiredPerson) {//走到这还没有 return,说明有必选人不在可分配审批人列表里
                // Required ids are expected to deserialise as Integer values.
                userInfo = UserServiceHelper.getUserInfoByID(((Integer) value).longValue());
                names.add(userInfo.get("name") + "");
            }
            String join = Joiner.on(",").join(names);
            tips = ResManager.loadKDString("“%s”为必选人员，不可删除，请重新选择。", "ApprovalPluginNew_31", "bos-wf-formplugin", new Object[0]);;
            tips = String.format(tips, join);
        }

        return tips;
    }

    public List<QFilter> getFilterForPlugin() {
        return null;
    }

    protected boolean isHideYzj() {
        // When opened by URL and not from wf_msg_center, the section hides unless apptype is
        // yunzhijiaup or fromyzj is true; otherwise it hides for apptype dd, wxqyh or wl.
        boolean isShowByURL = Boolean.parseBoolean(this.getPageCache().get("isShowByURL"));
        logger.info("isHideYzj isShowByURL:"+isShowByURL);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("isHideYzj customParams:"+customParams);
        
        //通过URL打开且不是从消息中心进入
        if (isShowByURL && !"wf_msg_center".equals(this.getView().getFormShowParameter().getParentFormId())) {
              
        	Object appType = customParams.get("apptype");
        	if(appType != null && "yunzhijiaup".equalsIgnoreCase((String)appType)){
        		logger.info("isHideYzj yzjup");
        		return Boolean.FALSE;
        	}
        	
        	//不是从云之家进入时隐藏
            Object fromYzj = customParams.get("fromyzj");
            logger.info("isHideYzj fromYzj:"+fromYzj);
            return  WfUtils.isEmptyString(fromYzj)?true:!Boolean.parseBoolean(fromYzj.toString());
        }

        return isFromDingDing() || isFromWxqyh() || isFromWeLink();
    }

    protected boolean isFromDingDing(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return isFromDingDing(customParams);
    }

    /**
     * 判斷是否钉钉发起
     */
    protected boolean isFromDingDing(Map<String, Object> customParams){
        // True only when apptype equals dd.
        if(WfUtils.isNotEmptyForMap(customParams)){
            Object appType = customParams.get("apptype");
            return WfUtils.isNotEmptyString(appType)&&"dd".equals(appType);
        }
        return false;
    }

    public boolean isShowPageForView(){

        //关闭按钮,仅关闭了窗口
        if(isExpectValueFromParams("closeType","closeWin")){
            // closeType closeWin means only the window closed, so no view; otherwise the view
            // stays when ado=view, apptype is wl or type is dynApply.
            return false;
        }
        if(showViewAfterDoOperation() || isFromWeLink() ||isFromDynApply() ){
            return true;
        }
        return false;
    }

    //动态表单
    private boolean isFromDynApply(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(WfUtils.isNotEmptyForMap(customParams)){
            Object type = customParams.get("type");
            return WfUtils.isNotEmptyString(type)&& "dynApply".equals(type);
        }
        return false;
    }

    public boolean isFromWxqyh(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(WfUtils.isNotEmptyForMap(customParams)){
            Object appType = customParams.get("apptype");
            return WfUtils.isNotEmptyString(appType)&&"wxqyh".equals(appType);
        }
        return false;
    }


    public boolean isNotFromYZJ() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(WfUtils.isNotEmptyForMap(customParams)){
            // True unless fromyzj is "true"; showApprovalRecord passes it as isDDOrQYWX.
            Object fromyzj = customParams.get("fromyzj");
            if(WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString() ) ){
                return false;
            }
        }
        return true;
    }

    public void showPageForView(String mToolBarButtonsName){
        // Re-renders this form read-only: marks onlyView, records the toolbar name and
        // showPageForView, sets type handled unless it is dynApply, then creates new data and
        // refreshes the view.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("onlyView", Boolean.TRUE);
        parameter.setCustomParam("mToolBarButtonsName", mToolBarButtonsName);
        parameter.setCustomParam("showPageForView",true);
        if(!"dynApply".equals(parameter.getCustomParam("type")))
            parameter.setCustomParam("type","handled");
        getModel().createNewData();
        this.getView().updateView();
    }

    /**
     * 从钉钉或企业微信进入时不显示撤回按钮
     */
    public boolean isHideWidthdraw(){
         // True for apptype dd or wxqyh.
         return  isFromDingDing() || isFromWxqyh();
    }


    /**
     * 查看流程图
     */
    protected void showViewFlowChartFunc() {
        ViewFlowchartUtil.viewFlowChartOnMobile(this.getView(), this.getPageCache().get("processInstanceId"));
    }

    /**
     * 查看预计算结果
     */
    protected void showViewPreComputatorFunc() {
        // Same helper with the extra flag true, for the pre-computed result.
        ViewFlowchartUtil.viewFlowChartOnMobile(this.getView(), this.getPageCache().get("processInstanceId"), true);
    }


    /**
     * 平台传递参数公共方法
     * @param openIds 讨论组成员openid
     * @param groupName 讨论组名称
     * @param controlName 讨论组控件
     */
    protected void showDiscussFunc(List openIds, String groupName, String controlName) {
        // Removes the current user's open id from openIds, which must be non-null and is changed
        // in place, then opens a chat through the approval record control; the group key is the
        // parent task for YunzhijiaTask nodes, otherwise the task.
        LinkedHashMap param = this.getParameterForYzjChat(false);
        if (0 != openIds.size()) {
            openIds.remove(RequestContext.get().getUserOpenId());
        }
        param.put("openIds", openIds);
        param.put("groupName", groupName);
        String businessKeyForGroup = null;
        Boolean isYunzhijiaTask = Boolean.valueOf(this.getPageCache().get("isYunzhijiaTask"));
        if (isYunzhijiaTask) {
            businessKeyForGroup = this.getPageCache().get("parenttaskid");
        } else {
            businessKeyForGroup = this.getPageCache().get("taskid");
        }

        param.put("businesskey", businessKeyForGroup);
        param.put("assignGroupOwner", Boolean.FALSE);

        ApprovalRecord approvalRecord = (ApprovalRecord) this.getControl(controlName);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("isPC", "false");
        approvalRecord.setParameters(parameters);
        approvalRecord.itemClick(param);

    }

    /**
     * 获取讨论组参数
     */
    protected LinkedHashMap<String, Object> getParameterForYzjChat(boolean isPC){
        // Chat content is the subject on PC or the mobile subject, falling back to the bill
        // number; the title is "starter's entity" or just the entity when the start name is empty
        // or the literal null; the light app id is encoded only when configured.
        String content = null;
        if (isPC) {
            content = this.getPageCache().get("subject");
        } else {
            content = this.getPageCache().get("subjectformob");
        }
        if(WfUtils.isEmpty(content)){
            content=String.format(ResManager.loadKDString("单据编码：%s", "ApprovalPluginNew_42", "bos-wf-formplugin", new Object[0]) ,  this.getPageCache().get("BILLNO"));//给到单据主题标题
        }
        String title = null;

        String entityName = this.getPageCache().get("entityname");
        String startName = getPageCache().get("startName");
        if (WfUtils.isEmpty(startName) || "null".equals(startName)) {
            title = entityName;
        } else {
            title = String.format(ResManager.loadKDString("%1$s的%2$s", "ApprovalPluginNew_28", "bos-wf-formplugin", new Object[0]),
                    startName, entityName);
        }
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("openChatForMob", Boolean.TRUE);
        parameters.put("content", content);
        parameters.put("title", title);
        parameters.put("webpageUrl",
                getTaskService().getWebPageUrlByTaskId(Long.valueOf(this.getPageCache().get("taskid")), this.getPageCache().get("processingMobilePage")));
        String lightAppId = "";
        if (WfConfigurationUtil.isEnabled("yunzhijia")) {
            lightAppId = WfConfigurationUtil.getLightAppId("yunzhijia", "flowassist", null);
        } else {
            lightAppId = WfConfigurationUtil.getLightAppId("yunzhijiaeco", "flowassist", null);
        }

        if(WfUtils.isNotEmpty(lightAppId)){
            parameters.put("lightAppId", YunzhijiaCommonUtil.encode(lightAppId));
        }

        parameters.put("thumbUrl", PictureResourceEnum.DISCUSS_YZJ_YDSP.getValue());//群聊使用的图片
        return parameters;
    }

    /**
     * 移动端，打开单据摘要
     */
    protected void showBillPageForSummary(String formkey, String businesskey,  TaskInfo task,
                                          TaskHandleContext context, Boolean isPCShow, String targetKey) {
        // Opens a bill summary form in the target container: loads the summary configuration and
        // the bill, passes the bill as JSON plus the layout settings, and chooses edit or view. A
        // missing configuration or bill shows an error and opens nothing.
        UserTask flowElement = context.getFlowElement();
        String type = context.getType();
        // Dropping the trailing $ gives the summary number, e.g. abc_sum$ gives abc_sum.
        String billSummaryNumber = formkey.substring(0, formkey.length() - 1);//单据摘要编码为formkey去掉末位字符
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(billSummaryNumber);
        showParameter.setCustomParam("billid", businesskey);
        QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BusinessDataServiceHelper
                .loadSingle("wf_mbillsummary_cfg",
                    "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,"
                        + "entryentity.fieldname,entryentity.fieldtype,entryentity.isheadfield,"
                        + "entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,"
                        + "entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,"
                        + "entryentity.fontcolor,entryentity.fontsize", new QFilter[] {qfilter});
        }catch (Exception e){
            logger.info(String.format("billsummery %s is not exist", billSummaryNumber));
        }
        if(dynamicObject == null){
            getView().showErrorNotification(String.format(ResManager.loadKDString("单据摘要“%s”不存在，请联系管理员。", "ApprovalPluginNew_158", "bos-wf-formplugin", new Object[0]) ,billSummaryNumber));
            return;
        }
        String formNumber = dynamicObject.getString("billtype_id");
        DynamicObject billInfo = null;
        try{
            billInfo = BusinessDataServiceHelper.loadSingle(businesskey, formNumber);
        }catch (Exception e){
            logger.info(String.format("bill %s is not exist", businesskey));
        }
        if(billInfo == null){
            getView().showErrorNotification(String.format(ResManager.loadKDString("单据“%s”不存在，请联系管理员。", "ApprovalPluginNew_159", "bos-wf-formplugin", new Object[0]) ,businesskey));
            return;
        }

        showParameter.setCustomParam("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo) );
        showParameter.setCustomParam("billtype", formNumber);
        showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
        showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
        showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
        showParameter.setCustomParam("applier", task.getStarterId());
        showParameter.setCustomParam("billsummaryid", dynamicObject.get("id"));
        showParameter.setCustomParam("billsummarynumber", billSummaryNumber);
        showParameter.setCustomParam("disvisblenumber", this.getDisVisbleNumbersForBill(flowElement,isPCShow));
        showParameter.setCustomParam("appliername", task.getStartName().getLocaleValue());

        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam("SOURCE", "WF");
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setAppId(BizAppServiceHelp.getAppIdByFormNum(formNumber));

        // Edit mode needs a to-handle task and an editable summary; coordinated tasks without
        // auto-coordinate field modification fall back to view with type handled.
        if ("toHandle".equals(type) && WFBillSummaryUtil.editable(dynamicObject)) {
            showParameter.setStatus(OperationStatus.EDIT);
            if ((context.getTaskCoordinate()) && ((flowElement.getAutoCoordinateModel() == null) || (!flowElement.getAutoCoordinateModel().isAutoCoordianteFieldModify()))) {
                // 自动协商的任务 && 不能编辑此字段，改为只读
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("type", "handled");
            }
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("type", "handled");
        }
        // 挂起的单据处于查看状态
        if (!ManagementConstants.ACTIVE.getStateCode().equals(this.getPageCache().get("SUSPENSIONSTATE"))) {
            // Any task whose suspension state is not ACTIVE is forced to view, overriding the edit
            // choice above.
            showParameter.setCustomParam("type", "handled");
            showParameter.setStatus(OperationStatus.VIEW);
        }

        String pageId = UUID.randomUUID().toString();
        // The new page id is cached as pageid, which initBillSummaryBillInfo uses to reach this
        // page's model.
        this.getPageCache().put("pageid", pageId);
        showParameter.setPageId(pageId);
        showForm(showParameter);

    }

    /**
     * 设置节点中的附加信息，到缓存中
     */
    private void setPageCacheInfoFlowElement(UserTask element,Map<String, String> cacheMap){
        // Copies node extras into cacheMap: bizIdentifyKey when set, and for AuditTask nodes the
        // advanced scheme numbers; a null node adds nothing.
        if(null==element){
            return;
        }

        //1.设置业务标志
        String bizIdentifyKey = element.getBizIdentifyKey();
        if(WfUtils.isNotEmpty(bizIdentifyKey)){
            cacheMap.put("bizIdentifyKey", bizIdentifyKey);
        }

        //2.设置高级设置相关信息
        if(element instanceof AuditTask){
            AuditTask task = (AuditTask)element;
            setPageCacheForAdvAppScheme(task,cacheMap);
        }
    }

    /** 加签弹窗 */
    protected void showAddSignPageMobile() {
        // Marks cached next-node data stale first, so getNextNodeData recomputes on its next call;
        // a suspended task stops with an error before the add-sign form opens.
        getPageCache().put("auditCacheUnUsable", "true");
        String taskId = this.getPageCache().get("taskid");
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("该任务为挂起状态，不能加签，请稍后再试或联系管理员解决。", "ApprovalPluginNew_63", "bos-wf-formplugin",
                    new Object[0]));
            return;
        }
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(WFMultiLangConstants.getTitleAddSign());
        parameter.setFormId("wf_addsignmobile");
        parameter.setCustomParam("device", "mobile");
        parameter.setCustomParam("taskid", taskId);
        parameter.setCustomParam("processInstanceId", this.getPageCache().get("processInstanceId"));

        parameter.setCloseCallBack(new CloseCallBack(this, "showAddSignPageCallBack"));
        this.showForm(parameter);
    }

    /**
     * 会审人员讨论
     */
    protected void showReviewDiscussFunc() {
        List openIds = null;
        // Review participants' open ids are cached after the first lookup and reused by later
        // calls.
        String pagecache = this.getPageCache().get("approvalRecordOpenIdsForReview");
        if (WfUtils.isNotEmpty(pagecache)) {
            openIds = (List) SerializationUtils.fromJsonString(pagecache, List.class);
        } else {
            Long parenttaskid = WfUtils.normalizeId(this.getPageCache().get("parenttaskid"));
            openIds =
                ApprovalPluginUtil.getOpenIdsForApprovalRecordReview(super.getTaskService(), parenttaskid);
            if (WfUtils.isNotEmptyForCollection(openIds)) {
                this.getPageCache().put("approvalRecordOpenIdsForReview", SerializationUtils.toJsonString(openIds));
            }
        }
        showDiscussFunc(openIds, ResManager.loadKDString("会审讨论", "ApprovalPluginNew_46", "bos-wf-formplugin", new Object[0]),
            "approvalrecordap");

    }

    /**
     * 群组人员讨论
     */
    protected void showGroupDiscussFunc() {
        List openIds = null;
        // Reuses the open ids showApprovalRecord cached under approvalRecordItems, or looks them
        // up and caches them.
        String pagecache = this.getPageCache().get("approvalRecordItems");
        if (WfUtils.isNotEmpty(pagecache)) {
            openIds = (List) SerializationUtils.fromJsonString(pagecache, List.class);
        } else {
            Long processInstanceId = WfUtils.normalizeId(super.getPageCache().get("processInstanceId"));
            String businesskey = super.getPageCache().get("businesskey");
            String curTaskId = this.getPageCache().get("taskid");
            openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(super.getTaskService(), processInstanceId,
                businesskey, curTaskId,  Boolean.FALSE);
            if (WfUtils.isNotEmptyForCollection(openIds)) {
                this.getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
            }
        }
        showDiscussFunc(openIds, ResManager.loadKDString("群组讨论", "ApprovalPluginNew_45", "bos-wf-formplugin", new Object[0]),
            "approvalrecordap");

    }


	/**
	 * 是否能进行任务做各种操作
	 *
	 * @param entityName
	 * @param isShowTips 是否提示
	 * @return 可做操作返回true；否则返回false
	 */
	protected boolean canDoOperation(String entityName, boolean isShowTips) {
		// The user must be a participant or coordinator of the cached task; an empty taskid is
		// passed as null, and the tip is shown only when requested.
		String taskId = getPageCache().get("taskid");
		boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId),
				RequestContext.get().getUserId(), new String[]{"participant", "coordinate"}, entityName);
		if (!isParticipant && isShowTips) {
			getView().showTipNotification(WFMultiLangConstants.getIsNotTaskParticipant());
		}
		return isParticipant;
	}

	/**
	 * 处理任务成功之后是否还要显示审批界面
	 *
	 * @return
	 */
	protected boolean showViewAfterDoOperation() {
		// ado=view keeps the approval page after an operation.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (WfUtils.isNotEmptyForMap(customParams)) {
			Object appType = customParams.get("ado");
			return (WfUtils.isNotEmptyString(appType) && "view".equals(appType));
		}
		return false;
	}

	protected boolean isFromWeLink() {
		return isExpectValueFromParams("apptype", "wl");
	}

	protected boolean isExpectValueFromParams(String customParamKye, String expectValue) {
		return ApprovalPluginUtil.isExpectValueFromParams(getView().getFormShowParameter().getCustomParams(), customParamKye, expectValue);
	}


	/**
	 * 根据版本控制是否隐藏讨论组
	 */
	protected Boolean isHideDiscuess() {
		// Discussion shows when the yunzhijia or yunzhijiaup setting is enabled; under
		// yunzhijiaeco only when the current user's eid equals the configured main eid.
		boolean hideDiscuss = true;
		if (WfConfigurationUtil.isEnabled("yunzhijia") || WfConfigurationUtil.isEnabled("yunzhijiaup")) {
			hideDiscuss = false;
		} else if (WfConfigurationUtil.isEnabled("yunzhijiaeco")) {
			//生态下校验eid
			String ecoMainEid = WfConfigurationUtil.getEcoMainEid("yunzhijiaeco", "flowassist", null);
			logger.info("isHideDiscuess ecoMainEid:" + ecoMainEid);
			if (null != ecoMainEid && WfUtils.isNotEmpty(ecoMainEid)) {
				DynamicObject userDynObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getUserId()), "bos_user", "id,eid");
				if (null != userDynObj) {
					Object eidObj = userDynObj.get("eid");
					logger.info("isHideDiscuess eidObj:" + eidObj);
					if (null != eidObj && ecoMainEid.equals(eidObj.toString())) {
						hideDiscuss = false;
					}
				}
			}
		}
		logger.info("isHideDiscuess hideDiscuss:" + hideDiscuss);
		return hideDiscuss;
	}

	private void setPageCacheForAdvAppScheme(AuditTask task, Map<String, String> cacheMap) {
		// Caches the scheme numbers of an enabled advanced approval model, joined with commas
		// under schemeNumber, e.g. S1 and S2 give S1,S2; null schemes are skipped.
		if (null != task) {
			AdvAppSchemeModel advAppSchemeModel = task.getAdvAppSchemeModel();
			if (null != advAppSchemeModel && advAppSchemeModel.isAdvAppSchemeWhenMatch()) {
				List<AdvAppScheme> advAppSchemes = advAppSchemeModel.getAdvAppSchemes();
				if (null != advAppSchemes && !advAppSchemes.isEmpty()) {
					StringBuilder advAppSchemeSb = new StringBuilder();
					for (AdvAppScheme advAppScheme : advAppSchemes) {
						if (null != advAppScheme) {
							advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
						}
					}
					if (null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)) {
						cacheMap.put("schemeNumber", advAppSchemeSb.substring(0, advAppSchemeSb.length() - 1));
					}
				}
			}
		}
	}

	protected List<Map<String, Object>> filterUnFlowThrough(List<Map<String, Object>> list, Long procId) {
		// When configured to ignore nodes not passed through, keeps only rows whose nextNodeValue
		// appears among the instance's historic activities, and stores the result as rejectNode in
		// the form's custom parameters. Without the setting the list is copied unchanged; null
		// input gives an empty list.
		List<Map<String, Object>> nodeList = new ArrayList<Map<String, Object>>();
		if (list != null && !list.isEmpty() && WfConfigurationUtil.isIgnoreNoThroughNode()) {
			// A single row without a node value is already a placeholder and is returned as it is.
			if (list.size() == 1 && list.get(0).get("nextNodeValue") == null) {
				return list;
			}
			Map<String, Object> data = null;
			List<HistoricActivityInstanceEntity> entities = getHistoryService().getHistoricActivityByProcessInstanceId(procId);

			// 遍历可驳回节点，如果节点存在于已流转的节点中, 则返回, 否则过滤无流转的节点
			int len = list.size();
			for (int i = 0; i < len; i++) {
				data = list.get(i);
				String nextNodeId = (String) data.get("nextNodeValue");
				int length = entities.size();
				for (int j = 0; j < length; j++) {
					if (nextNodeId.equals(entities.get(j).getActivityId())) {
						nodeList.add(data);
						break;
					}
				}
			}
			// If filtering removed every row, one placeholder row asks the user to set rejectable
			// nodes.
			if (nodeList.isEmpty()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("nextNodeValue", null);
				map.put("nextDealPersonValueSb", "");
				map.put("nextNodeType", null);
				map.put("nextDealPersonText", "");
				map.put("isEndEvent", false);
				map.put("nextNodeText", ResManager.loadKDString("请设置“可驳回节点”。", "ApprovalPluginNew_50", "bos-wf-formplugin"));
				map.put("avatar", "");
				nodeList.add(map);
			}
			// Caching the show parameter keeps rejectNode for later requests of this form.
			getView().getFormShowParameter().getCustomParams().put("rejectNode", nodeList);
			getView().cacheFormShowParameter();
		} else if (list != null) {
			nodeList.addAll(list);
		}
		return nodeList;
	}

	private boolean allowNoneParticipant(String taskdefinitionkey) {
		// Looks up the next node by id in the cached process and returns its allow-none flag; an
		// unknown node or no participant model gives false.
		Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
		Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
		UserTask nextUserTaskEle = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
		if (null != nextUserTaskEle) {
			ParticipatantModel participant = nextUserTaskEle.getParticipant();
			if (null != participant) {
				return participant.isAllowNoneParticipant();
			}
		}
		return false;
	}

	protected boolean isAllowNextPerson(AllowNextPersonSettingModel allowNextPersonSettingModel, boolean isParticipantEmpty) {
		// Uses the cached way, or reads the way from the model and caches it; way empty refuses
		// when participants exist. No cached way and no model gives false, while a model without a
		// setting gives true.
		boolean isAllowNextPerson = true;
		String way = getPageCache().get("allowNextPersonWayAssign");
		if (WfUtils.isNotEmpty(way)) {
			if (!isParticipantEmpty && "empty".equals(way)) {
				isAllowNextPerson = false;
			}
		} else {
			if (null != allowNextPersonSettingModel) {
				AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
				if (null != allowNextPersonSetting) {
					way = allowNextPersonSetting.getAllowNextPersonWayAssign();
					getPageCache().put("allowNextPersonWayAssign", way);
					if (!isParticipantEmpty && "empty".equals(way)) {
						isAllowNextPerson = false;
					}
				}
			} else {
				isAllowNextPerson = false;
			}
		}
		return isAllowNextPerson;
	}

	private Object getAuditNameByNumber(String auditNumber) {
		// Scans the decision maps in decisionsInfoMap for a key equal to the decision number and
		// returns its value, the localized name; a null number or no match gives null.
		Map<String, Object> decisionsInfoMap = SerializationUtils.fromJsonString(getPageCache().get("decisionsInfoMap"), Map.class);
		List<Map<String, Object>> items = (List<Map<String, Object>>) decisionsInfoMap.get("decisionList");
		if (WfUtils.isNotEmptyForCollection(items)) {
			for (Map<String, Object> map : items) {
				if (null != map) {
					Set<Entry<String, Object>> entrySet = map.entrySet();
					if (null != entrySet) {
						Iterator<Entry<String, Object>> ite = entrySet.iterator();
						if (null != ite) {
							while (ite.hasNext()) {
								Entry<String, Object> entry = ite.next();
								if (null != entry) {
									if (null != auditNumber && auditNumber.equals(entry.getKey())) {
										return entry.getValue();
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}


	/**
	 * 记录页面缓存
	 * @param colorKey
	 * @param defaultColor
	 * @param cacheMap
	 */
	protected void getCacheMapForColor(String colorKey, String defaultColor, Map<String, String> cacheMap) {
		// The default is added only when no colour is cached yet, so an earlier value wins.
		if (WfUtils.isEmpty(getPageCache().get(colorKey))) {
			cacheMap.put(colorKey, defaultColor);
		}
	}

	protected void setPageCacheForPersonRange(String taskdefinitionkey) {
		// Loads a node's allowed-person ranges once, marking loadPageCacheForPersonRange<node> as
		// done; currenttaskdefinitionkey is updated on every call.
		if (null != taskdefinitionkey) {
			Map<String, String> cacheMap = new HashMap<String, String>();
			String loadPageCacheForPersonRange = getPageCache().get("loadPageCacheForPersonRange" + taskdefinitionkey);
			cacheMap.put("currenttaskdefinitionkey", taskdefinitionkey);
			if (WfUtils.isEmpty(loadPageCacheForPersonRange) || !Boolean.parseBoolean(loadPageCacheForPersonRange)) {
				Long processDefinitionId = Long.parseLong(getPageCache().get("processDefinitionId"));
				Long processInstanceId = Long.parseLong(getPageCache().get("processInstanceId"));
				// 获取节点配置中的人员配置的范围
				UserTask element = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, null);
				// Without a task execution nothing is loaded, but the node is still marked as
				// loaded.
				VariableScope taskExecution = getTaskService().getTaskExecutionById(Long.parseLong(getPageCache().get("taskid")));
				if (null != taskExecution) {
					cacheMap.putAll(ParticipantRangeUtil.setPageCacheForAllowNextPerson(element, taskExecution, taskdefinitionkey, getPageCache().get("businesskey")));
				}
				cacheMap.put("loadPageCacheForPersonRange" + taskdefinitionkey, "true");
			}
			getPageCache().put(cacheMap);
		}
	}


	protected void setPageCacheForAllPersonList(List<Object> returnList) {
		// Writes returnList followed by the cached allow list to
		// btnAllowNextPerson_allow_list_new<node>; duplicates are kept.
		String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
		List<Long> allowList = (List<Long>) WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_allow_list" + taskdefinitionkey), List.class);
		List<Object> newAllowList = new ArrayList<>();
		if (returnList != null) {
			newAllowList.addAll(returnList);
		}
		if (allowList != null) {
			newAllowList.addAll(allowList);
		}
		getPageCache().put("btnAllowNextPerson_allow_list_new" + taskdefinitionkey, SerializationUtils.toJsonString(newAllowList));
	}

	public String getMToolbarName(IFormView view, String defaultMtoolbarap) {
		// The toolbar name comes from the mToolBarButtonsName custom parameter, falling back to
		// the given default.
		String mToolbarName = (String) view.getFormShowParameter().getCustomParam("mToolBarButtonsName");
		if (WfUtils.isEmpty(mToolbarName)) {
			mToolbarName = defaultMtoolbarap;
		}
		return mToolbarName;
	}

	public boolean needCheck() {
		// True while signSucess is absent; doSubmitData skips its checks once it is present.
		String singSucess = getPageCache().get("signSucess");
		return (null == singSucess);
	}

	public String getTaskNotExistInfo(String taskNotExistReason) {
		return ApprovalPluginUtil.getTaskNotExistInfo(taskNotExistReason);
	}

	@Override
	public void signCallback(SignCallbackEvent evt) {
	}

	protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables, DecisionOption decisionOption, String scene) {
		// Fires beforeSubmitCustomEvent with variables, scene, clicked decision, node and context;
		// callers read cancel, verify information and variables back from the returned event.
		BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(this.getView(), "keyForAppointBeforeSubmit", "beforeSubmitCustomEvent", null, variables, scene, decisionOption, getAuditTaskElements(), getTaskHandleContext());
		FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
		return args;
	}

	/**
	 * 获取当前点击决策操作对象
	 *
	 * @param key
	 * @return
	 */
	protected DecisionOption getClickDecisionOption(String key) {
		// Matches the key case-insensitively against the decision numbers; key must be non-null
		// when options exist.
		DecisionOption decisionOption = null;
		decisionOptionList = getDecisionOptionList();
		if (decisionOptionList != null && decisionOptionList.size() > 0) {
			for (DecisionOption decisionOptionOne : decisionOptionList) {
				// 判断取的是哪个审核按钮
				if (key.equalsIgnoreCase(decisionOptionOne.getNumber())) {
					// The first match wins if two options share a number.
					decisionOption = decisionOptionOne;
					break;
				}
			}
		}
		return decisionOption;
	}


	protected String getAuditType(String auditTypeText) {
		// Returns index 2 of text_and_number_and_type, or an empty string with fewer than three
		// parts; e.g. Agree_and_ty1_and_approve gives approve.
		String auditType = "";
		if (WfUtils.isNotEmpty(auditTypeText)) {
			String[] parts = auditTypeText.split("_and_");
			if (WfUtils.isNotEmptyForArrays(parts) && parts.length > 2) {
				auditType = parts[2];
			}
		}
		return auditType;
	}


	/**
	 * 获取决策选项对象列表，在获取任务信息之后再调用
	 *
	 * @return
	 */
	protected List<DecisionOption> getDecisionOptionList() {
		// Refills the field from the decisionOptionList cache entry when it is null or empty, so
		// the options must be cached first.
		if (decisionOptionList == null || decisionOptionList.isEmpty()) {
			String decisionOptions = getPageCache().get("decisionOptionList");
			if (WfUtils.isNotEmpty(decisionOptions)) {
				decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
			}
		}
		return decisionOptionList;
	}

	protected Map<String, String> getApprovalDefaultSetting() {
		// Default mobile button labels keyed by control name plus "name", except btnprecomputator;
		// the coordinate-transfer label is put twice with the same value.
		Map<String, String> map = new HashMap<>();
		map.put("discussname", ResManager.loadKDString("讨论", "ApprovalPageMobPlugin_18", "bos-wf-formplugin"));
		map.put("btnwithdrawname", ResManager.loadKDString("撤回任务", "ApprovalPageMobPlugin_12", "bos-wf-formplugin"));
		map.put("btnwithdrawprocessname", ResManager.loadKDString("撤销流程", "ApprovalPageMobPlugin_41", "bos-wf-formplugin"));
		map.put("btnviewflowchartname", WFMultiLangConstants.getFlowChartName());
		map.put("btnprecomputator", WFMultiLangConstants.getPreComputatorName());
		map.put("btnremindername", WfConfigurationUtil.getUrgeName());
		map.put("mbaritem_coordinatename", String.format(ResManager.loadKDString("%s处理", "ApprovalPageMobPlugin_10", "bos-wf-formplugin"), WfConfigurationUtil.getCoordinateName()));
		map.put("btntransfername", WfConfigurationUtil.getTransferName());
		map.put("btncirculationname", WfConfigurationUtil.getCirculationName());
		map.put("btncoordinatename", WfConfigurationUtil.getCoordinateName());
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());
		map.put("btncoordinatetransfername", WFMultiLangConstants.getCoTransferName());
		map.put("btnaddsignname", WFMultiLangConstants.getTitleAddSign());
		map.put("groupdiscussname", WFMultiLangConstants.getGroupDiscussName());
		map.put("reviewdiscussname", WFMultiLangConstants.getReviewDiscussName());
		map.put("mbaritem_approvalname", ResManager.loadKDString("同意", "ApprovalPageMobPlugin_7", "bos-wf-formplugin"));
		return map;
	}

	/**
	 * 根据originalMap的key值在pagecache里查找，如果有配置自定按钮设置，且配置了国际化，那么originalMap的值替换为当前登录用户的语言
	 * @param originalMap
	 */
	protected void setPageCacheForApprovalSetting(Map<String, String> originalMap) {
		// Puts the default labels into the cache, replacing any whose key appears in
		// approvalbuttonnamecachekey: a string value directly, a multilingual map by its
		// current-locale text when non-empty. Broken JSON is logged and the defaults are stored
		// unchanged; originalMap itself is modified.
		if(null != originalMap && !originalMap.isEmpty() && null != getPageCache()){
			Map<String, Object> extMap = new HashMap<>();
			String extCacheValue = getPageCache().get("approvalbuttonnamecachekey");
			if (null != extCacheValue && !extCacheValue.isEmpty()) {
				try{
					extMap = SerializationUtils.fromJsonString(extCacheValue, Map.class);
				}catch(Exception e){
					logger.info(WfUtils.getExceptionStacktrace(e));
				}
			}
			if(extMap.isEmpty()){
				getPageCache().put(originalMap);
				return;
			}
			Iterator<Entry<String, String>> ite = originalMap.entrySet().iterator();
			Entry<String, String> entry = null;
			String entryKey = null;
			Object extMapValue = null;
			ILocaleString localString = null;
			logger.info("setPageCacheForApprovalSetting extMap : " + extMap);
			while(ite.hasNext()){
				entry = ite.next();
				if(null == entry){
					continue;
				}
				entryKey = entry.getKey();
				if(!extMap.containsKey(entryKey)){
					continue;
				}
				extMapValue = extMap.get(entryKey);
				if(extMapValue instanceof String){
					entry.setValue(extMapValue.toString());
				} else if(extMapValue instanceof Map){
					localString = WfMultiLangUtils.getMultiLangValue((Map)extMapValue);
					if(null != localString && !WfUtils.isEmpty(localString.getLocaleValue())){
						entry.setValue(localString.getLocaleValue());
					}
				}
			}
			logger.info("setPageCacheForApprovalSetting originalFinalMap : " + originalMap);
			getPageCache().put(originalMap);
		}
	}


	protected boolean canShowPreComputerBtn() {
		// Allows pre-computation only for a running, active instance that is not an automated
		// test, has not ended and is not a BizFlow process; a missing instance id gives false.
		boolean result = false;
		String processInstanceId = getPageCache().get("processInstanceId");
		if (WfUtils.isEmpty(processInstanceId)) {
			return result;
		}
		Long procInstId = Long.parseLong(processInstanceId);
		ExecutionEntity entity = getRuntimeService().getProcessInstance(procInstId);
		if (entity != null && ManagementConstants.ACTIVE.getStateCode().equalsIgnoreCase(entity.getSuspensionState())) {
			result = true;
		}
		// The historic instance is read even when the runtime check failed; the three checks below
		// can only turn the result off.
		HistoricProcessInstanceEntity hisProInst = (HistoricProcessInstanceEntity) getRepositoryService().findEntityById(procInstId, "wf_hiprocinst");
		if (isAutoTest(hisProInst) || isTerminate(hisProInst) || ProcessType.BizFlow.name().equals(getWorkFlowType(hisProInst))) {
			result = false;
		}
		return result;
	}

	private boolean isAutoTest(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return false;
		}
		return (WfUtils.isNotEmpty(procInstEntity.getTestingPlanId()));
	}

	private boolean isTerminate(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return false;
		}
		return procInstEntity.getEndTime() != null;
	}

	private String getWorkFlowType(HistoricProcessInstanceEntity procInstEntity) {
		if (procInstEntity == null) {
			return null;
		}
		return procInstEntity.getProcessType();
	}

	public void releaseURLCommand() {
		// Calls the hook with null; the base hook does nothing.
		sendURLCommand(null);
	}

	protected void sendURLCommand(TaskInfo taskInfo) {
	}


	/**
	 * 调用终结前事件（任务内）
	 *
	 * @param terminateMsg
	 */
	protected void trigTerminalBeforeSubmitCustomEventOrClose(String terminateMsg) {
		// For termination: fires the before-submit event for the decision named by the auditNumber
		// parameter. No matching decision does nothing; a cancel with a message shows it and keeps
		// the form open; otherwise the termination message and the listener's variables go to the
		// parent and the form closes.
		String auditNumber = (String) getView().getFormShowParameter().getCustomParam("auditNumber");
		DecisionOption decisionOption = getClickDecisionOption(auditNumber);
		if (WfUtils.isNullObject(decisionOption)) {
			return;
		}
		BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(Maps.newHashMap(), decisionOption, null);
		boolean isCancel = extraVariablesResult.isCancel();
		String verifyInformation = extraVariablesResult.getVerifyInformation();
		if (isCancel && WfUtils.isNotEmpty(verifyInformation)) {
			getView().showErrorNotification(verifyInformation);
			return;
		}

		// The parent reads terminatemsg and terminalVariables from the returned data.
		Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(2);
		returnData.put("terminatemsg", terminateMsg);
		returnData.put("terminalVariables", extraVariablesResult.getVariables());
		getView().returnDataToParent(returnData);
		getView().close();
	}
}
