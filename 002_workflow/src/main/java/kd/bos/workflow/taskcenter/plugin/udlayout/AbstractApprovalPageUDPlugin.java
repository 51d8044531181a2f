/*
 * Drives the workflow task page that shows a pending, handled or coordination task and submits the
 * user's decision. On creation it loads the task-handling context, resolves the current flow node,
 * caches task and node data in the page cache, and then builds one of three views: handled,
 * coordination or audit. Each view fires a custom event so other plugins can extend it. A
 * submission goes through handleTask: it builds the variables map, runs the basic checks, may open
 * a sensitive-field form, fires a before-submit event, may ask for confirmation or a signature,
 * and then completes the task. The fields context, flowElement and decisionOptionList can be null
 * on later calls, so their getters rebuild them from the cached values. The callbacks read the
 * decision and variables back from the page cache to resume a paused submission.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ClientCallback;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.control.Button;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;

import org.jsoup.Jsoup;

/**
 * <h3> 任务单据界面 </h3>
 *
 */
public class AbstractApprovalPageUDPlugin extends ApprovalPageTpl {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 4341019285837231567L;

    /**
     * 退回到节点的panel
     */
    protected static final String FLEXPANEL_BACKTONODE = "backtonodepanel";

    /**
     * 任务不存在提示框关闭后的callback标识
     */
    protected static final String CALLBACK_WITHDRAW = "callBack_withdraw";

    /**
     * 协同内容
     */
    protected static final String CONTENT_COORDINATE = "content_coordinate";

    /**
     * 协同任务提交按钮
     */
    protected static final String BTNSUBMIT_TASKCOORDINATE = "btnsubmit_taskcoordinate";

    /**
     * 协同人（任务执行人），提交按钮
     */
    protected static final String MBTNSUBMIT_TASKCOORDINATE = "mbtnsubmit_taskcoordinate";

    /**
     * 普通审批意见
     */
    protected static final String COMMONAUDITCOMMENT = "commonauditcomment";

    /**
     * 简单审批意见（文本）
     */
    protected static final String MSG_APPROVAL = "msg_approval";

    /**
     * 审批意见（富文本）
     */
    protected static final String RICH_MSG_APPROVAL = "rich_msg_approval";

    /**
     * 审批意见（多行文本框）
     */
    protected static final String MULTILINE_MSG_APPROVAL = "multiline_msg_approval";

    /**
     * 驳回后是否回到本节点
     */
    protected static final String REJECTBACKTONODE = "rejectbacktonode";

    /**
     * 审批意见
     */
    protected static final String AUDITMESSAGE = "auditMessage";

    /**
     * 审批确认提示语
     */
    protected static final String CONFIRMTIPS = "confirmTips";

    /**
     * 审批富文本意见
     */
    protected static final String RICHTEXTMESSAGE = "richTextMessage";

    /**
     * 订阅面板
     */
    protected static final String FLEXPANELAP_SUBSCRIBEPANEL = "subscribepanel";

    /**
     * 订阅标识字段
     */
    protected static final String SUBSCRIBESIGN = "subscribe";
    /**
     * 下一节点
     */
    protected static final String NEXTNODETEXT = "nextNodeText";

    /**
     * Key of the toolbar that dataQueryAndStorage hides, through its literal value, when the task
     * cannot be shown, so no decision can be submitted from an empty page.
     */
    protected static final String TOOLBARAP = "toolbarap1";

    /**
     * Page-cache key set to "false" by dataQueryAndStorage when the task is missing and to "true"
     * by setNeedPageCache once the task data has been cached.
     */
    protected static final String ISTASKEXIST = "isTaskExist";

    //上下文数据
    protected AgentTaskHandleContext context = null;


    //当前节点
    protected FlowElement flowElement = null;
    //当前节点的出口列表
    protected List<DecisionOption> decisionOptionList = null;


    /**
     * 入口，逻辑有：
     * 1、（数据准备、包括权限、补充页面缓存数据）
     * 2、（待办-、已办-）页面和协同页面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Everything after this point runs inside one try, so a failure at any step shows a tip
        // with the exception message instead of breaking page creation, and the stack trace goes
        // only to the log.
        try {
            ArchiveFormService.create().injectArchiveRouteInfo(this.getView());

            // A true result means the task is missing or absent; dataQueryAndStorage has already
            // shown the message and hidden the toolbar, so nothing else is built and only the
            // close callback follows.
            boolean isStop = this.dataQueryAndStorage();
            if (isStop) {
                return;
            }
            this.initCommonPanelShow();
            // The coordination flag decides between the coordination and audit views below; it is
            // read before the redirect check but is only used when the handled view is not chosen.
            Boolean isTaskCoordinateStr = this.context.getTaskCoordinate();
            String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
            // When the helper decides this task belongs on another page it returns true, and
            // initialisation stops here without building any view, firing any event or recording
            // the read time.
            boolean jumpToRightPageForApproval = ApprovalPluginUtil.jumpToRightPageForApproval(this.context.getTask(), true, this.getView());
            if (jumpToRightPageForApproval) {
                return;
            }
            // The handled view is chosen in two cases: the page was opened with type "handled", or
            // the current user fails the "wf_participant" operation check. Otherwise the
            // coordination flag picks the coordination view or the audit view.
            if ("handled".equals(type) || (!canDoOperation("wf_participant",false)))
            {
                this.initHandledPage();
            } else {
                // 页面的显示分为任务CoordinateTask界面和审批Task界面
                if (isTaskCoordinateStr) {
                    // 1、任务CoordinateTask界面
                    this.initCoordinatePage();
                } else {
                    // 2、审批Task界面
                    this.initAuditTaskPage();
                }
            }
            // The read time is recorded only after a view was built; the early returns above skip
            // it, except the missing-task paths, where dataQueryAndStorage records it itself.
            ApprovalPluginUtil.callRecordReadTime(this.context, this.getView().getFormShowParameter().getCustomParams());
        } catch (Exception exception) {
            // The %s placeholder receives the exception message, so the user sees the reason while
            // the full stack trace is only logged.
            String tips = ResManager.loadKDString("初始化失败，原因：%s", "AbstractApprovalPageUDPlugin_1", "bos-wf-formplugin",
                    new Object[0]);
            String format = String.format(tips, exception.getMessage());
            logger.warn(WfUtils.getExceptionStacktrace(exception));
            this.getView().showTipNotification(format);
        }
    }

    /**
     * 初始化已办理页面
     */
    private void initHandledPage() {
        // The handled view adds nothing of its own: it fires a custom event carrying the view, the
        // context and the current node so that extension plugins can build it.
        AfterCreatNewDataForHandledCustomEvent args = new AfterCreatNewDataForHandledCustomEvent(this.getView(), "keyForHandledAfterCreatNewData", "afterCreatNewDataForHandledCustomEvent", null, this.context, this.flowElement);
        FormViewPluginProxy proxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * Returns true when the page must stop. That happens when the context reports no task, or when
     * it reports a task but getTask is null. Otherwise it resolves the node, may set the caption
     * and fills the page cache, and then returns false.
     */
    private boolean dataQueryAndStorage() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.context = this.getAgentTaskHandleContext();
        // Both stop paths show a message whose callback id "callBack_withdraw" makes
        // confirmCallBack close the window. They also mark the task as missing in the cache and
        // hide the toolbar.
        if (!this.context.getTaskExist()) {
            String tips = "";
            // The read time is recorded when no reason is given or when the reason is
            // "taskNotExistReason_notExist"; any other reason only shows its own text.
            if (WfUtils.isEmpty(this.context.getTaskNotExistReason())) {
                tips = ResManager.loadKDString("任务不存在，不能查看。", "ApprovalPluginUtil_19", "bos-wf-formplugin",
                        new Object[0]);
                ApprovalPluginUtil.callRecordReadTime(this.context, customParams);
            } else {
                // The reason code is translated into user text by
                // ApprovalPluginUtil.getTaskNotExistInfo; only this one code also counts as a
                // read.
                if ("taskNotExistReason_notExist".equals(this.context.getTaskNotExistReason()))
                {
                    ApprovalPluginUtil.callRecordReadTime(this.context, customParams);
                }
                tips = ApprovalPluginUtil.getTaskNotExistInfo(this.context.getTaskNotExistReason());
            }
            this.getPageCache().put("isTaskExist", "false");
            this.getView().showMessage(tips, MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));
            this.getView().setVisible(Boolean.FALSE, new String[] { "toolbarap1" });
            return true;
        }
        TaskInfo taskInfo = this.context.getTask();
        if (taskInfo == null) {
            this.getView()
                    .showMessage(ApprovalPluginUtil.getTaskNotExistInfo(this.context.getTaskNotExistReason()) , MessageTypes.Default, new ConfirmCallBackListener("callBack_withdraw"));
            this.getPageCache().put("isTaskExist", "false");
            this.getView().setVisible(Boolean.FALSE, new String[] { "toolbarap1" });
            return true;
        }
        // flowElement must be set before setNeedPageCache runs, because that method takes the
        // decision options and the CURNODE value from it.
        this.flowElement = this.getFlowElement(taskInfo.getProcessDefinitionId(), taskInfo.getProcessInstanceId(),
                taskInfo.getTaskDefinitionKey());
        // The client caption is replaced only when the page was opened by URL and not from the
        // message-center form; the PC caption is used, and only if its text is not empty.
        if (this.context.isShowByURL() && !"wf_msg_center".equals(this.getView().getFormShowParameter().getParentFormId())) {
            ILocaleString caption = this.getCaptain(Boolean.TRUE);
            if (caption != null && !WfUtils.isEmpty(caption.getLocaleValue())) {
                this.getView().executeClientCommand("setCaption", new Object[] { caption.getLocaleValue() });
            }
        }
        // This must come last: a node without decision options makes it throw, and
        // afterCreateNewData reports that throw as an initialisation failure.
        this.setNeedPageCache(taskInfo);
        return false;
    }

    /**
     * Returns the configured PC or mobile caption when it is not empty. Otherwise PC gets a
     * caption combined from the starter name and the entity name. Mobile gets the entity name
     * while the bill exists, and a localized "bill does not exist" prompt once it is gone.
     */
    protected ILocaleString getCaptain(Boolean isPCShow) {
        TaskInfo entity = this.context.getTask();
        ILocaleString captain = null;
        if (isPCShow) {
            captain = entity.getCaptionPC();
        } else {
            captain = entity.getCaptionMob();
        }
        if (null != captain && WfUtils.isNotEmpty(captain)) {
            return captain;
        }
        ILocaleString entityNameLocal = entity.getEntityName();
        // An empty entity name is replaced by a multi-language value from WfUtils, so the caption
        // helpers always receive a locale string rather than null.
        ILocaleString entityName = WfUtils.isNotEmpty(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");
        if (isPCShow) {
            return WfMultiLangUtils.getMultiLangValueCaption(entity.getStartName(), entityName);
        }
        if (this.context.getBillExist()) {
            return entityName;
        }
        return WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除", "WFMultiLangConstants_12", "bos-wf-engine");
    }

    /**
     * 将该页面初始化数据需要用到的参数都缓存起来
     */
    protected void setNeedPageCache(TaskInfo taskInfo) {
        // Every value is collected in this map and written with the single put at the end. If the
        // node has no decision options, nothing is cached and a WFTaskException is thrown instead.
        Map<String, String> pageCacheMap = new HashMap(40);
        pageCacheMap.put("processInstanceId", String.valueOf(taskInfo.getProcessInstanceId()));
        pageCacheMap.put("processDefinitionId", String.valueOf(taskInfo.getProcessDefinitionId()));
        pageCacheMap.put("taskDefinitionKey", String.valueOf(taskInfo.getTaskDefinitionKey()));
        pageCacheMap.put("taskId", String.valueOf(taskInfo.getId()));
        pageCacheMap.put("businesskey", taskInfo.getBusinessKey());
        pageCacheMap.put("BILLNO", taskInfo.getBillNo());
        pageCacheMap.put("formKey", this.context.getFormKey());
        pageCacheMap.put("entitynumber", taskInfo.getEntityNumber());
        pageCacheMap.put("nodeId", taskInfo.getTaskDefinitionKey());
        // billView is stored through toString, so the context must provide a non-null value here.
        pageCacheMap.put("billView", this.context.getBillView().toString());
        // The options are kept in the field for this request and also stored as JSON, so
        // getDecisionOptionList can rebuild them on later requests.
        this.decisionOptionList = this.getDecisionOptions(this.flowElement);
        if (this.decisionOptionList != null && !this.decisionOptionList.isEmpty()) {
            pageCacheMap.put("decisionOptionList", SerializationUtils.toJsonString(this.decisionOptionList));
            // Only Yunzhijia nodes record the back-to-back vote flag; getVariables reads both keys
            // to decide whether the subscribe checkbox is taken into account.
            if(this.flowElement instanceof YunzhijiaTask)
            {
                pageCacheMap.put("isYunzhijiaTask","true");
                YunzhijiaTask task =(YunzhijiaTask) this.flowElement;
                pageCacheMap.put("isBackToBackVote",String.valueOf(task.getBackToBackVote()));
            }
            Boolean isTaskCoordinate = this.context.getTaskCoordinate();
            pageCacheMap.put("is_taskcoordinate", String.valueOf(isTaskCoordinate));
            // "isMultiLine" is set to "true" only when the rich-text editor is missing or
            // invisible. Otherwise the key is left unset, Boolean.valueOf reads it as false, and
            // later readers use the rich-text editor.
            RichTextEditor richText = (RichTextEditor) this.getControl("rich_msg_approval");
            if(richText == null || richText.isInvisible()){
                logger.debug("AbstractApprovalPageUDPlugin:richText is not null,it's:" + richText);
                pageCacheMap.put("isMultiLine", String.valueOf(true));
            }
            logger.debug("AbstractApprovalPageUDPlugin:richText it's:" + richText);
            pageCacheMap.put("isTaskExist", "true");
            pageCacheMap.put("type", this.context.getType());
            pageCacheMap.put("taskcontrol", String.valueOf(taskInfo.getControl()));
            pageCacheMap.put("onlyView", this.context.getOnlyView().toString());
            pageCacheMap.put("taskExist", this.context.getTaskExist().toString());
            pageCacheMap.put("billExist", this.context.getBillExist().toString());
            pageCacheMap.put("pcShow", this.context.getPcShow().toString());
            pageCacheMap.put("taskCoordinate", this.context.getTaskCoordinate().toString());
            pageCacheMap.put("showByURL", this.context.isShowByURL().toString());
            // The related task infos are stored as JSON, while the other flags are stored as their
            // toString values, such as "true" or "false".
            pageCacheMap.put("relateTaskInfos", SerializationUtils.toJsonString(this.context.getRelateTaskInfos()));
            pageCacheMap.put("fromHistory", this.context.isFromHistory().toString());
            if (this.context.getPageParameter() != null) {
                pageCacheMap.put("pageParameter", this.context.getPageParameter());
            }
            if (this.context.getStartAppId() != null) {
                pageCacheMap.put("startAppId", this.context.getStartAppId());
            }
            if (WfUtils.isNotEmpty(taskInfo.getStarterId())) {
                pageCacheMap.put("applierId", taskInfo.getStarterId().toString());
            }
            if (WfUtils.isNotEmpty(taskInfo.getStartName())) {
                pageCacheMap.put("applierName", taskInfo.getStartName().getLocaleValue());
            }
            if (this.context.getMobileFormKey() != null) {
                pageCacheMap.put("mobileFormKey", this.context.getMobileFormKey());
            }
            if (this.context.getDocumentation() != null) {
                pageCacheMap.put("documentation", this.context.getDocumentation());
            }
            if (WfUtils.isNotEmpty(taskInfo.getEntityNumber())) {
                pageCacheMap.put("entityNumber", taskInfo.getEntityNumber());
            }
            // The active state is always stored. The suspension state is stored only when present,
            // and isManualSuspend treats an absent value as not suspended.
            pageCacheMap.put("ACTIVESTATE", String.valueOf(Boolean.valueOf(taskInfo.isActive())));
            if (WfUtils.isNotEmpty(taskInfo.getSuspensionState())) {
                pageCacheMap.put("SUSPENSIONSTATE", taskInfo.getSuspensionState());
            }
            if (WfUtils.isNotEmpty(taskInfo.getParentTaskId())) {
                pageCacheMap.put("parentTaskId", taskInfo.getParentTaskId().toString());
            }
            if (WfUtils.isNotEmpty(taskInfo.getSubject())) {
                pageCacheMap.put("subject", taskInfo.getSubject().getLocaleValue());
            }
            // CURNODE holds the number taken from the node element, next to the definition key
            // that is already stored under nodeId and taskDefinitionKey.
            pageCacheMap.put("CURNODE", this.flowElement.getNumber());
            String realFormKey = null;
            // realFormKey is the PC form key when pcShow is true and the mobile form key
            // otherwise. With a mobile form key of null, the cached value is null.
            if (this.context.getPcShow().booleanValue()) {
                realFormKey = this.context.getFormKey();
            } else {
                realFormKey = this.context.getMobileFormKey();
            }
            pageCacheMap.put("realFormKey", realFormKey);
            // One put writes all collected entries. Keys skipped above because their value was
            // null are simply absent, and later reads of them return null.
            this.getPageCache().put(pageCacheMap);
        } else {
            // Reached when the node yields no decision options at all; the page cannot offer a
            // decision, so initialisation fails.
            throw new WFTaskException(WFErrorCode.decisionOptionsNotExist());
        }
    }

    /**
     * 形如：在系统参数中，那么需要设置，已发提交面板，已阅按钮面板等的显示与隐藏
     */
    protected void initCommonPanelShow() {

    }

    /**
     * 协同人初始化方法数
     */
    protected void initCoordinatePage() {
        // The order matters: hide the common comment panel, fill the coordination data, then fire
        // the event, so extension plugins see a model that is already filled.
        coordinateTaskShowAndHideen();//隐藏普通审批意见
        initCoordinateData();

        initCoordinateExtraPlugins();
    }

    /**
     * 隐藏普通审批意见
     */
    protected void coordinateTaskShowAndHideen() {
        getView().setVisible(Boolean.FALSE, new String[] { "commonauditcomment"});
    }
    /**
     * 初始化协同人数据
     */
    protected void initCoordinateData() {
        // The task id is parsed from the page cache, so setNeedPageCache must have run. The lookup
        // fetches the current user's "coordinate" identity links with their "transferopinion".
        List<IdentityLinkEntity> identityLinkEntities = getTaskService().getIdentityLinkEntitiesByTaskIdUserIdType(
                Long.valueOf(Long.parseLong((String)this.getPageCache().get("taskId"))),
                Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), "coordinate", "transferopinion");
        IDataModel model = this.getModel();
        // Only the first link's transfer opinion is copied into the coordination content, and only
        // when it is not empty.
        if (identityLinkEntities != null && !identityLinkEntities.isEmpty() && identityLinkEntities.get(0) != null && WfUtils.isNotEmpty( identityLinkEntities.get(0).getTransferOpinion())) {
            String identityLinkMessage = identityLinkEntities.get(0).getTransferOpinion().toString();
            String message = identityLinkMessage;
            model.setValue(CONTENT_COORDINATE, message);
        }
        // The user's existing coordination reply is loaded, and its "<br>" tags become spaces
        // before it is put into the single-line field.
        String coordinateMsg = CoordinateRecordUtil.getCoordinateMsg(this.getPageCache().get("taskId"),RequestContext.get().getUserId(), "coordinate");
        if(WfUtils.isNotEmpty(coordinateMsg))
        {
            coordinateMsg = coordinateMsg.replace("<br>", " ");
            model.setValue(MSG_APPROVAL,coordinateMsg);
            // The same text also goes to the multi-line field or to the rich-text editor, as
            // chosen by the cached isMultiLine flag, but only when one of those two controls
            // exists.
            Boolean isMultiLine = Boolean.valueOf((String) this.getPageCache().get("isMultiLine"));
            if (this.getControl(MULTILINE_MSG_APPROVAL) != null||this.getControl(RICH_MSG_APPROVAL) != null)
            {
                if(isMultiLine)
                {
                    model.setValue(MULTILINE_MSG_APPROVAL,coordinateMsg);
                }else
                {
                    RichTextEditor richText = (RichTextEditor) this.getControl("rich_msg_approval");
                    richText.setText(coordinateMsg);
                }
            }
        }
    }

    /**
     * 对开发人员，提供在协同页面初始化时的事件接口
     */
    protected void initCoordinateExtraPlugins() {
        // Extension point for the coordination view: the event carries the view, the context and
        // the current node, and listeners run while fireCustomEvent is still executing.
        AfterCreatNewDataForCoordinateCustomEvent args = new AfterCreatNewDataForCoordinateCustomEvent(this.getView(), "keyForCoordinateAfterCreatNewData", "afterCreatNewDataForCoordinateCustomEvent", null, this.context, this.flowElement);
        FormViewPluginProxy proxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * 初始化审批任务
     */
    protected void initAuditTaskPage() {
        // Steps run in order: hide the coordination controls, run the decision, attachment and
        // next-node hooks, which are empty here and left for subclasses, fire the extension event,
        // and finally set the required-field marker.
        auditTaskShowAndHideen();
        initApprovalDecision();
        initApproveProcessAttachment();
        initNextNode();
        initApproveExtraPlugins();
        // The multi-line field is checked for the mandatory rule when it exists, and the
        // single-line field otherwise; the rich-text editor is not considered here.
        String msgKey =(this.getControl(MULTILINE_MSG_APPROVAL) != null)? MULTILINE_MSG_APPROVAL : MSG_APPROVAL;
        //必填标识判断
        boolean displayMsgMi =  ApprovalPluginUtil.isMustInputForApprovalMsg(getView(),msgKey);
        if (!displayMsgMi)
        {
            // The "labelap_mi" marker is hidden when the chosen message field is not mandatory, so
            // it only shows when an approval comment is required.
            getView().setVisible(Boolean.FALSE,new String[] { "labelap_mi"});

        }
    }

    /**
     * 隐藏协同意见及协同提交按钮
     */
    protected void auditTaskShowAndHideen() {
        // The audit view hides both coordination submit buttons and the coordination content, so
        // those controls appear only in the coordination view.
        this.getView().setVisible(Boolean.FALSE,new String[] {"content_coordinate", "btnsubmit_taskcoordinate", "mbtnsubmit_taskcoordinate"});
    }

    /**
     * 初始化审批决策
     */
    protected void initApprovalDecision() {
    }

    /**
     * 初始化审批附件
     */
    protected void initApproveProcessAttachment() {
    }

    /**
     * 初始化下一节点
     */
    protected void initNextNode() {
    }

    /**
     * 获取下一节点
     */
    protected List<Map<String, String>> getNextNodeInfo(String auditType, String auditNumber) {
        // Returns one map per next step, each with a display text under "nextNodeText" and, for
        // real nodes, the id under "nextNodId"; the real node ids are also cached as a JSON list
        // under "nextNodeIds".
        List<Map<String, Object>> nextNodeList = new ArrayList();
        IPageCache pageCache = this.getPageCache();
        // Any failure in the next-node calculation shows an error that names the node's definition
        // key and returns an empty list, and "nextNodeIds" is not updated.
        try {
            nextNodeList = this.getNextUserTaskNode(auditType, auditNumber, this.getFlowElement(), pageCache.get("businesskey"),
                    Long.valueOf(pageCache.get("taskId")));
        } catch (Exception e) {
            String message = String.format(
                    ResManager.loadKDString(
                            "节点ID“%s”在计算下一步参与人时出现异常。原因是：在流程设计时，节点没有做拆分导致有多条出口线。",
                            "AbstractApprovalPageUDPlugin_3", "bos-wf-formplugin", new Object[0]),
                    getPageCache().get("taskDefinitionKey"));
            logger.warn(WfUtils.getExceptionStacktrace(e));
            getView().showErrorNotification(message);
            return new ArrayList();
        }
        List<Map<String, String>> nextNodeIdAndTextList = new ArrayList(nextNodeList.size());
        List<String> nextNodeIdList = new ArrayList(nextNodeList.size());
        // No next nodes gives a single entry with the localized "pending (no next step)" text and
        // no id; "nextNodeIds" is not written in this case either.
        if (nextNodeList.isEmpty()) {
            String nextNodeText = ResManager.loadKDString("待定（无下一步节点）", "AbstractApprovalPageUDPlugin_4",
                    "bos-wf-formplugin", new Object[0]);
            Map<String, String> nextNodeIdAndText = new HashMap(1);
            nextNodeIdAndText.put("nextNodeText", nextNodeText);
            nextNodeIdAndTextList.add(nextNodeIdAndText);
            return nextNodeIdAndTextList;
        }
        for (Map<String, Object> nextNodeMap : nextNodeList) {
            Map<String, String> nextNodeIdAndTextMap = new HashMap(2);
            // Each map from getNextUserTaskNode carries "nextNode", "reason" and "users", plus one
            // display name per user, keyed by that user's id string.
            FlowElement nextNodeFlowelement = (FlowElement) nextNodeMap.get("nextNode");
            String reason = (String) nextNodeMap.get("reason");
            DynamicObjectCollection users = (DynamicObjectCollection) nextNodeMap.get("users");
            //如果节点不为空
            if (nextNodeFlowelement != null) {
                String nextNodId = nextNodeFlowelement.getId();
                StringBuilder nextNodeText = new StringBuilder(nextNodeFlowelement.getName()).append(":");
                nextNodeIdList.add(nextNodId);
                String nextNodeTextStr = "";
                //如果节点上的用户不为空，那么更遍历用户
                if (users != null && !users.isEmpty()) {
                    for (DynamicObject dynamicObject : users) {
                        // Example: a node named Review with two users whose names in the map are A
                        // and B builds "Review:A,B,", and the substring removes the trailing comma
                        // to give "Review:A,B".
                        nextNodeText = nextNodeText.append(nextNodeMap.get(dynamicObject.getString("id"))).append(",");
                    }
                    nextNodeTextStr = nextNodeText.substring(0, nextNodeText.length() - 1);
                }
                // With no users, the text is just the node name, without the colon that the
                // builder added.
                if (WfUtils.isEmpty(nextNodeTextStr)) {
                    nextNodeTextStr = nextNodeFlowelement.getName();
                }
                nextNodeIdAndTextMap.put("nextNodId", nextNodId);
                nextNodeIdAndTextMap.put("nextNodeText", nextNodeTextStr);
            } else if (!WfUtils.isEmpty(reason)) {
                String nextNodeText = ResManager.loadKDString("待定（无下一步节点）", "AbstractApprovalPageUDPlugin_4",
                        "bos-wf-formplugin", new Object[0]);
                nextNodeIdAndTextMap.put("nextNodeText", nextNodeText);
            }
            nextNodeIdAndTextList.add(nextNodeIdAndTextMap);
        }
        //获取下一节点、最后将下一节点放入缓存。
        this.getPageCache().put("nextNodeIds", SerializationUtils.toJsonString(nextNodeIdList));
        return nextNodeIdAndTextList;
    }

    protected void initApproveExtraPlugins() {
        // The options and the node come through their getters, so this event also works on
        // requests where the fields must be rebuilt from the page cache.
        AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(this.getView(), "keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null, this.context, this.getDecisionOptionList(), this.getFlowElement());
        FormViewPluginProxy proxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
    }

    /**
     * 根据按钮的key获取按钮
     */
    protected DecisionOption getClickDecisionOption(String key) {
        // Returns the first option whose number matches the key, ignoring case. When nothing
        // matches, it returns a new empty DecisionOption instead of null.
        DecisionOption decisionOption = new DecisionOption();
        for (DecisionOption decisionOptionOne : this.getDecisionOptionList()) {
            if (key.equalsIgnoreCase(decisionOptionOne.getNumber())) {
                decisionOption = decisionOptionOne;
                break;
            }
        }
        return decisionOption;
    }

    /**
     * 获取当前审批节点元素
     */
    public FlowElement getFlowElement() {
        // Rebuilds the node from the ids cached by setNeedPageCache; Long.valueOf throws if those
        // ids are missing from the cache.
        if (this.flowElement == null) {
            IPageCache pageCache = this.getPageCache();
            Long processDefinitionId = Long.valueOf(pageCache.get("processDefinitionId"));
            Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
            String taskDefinitionKey = (String) pageCache.get("taskDefinitionKey");
            this.flowElement = this.getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        }
        return this.flowElement;
    }

    protected List<DecisionOption> getDecisionOptionList() {
        // An empty list also triggers the rebuild, which decodes the JSON cached under
        // "decisionOptionList" into DecisionOption objects.
        if (this.decisionOptionList == null || this.decisionOptionList.isEmpty()) {
            String decisionOptions = this.getPageCache().get("decisionOptionList");
            this.decisionOptionList = SerializationUtils.fromJsonStringToList(decisionOptions, DecisionOption.class);
        }
        return this.decisionOptionList;
    }

    /**
     * 判断退回节点的下拉列表出现
     */
    protected Boolean showRejectBackToNode(String auditType) {
        // Returns FALSE at once for nodes without dynamic reject, and in that case the panel's
        // visibility is left untouched. Otherwise it sets the back-to-node panel visible or hidden
        // to match the result.
        FlowElement flowNode = this.getFlowElement();
        boolean isDynamicReject  = ((AuditTask)flowNode).isDynamicReject();
        if(!isDynamicReject)
        {
            return Boolean.FALSE;
        }
        Boolean showRejectBackToNode = Boolean.FALSE;
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(getPageCache().get("processInstanceId"));
        String srcNodeId = this.getPageCache().get("taskDefinitionKey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
        // Fork and join data are keyed by node id. The node qualifies only when it has an entry
        // with no latest join node and no latest fork node and is not itself a join node, which
        // keeps branch-internal nodes out.
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
        FlowElement auditTask = getFlowElement();
        // The go-back choice needs "allow reject and go back" on an audit node. The decision must
        // be "reject" on an ordinary node or "forceReject" on a Yunzhijia node. For example,
        // "reject" on a Yunzhijia node hides the panel.
        if ((auditTask instanceof AuditTask) && ((AuditTask)auditTask).isAllowRejectAndGoBack()&&
                ((!(auditTask instanceof YunzhijiaTask)&&"reject".equals(auditType)) || (auditTask instanceof YunzhijiaTask&&"forceReject".equals(auditType)))&&
                models!=null&&models.get(srcNodeId)!=null &&models.get(srcNodeId).getLatestJoinNode() ==null&&
                models.get(srcNodeId).getLatestForkNode() == null&&!models.get(srcNodeId).isJoinNode()
        ) {
            showRejectBackToNode = Boolean.TRUE;
        }
        this.getView().setVisible(showRejectBackToNode, new String[] { "backtonodepanel" });
        return showRejectBackToNode;
    }

    /**
     * The first decision becomes a toolbar button. Any later decisions become dropdown items of
     * that button, using operation style 1. Each number plus a comma is appended to btnKeys; for
     * example, approve and reject give "approve,reject," and an approve button with a reject item.
     */
    protected void creatDecisionToolbar(List<DecisionOption> decisions, StringBuilder btnKeys, String approvalToolBar) {
        // Null or empty input adds nothing to the toolbar and leaves btnKeys unchanged.
        if(decisions == null||decisions.isEmpty()) return;
        List<Map<String, Object>> items = new ArrayList();
        DecisionOption decisionFirst = decisions.get(0);
        BarItemAp itemAp = getBarItemAp(decisionFirst.getName(), decisionFirst.getNumber(), decisionFirst.getNumber());
        btnKeys.append(decisionFirst.getNumber()).append(',');
        if (decisions.size() > 1) {
            itemAp.setOperationStyle(1);
            for (int i = 1; i < decisions.size(); i++) {
                DecisionOption decision = decisions.get(i);
                DropdownItem item = new DropdownItem();
                item.setKey(decision.getNumber());
                item.setTitle(new LocaleString(decision.getName()));
                btnKeys.append(decision.getNumber()).append(',');
                itemAp.getDropdownItems().add(item);
            }
        }
        // The single built button is added to the toolbar whose key was passed in; the cast
        // assumes that control is a Toolbar.
        items.add(itemAp.createControl());
        Toolbar approvalToolbarAp = (Toolbar) this.getControl(approvalToolBar);
        approvalToolbarAp.addControls(items);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        //获取toolbarBtns
        String btnkeys = this.getPageCache().get("btnKeys");
        // A key found in the cached comma-joined "btnKeys" string gets a plain Button bound to
        // this plugin's click and item-click listeners, so the generated decision buttons send
        // their events here. The check is a substring test on that string.
        if ((btnkeys != null) && (btnkeys.contains(e.getKey()))) {
            Button btn = new Button();
            btn.setKey(e.getKey());
            btn.addClickListener(this);
            btn.addItemClickListener(this);
            e.setControl(btn);
        }
        super.onGetControl(e);
    }

    protected FlexPanelAp creatDecisionRadios(List<DecisionOption> decisionOptions, String flexPanelKey,
                                              String radioGroupKey) {
        // The panel holds one radio field per option, each with its number as id, key and item,
        // followed by the group field whose key is radioGroupKey.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(flexPanelKey);

        for (DecisionOption decisionOption : decisionOptions) {
            String radioId = decisionOption.getNumber();
            String radioName = decisionOption.getName();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(radioId);
            fieldAp.setKey(radioId);

            // Each radio gets a 14px right margin and a 5px bottom margin, auto width and update
            // events enabled, so choosing one fires a property change on the server.
            Margin margin = new Margin();
            margin.setRight("14px");
            margin.setBottom("5px");
            Style style = new Style();
            style.setMargin(margin);
            fieldAp.setStyle(style);

            fieldAp.setWidth(new LocaleString("auto"));
            fieldAp.setName(new LocaleString(radioName));
            fieldAp.setFireUpdEvt(true);

            RadioField radioField = new RadioField();
            radioField.setId(radioId);
            radioField.setKey(radioId);
            radioField.setName(new LocaleString(radioName));
            radioField.setItems(radioId);
            radioField.setGroup(radioGroupKey);

            fieldAp.setField((Field) radioField);
            headPanelAp.getItems().add(fieldAp);
        }

        // The group field is added after all radios, with field style 0 and the same key that each
        // radio named as its group.
        FieldAp groupFieldAp = new FieldAp();
        groupFieldAp.setKey(radioGroupKey);
        groupFieldAp.setFieldStyle(0);
        RadioGroupField radioGroupField = new RadioGroupField();
        radioGroupField.setKey(radioGroupKey);
        groupFieldAp.setField((Field) radioGroupField);
        headPanelAp.getItems().add(groupFieldAp);
        return headPanelAp;
    }

    /**
     *
     * @param decisionOption
     * @param scene 场景，特殊开发者可以使用
     *              主要用于设计自定义动作
     */
    public void handleTask(DecisionOption decisionOption, String scene) {
        // Submission pipeline: build the variables, run the basic checks, possibly open the
        // sensitive-field form, fire the before-submit event, check its result, confirm, sign if
        // required, then perform. Several steps pause and resume through callbacks.
        try {
            Map<String, Object> variables = getVariables(decisionOption);
            //校验是否可以提交
            Boolean isSubmit = true;
            // False means a check already showed a message or started a signing step, so nothing
            // else happens on this call.
            isSubmit = verifiedBasalCanSubmit(variables);
            if (!isSubmit) return;
            FlowElement flowElement = this.getFlowElement();
            String nodeType = flowElement.getType();
            // When the sensitive-field form opens, the decision and scene are cached;
            // closedCallBack calls handleTask again with them once that form returns.
            if(senstiveFieldChangeShowForm(getView(),this,this.getTaskService(),decisionOption.getAuditType(),"pc",nodeType))
            {
                getPageCache().put("SENSTIVEFIELD_DECISIONOPTION",SerializationUtils.toJsonString(decisionOption));
                getPageCache().put("SENSTIVEFIELD_SCENE",scene);
                return;
            }
            // Extension plugins may cancel the submission, replace the variables, or ask for extra
            // confirmation text through the returned event.
            BeforeSubmitCustomEvent extraVariablesResult = this.getExtraVariablesBeforeSubmit(variables,decisionOption,scene);
            boolean isCancel = extraVariablesResult.isCancel();
            variables = extraVariablesResult.getVariables();
            isSubmit = verifiedExtraCanSubmit(isCancel,extraVariablesResult.getVerifyInformation());
            if (!isSubmit)
            {
                return;
            }
            // False means a confirm box was opened. The else branch then caches the decision, the
            // variables and the node, so confirmCallBack can resume with continuePerformTask.
            boolean confirmResult = this.verifiedConfirm(variables, extraVariablesResult.isShowConfirmTips(),
                    extraVariablesResult.getConfirmTips());
            if (confirmResult) {

                // Signing applies when the task control setting contains "dataSignedAdd". A
                // successful start of the signing operation defers the submission to signCallback,
                // which reads the decision and variables cached below.
                boolean isSign =  SignServiceUtil.isControlSetting(getPageCache().get("taskcontrol"), "dataSignedAdd");
                boolean isSignOperateSucess = false;
                if (isSign ) {
                    // 签章回调
                    SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, null, ClientCallback.SignClientType.Secondry,"signForApproval");
                    isSignOperateSucess = ApprovalPluginUtil.isSignOperateSucess(getView(), getPageCache().get("entitynumber"), getBillPageId(), signOperate);
                }
                if (!isSignOperateSucess) {
                    //提交
                    performTask(decisionOption,variables);
                } else {
                    Map<String, String> confirmMap = new HashMap<>(2);
                    confirmMap.put("decisionOption",SerializationUtils.toJsonString(decisionOption));
                    confirmMap.put("variables",SerializationUtils.toJsonString(variables));
                    getPageCache().put(confirmMap);
                }
            } else {
                Map<String, String> confirmMap = new HashMap<>(2);
                confirmMap.put("decisionOption",SerializationUtils.toJsonString(decisionOption));
                confirmMap.put("variables",SerializationUtils.toJsonString(variables));
                confirmMap.put("flowElement",SerializationUtils.toJsonString(flowElement));
                getPageCache().put(confirmMap);
            }
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            String failTips = ResManager.loadKDString("提交失败，原因：%s", "AbstractApprovalPageUDPlugin_12",
                    "bos-wf-formplugin", new Object[0]);
            String format = String.format(failTips, e.getMessage());
            getView().showErrorNotification(format);
        }
    }

    public void signCallback(SignCallbackEvent evt) {
        // The submission continues only after a successful signature; it resumes with the decision
        // and variables cached before signing began.
        boolean isSucess = isSignCallBackSucess(evt);
        if (!isSucess) {
            return;
        }
        continuePerformTask();
    }

    private boolean verifiedConfirm(Map<String, Object> variables, boolean isShowConfirmTips, String confirmTips) {

        // Collects up to three warnings: open coordination records, a next audit node with no
        // participants, and the extension's confirm tips. A non-empty result opens an OK/Cancel
        // box with callback "confirmTips" and returns false.
        String taskId = this.getPageCache().get("taskId");
        boolean isStop = false;
        StringBuilder tipsMessage = new StringBuilder();
        boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
        if(isExistUndoCoordinateRecord)
        {
            tipsMessage.append(String
                    .format(ResManager.loadKDString("当前任务包含未处理的%s任务，是否继续提交？", "ApprovalPagePluginNew_19", "bos-wf-formplugin", new Object[0]),
                            WfConfigurationUtil.getCoordinateName()))
                    .append("\n\r");
            isStop = true;
        }
        //如果缺少参与人
        String dynParticipant = (String) variables.get("dynParticipant");
        StringBuilder participantResult = new StringBuilder().append(ResManager.loadKDString("节点", "AbstractApprovalPageUDPlugin_7", "bos-wf-formplugin", new Object[0]));
        List<Map<String, Object>> dynParticipantList = new ArrayList();
        if(WfUtils.isNotEmpty(dynParticipant)){
            dynParticipantList = SerializationUtils.fromJsonStringToList(dynParticipant, Map.class);
        }
        if(dynParticipantList == null || dynParticipantList.isEmpty()){
            dynParticipantList = getNextUserTaskNode((String) variables.get("auditType"), (String) variables.get("auditNumber"), this.getFlowElement(), this.getPageCache().get("businesskey"), Long.valueOf(this.getPageCache().get("taskId")));
        }
        // 如果是驳回操作，获取对应的节点
        if ("reject".equals(variables.get("auditType"))) {
            String rejectNodeId = (String) variables.get("nextNodeId");
            Iterator<Map<String, Object>> dynParticipantIterator = dynParticipantList.iterator();
            while (dynParticipantIterator.hasNext()) {
                Map<String, Object> dynParticipantMap = dynParticipantIterator.next();
                FlowElement nextNode = (FlowElement) dynParticipantMap.get("nextNode");
                if (nextNode != null && !nextNode.getId().equals(rejectNodeId)) {
                    dynParticipantIterator.remove();
                }
            }
        }

        boolean isShow = false;
        // Entries without a node (the flow ends) and non-audit nodes are skipped. The first audit
        // node with no users is named in the warning, and the loop stops there.
        for (Map<String, Object> map : dynParticipantList) {
            FlowElement nextNode = (FlowElement) map.get("nextNode");
            if (nextNode == null)
            {
                //如果节点为空，此时已结束
                continue;
            }
            if (!WfUtils.isAuditTypeNode(nextNode.getType())){
                continue;
            }
            UserTask userTask = (UserTask) nextNode;
            String taskName = userTask.getName();
            DynamicObjectCollection users = (DynamicObjectCollection) map.get("users");
            if (users == null || users.isEmpty()) {
                participantResult.append(taskName);
                isShow = true;
                break;
            }
        }
        // The suffix is always appended, but the text is used only when a node without
        // participants was found and the "ignorenextnode" setting is off.
        participantResult.append(ResManager.loadKDString("缺少参与人，是否继续提交？", "AbstractApprovalPageUDPlugin_8", "bos-wf-formplugin", new Object[0]));
        Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignorenextnode");
        if (isShow && !ignoreNextNode){
            tipsMessage.append(participantResult).append("\n");
            isStop = true;
        }
        if(isShowConfirmTips){
            tipsMessage.append(confirmTips);
            isStop = true;
        }
        // When the collected text is empty, even a stop request lets the submission go ahead and
        // the method returns true.
        if(isStop){
            if (WfUtils.isNotEmpty(tipsMessage.toString())){
                getView().showConfirm(tipsMessage.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmTips"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();// 可获取用户点击的按钮类型
        String callBackId = messageBoxClosedEvent.getCallBackId();// 获取回调标识
        // The missing-task message closes the window whatever button was pressed, with close type
        // "closeWin".
        if ("callBack_withdraw".equals(callBackId)){
            // 关闭页面
            this.getView().getFormShowParameter().setCustomParam("closeType", "closeWin");
            this.showClosePage(null);
            return;
        }
        // Only Yes or OK resumes; any other result leaves the cached decision unused and the task
        // open.
        Boolean callBackSure = MessageBoxResult.Yes == callBackResult || MessageBoxResult.OK == callBackResult;
        if (null != callBackSure && callBackSure) {
            // The signature check is repeated here. When signing starts, the submission continues
            // later in signCallback rather than now.
            if (callBackId.equals("confirmTips")) {
                this.flowElement = this.getFlowElement();
                boolean isSign = SignServiceUtil.isControlSetting(this.getPageCache().get("taskcontrol"), "dataSignedAdd");
                boolean isSignOperateSucess = false;
                if (isSign ) {
                    //如果系统进行过设置
                    SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, null, ClientCallback.SignClientType.Secondry,"signForApproval");
                    isSignOperateSucess = ApprovalPluginUtil.isSignOperateSucess(getView(), getPageCache().get("entitynumber"), getBillPageId(), signOperate);
                }
                if (!isSignOperateSucess) {
                    continuePerformTask();
                }
            }else if (callBackId.equals("confirmCallBackIdForValidator")) {
                // The operation cached under "confirmCallBackIdForValidator" is marked as
                // confirmed by storing "true" under that key plus the operation name, and then the
                // submission resumes.
                String operation = this.getPageCache().get("confirmCallBackIdForValidator");
                this.getPageCache().put("confirmCallBackIdForValidator" + operation, String.valueOf(true));
                continuePerformTask();
            }
        }
    }

    private void continuePerformTask() {
        // The decision and variables come from the page cache. After the JSON round trip the
        // variables are a plain Map, so the audit message may arrive as a language-to-text map.
        String confirmCallBackDecisionOption = this.getPageCache().get("decisionOption");
        String confirmCallBackVariables = this.getPageCache().get("variables");
        DecisionOption decisionOption = (DecisionOption) SerializationUtils.fromJsonString(confirmCallBackDecisionOption,
                DecisionOption.class);
        Map<String, Object> variables = (Map) SerializationUtils.fromJsonString(confirmCallBackVariables, Map.class);
        performTask(decisionOption,variables);
    }

    private void performTask(DecisionOption decisionOption, Map<String, Object> variables) {
        String taskId = this.getPageCache().get("taskId");
        try {
            ILocaleString auditMessage = new LocaleString();
            // The audit message may be an ILocaleString from a direct call, a Map after restoring
            // from JSON, or a string or null. Each form becomes an ILocaleString before
            // completion.
            Object auditMessageForVariables = variables.get(AUDITMESSAGE);
            if (auditMessageForVariables instanceof ILocaleString) {
                auditMessage = (ILocaleString) auditMessageForVariables;
            } else if (auditMessageForVariables instanceof Map) {
                Map auditMessageForMap = (Map) auditMessageForVariables;
                // Only the supported languages are copied from the map; any other keys it holds
                // are dropped.
                for (Lang lang : WfUtils.getSupportLangs()) {
                    auditMessage.put(lang.toString(), (String) auditMessageForMap.get(lang.toString()));
                }
            } else {
                auditMessage = WfUtils.getMultiLangValue((String) auditMessageForVariables);
            }
            // The decision and variables are cached again before completion, so a later
            // confirmCallBack can resume through continuePerformTask with the same data.
            this.getPageCache().put("decisionOption", SerializationUtils.toJsonString(decisionOption));
            this.getPageCache().put("variables", SerializationUtils.toJsonString(variables));
            // The task completes with the option number and the message text in the current
            // locale, and the page closes only after completion succeeds.
            completeTask(Long.valueOf(taskId), decisionOption.getNumber(), auditMessage.getLocaleValue(), variables);
            this.showClosePage(null);
        } catch (WFBizOperationException e) {
            //业务校验不通过时不再额外提示
            if (WFErrorCode.businessBizOperationValidateError().equals(e.getErrorCode()))
            { return; }
            String tips  =  e.getMessage();
            Object[] args = e.getArgs();
            boolean isRedError  = false;
            // The second error argument decides the style: ErrorLevel.FatalError shows a red error
            // notification, and anything else shows a tip.
            if(null != args && args.length>1 && args[1] instanceof ErrorLevel)
            {
                isRedError =  ErrorLevel.FatalError.equals((ErrorLevel) args[1]);
            }
            if(isRedError)
            {
                this.getView().showErrorNotification(tips);
            }else
            {
                this.getView().showTipNotification(tips);
            }
        } catch (WFTaskException e)
        {
            //发生工作流异常，如果提示信息不为空，则可以进行提示
            if(!WfUtils.isNotEmpty(e.getLocalizedMessage()))
            {
                ErrorCode errorCode = new ErrorCode("bos.wf.AbstractApprovalPageUDPlugin",e.getLocalizedMessage());
                throw new WFTaskException(e,errorCode,new Object[] { e.getMessage() });
            }
            this.getView().showTipNotification(e.getLocalizedMessage());

        } catch (Exception e) {
            // Any other failure is logged and rethrown wrapped in a WFTaskException that carries
            // the original message as its argument.
            logger.warn(WfUtils.getExceptionStacktrace(e));
            ErrorCode errorCode = new ErrorCode("bos.wf.AbstractApprovalPageUDPlugin",e.getLocalizedMessage());
            throw new WFTaskException(e, errorCode, new Object[] { e.getMessage() });
        }
    }

    private Boolean verifiedExtraCanSubmit(boolean isCancel,String verifyInformation) {
        // A cancelled event stops the submission, showing the extension's verify text as an error
        // only when there is one.
        if (isCancel){
            if(WfUtils.isNotEmpty(verifyInformation)) {
                this.getView().showErrorNotification(verifyInformation);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private Boolean verifiedBasalCanSubmit(Map<String, Object> variables) {
        //校验签章控件
        boolean success = super.doSignOperate(this.getPageCache().get("entitynumber"), this.getPageCache().get("businesskey"), null);
        if (success) {
            return Boolean.FALSE;
        }
        ILocaleString auditMessage = (ILocaleString) variables.get(AUDITMESSAGE);
        Boolean mustInputObj = (Boolean) variables.get("mustInputForApprovalMsg");
        String richAuditMessage = (String) variables.get(RICHTEXTMESSAGE);
        //必填标识判断
        if (mustInputObj&&auditMessage != null && WfUtils.isEmpty(auditMessage.getLocaleValue()) && WfUtils.isEmpty(richAuditMessage)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写审批意见。", "AbstractApprovalPageUDPlugin_9", "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        //分支内是否可以驳回校验。
        String auditType = (String) variables.get("auditType");
        // A reject or force reject inside a branch is refused when the task service reports that
        // another branch has already rejected; the tip closes itself after 3000 ms.
        if (WfUtils.isNotEmpty(auditType)&&("reject".equals(auditType)||"forceReject".equals(auditType))) {
            Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
            if(WfUtils.isNotEmpty(processInstanceId)) {
                String taskdefinitionkey = this.getPageCache().get("taskDefinitionKey");
                boolean removeReject = this.getTaskService().judgeForkTaskCanReject(processInstanceId, taskdefinitionkey);
                if (removeReject) {
                    //这里3秒自动关闭提示框。
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。",
                                            "ApprovalPagePluginNew_22", "bos-wf-formplugin", new Object[0]),
                                    3000);
                    return Boolean.FALSE;
                }
            }
        }
        //挂起校验。
        String taskId = this.getPageCache().get("taskId");
        // The suspension check comes last; a suspended task shows an error and cannot be
        // submitted.
        if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_25",
                            "bos-wf-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    protected Map<String, Object> getVariables(DecisionOption decisionOption) {
        // Builds the map sent with the completion: decision number, name and type, the audit
        // message fields, the cached attachment JSON, the subscribe flag and the reject or
        // terminate markers. For example, type "terminate" adds dynType "auditAbort".
        Map<String, Object> variablesMap = new HashMap();
        //关于审批人的意见、描述、关系。（关于分支的，不在这里）
        handleDecisionVariables(decisionOption,variablesMap);
        //关于审批意见处理
        handleAuditMessage(variablesMap);
        // The attachment info is passed on as the cached JSON string, or as null when nothing was
        // cached.
        String attachmentInfoListStr = this.getPageCache().get("attachmentInfoList");
        variablesMap.put("procAttachInfos", attachmentInfoListStr);
        String auditType = decisionOption.getAuditType();
        Boolean isBackToBackVote = Boolean.parseBoolean(this.getPageCache().get("isBackToBackVote"));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(this.getPageCache().get("isYunzhijiaTask"));
        boolean  subscribeSign = false;
        // The subscribe checkbox is read only on Yunzhijia nodes without back-to-back voting; on
        // every other node the flag stays false.
        if(!isBackToBackVote&&isYunzhijiaTask)
        {
            subscribeSign = (Boolean) this.getModel().getValue(SUBSCRIBESIGN);
        }
        variablesMap.put("subscribeSign", subscribeSign);
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            //"backtonodepanel
            setRejectVariables(variablesMap);
        } else if("terminate".equals(auditType))
        {
            variablesMap.put("dynType", "auditAbort");
        }
        return variablesMap;
    }

    protected void setRejectVariables(Map<String, Object> variablesMap) {
        // Every reject sets dynType to "dynReject". The go-back values are added only when the
        // node allows going back and the type is "reject", or "forceReject" on a Yunzhijia node.
        variablesMap.put("dynType", "dynReject");
        AuditTask auditTask = getAuditTaskElements();
        String auditType = (String) variablesMap.get("auditType");
        if (null != auditTask && auditTask.isAllowRejectAndGoBack()&&("reject".equals(auditType)||(auditTask instanceof YunzhijiaTask&&"forceReject".equals(auditType)))) {
            variablesMap.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
            // When the back-to-node panel exists, the form field supplies rejectBackToNode;
            // otherwise a non-empty cached "showRejectBackToNode" value is used.
            if (this.getControl(FLEXPANEL_BACKTONODE) != null) {
                variablesMap.put("rejectBackToNode", String.valueOf(getModel().getValue(REJECTBACKTONODE)));
            }else if (WfUtils.isNotEmpty(getPageCache().get("showRejectBackToNode")))
            {
                variablesMap.put("rejectBackToNode", getPageCache().get("showRejectBackToNode"));
            }

        }
    }

    private void handleAuditMessage(Map<String, Object> variablesMap) {
        Map<String, Object> auditMessageMap = this.getAuditMessage();
        // The message, the rich text and the mandatory flag are copied under the keys that
        // verifiedBasalCanSubmit and performTask read later.
        if (auditMessageMap != null) {
            ILocaleString auditMessage = (ILocaleString) auditMessageMap.get(AUDITMESSAGE);
            String richTextMessage = (String) auditMessageMap.get("richTextMessage");
            variablesMap.put(AUDITMESSAGE, auditMessage);
            variablesMap.put("richTextMessage", richTextMessage);
            variablesMap.put("mustInputForApprovalMsg", auditMessageMap.get("mustInputForApprovalMsg"));
        }
    }

    private void handleDecisionVariables(DecisionOption decisionOption,Map<String, Object> variablesMap) {
        // The number and type are taken from the option as they are; the name is localized through
        // the flow model, not the option's plain name.
        variablesMap.put("auditNumber", decisionOption.getNumber());
        variablesMap.put("auditName", this.getAuditNameByNumber(decisionOption));
        String auditType = decisionOption.getAuditType();
        variablesMap.put("auditType", auditType);
    }

    private ILocaleString getAuditNameByNumber(DecisionOption decisionOption) {
        String decisionId = decisionOption.getId();
        IPageCache pageCache = this.getPageCache();
        Long processInstanceId = Long.valueOf(pageCache.get("processInstanceId"));
        String nodeId = (String) pageCache.get("taskDefinitionKey");
        // The localized name is found by a key built from the node id and the decision id. The
        // lookup uses the process instance and also receives the option's own name.
        String multiKey = BpmnModelUtil.getDecisionNameMultiKey(nodeId, decisionId);
        return BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, decisionOption.getName());
    }

    protected BeforeSubmitCustomEvent getExtraVariablesBeforeSubmit(Map<String, Object> variables,
                                                                            DecisionOption decisionOption, String scene) {
        // The event is fired synchronously. Listeners change the same args object, so the returned
        // object carries their cancel flag, variables and confirm tips.
        BeforeSubmitCustomEvent args = new BeforeSubmitCustomEvent(this.getView(), "keyForAppointBeforeSubmit",
                "beforeSubmitCustomEvent", null, variables,scene, decisionOption, this.getFlowElement(), this.getAgentTaskHandleContext());
        FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }

    /**
     * 获取上下文
     * @return
     */
    protected AgentTaskHandleContext getAgentTaskHandleContext() {
        // A context that is already set is reused; otherwise it is built once from the form's show
        // parameters and stored in the field.
        if(WfUtils.isNotNullObject(context))
        {
            return context;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        TashHandleParam param = getTaskHandleParam(customParams);
        this.context = getTaskInfo(param);
        return context;
    }

    /**
     * 处理审批意见
     * @return Map<String, Object>
     */
    protected Map<String, Object> getAuditMessage() {
        // Returns the audit message and the mandatory flag, plus the raw rich text when in
        // rich-text mode. The multi-line or rich-text comment wins when it has text; otherwise the
        // single-line comment is used.
        Map<String, Object> resultMap = new HashMap(2);
        ILocaleString singleMessage = (ILocaleString) getModel().getValue(MSG_APPROVAL);
        Boolean isMultiLine = Boolean.valueOf((String) this.getPageCache().get("isMultiLine"));
        ILocaleString multilineMessage = null;
        // mustInput stays false in rich-text mode and is only set from the multi-line field
        // or, when falling back, the single-line field.
        boolean mustInput = false ;
        // The cached isMultiLine flag picks between the multi-line field and the rich-text editor,
        // but only when one of those controls exists.
        if (this.getControl(MULTILINE_MSG_APPROVAL) != null||this.getControl(RICH_MSG_APPROVAL) != null)
        {
            if(isMultiLine)
            {
                multilineMessage = (ILocaleString) getModel().getValue(MULTILINE_MSG_APPROVAL);
                mustInput =  ApprovalPageTpl.isMustInputForApprovalMsg(getView(),MULTILINE_MSG_APPROVAL);
            }else
            {
                RichTextEditor richText = (RichTextEditor) this.getControl("rich_msg_approval");
                String richTextMessage = richText.getText();
                resultMap.put("richTextMessage", richTextMessage);
                multilineMessage = new LocaleString(getText(richTextMessage));
            }
        }
        ILocaleString auditMessage = null;
        //优先取多行文本或富文本中的意见，为空时取单行意见
        if ((multilineMessage != null) && (!multilineMessage.isEmpty())
                && (WfUtils.isNotEmpty(multilineMessage.getLocaleValue()))
                && (WfUtils.isNotEmpty(multilineMessage.getLocaleValue().replace("<br>", "")))) {
            auditMessage = multilineMessage;
        } else  {
            auditMessage = singleMessage;
            // A mandatory flag already found on the multi-line field is kept; otherwise the
            // single-line field's rule decides.
            if (!mustInput) {
                mustInput =  ApprovalPageTpl.isMustInputForApprovalMsg(getView(), MSG_APPROVAL);
            }
        }
        resultMap.put("mustInputForApprovalMsg", mustInput);
        resultMap.put(AUDITMESSAGE, auditMessage);
        return resultMap;
    }

    /**
     * 如果是富文本，那么则获取富文本的内容
     * @param richTextMessage
     * @return
     */
    protected String getText(String richTextMessage) {
        // Turns rich HTML into plain text with "<br>" at paragraph ends. It returns null when the
        // text is empty or holds only whitespace and non-breaking spaces. For example, two
        // paragraphs come back as their texts, each followed by "<br>".
        String result = null;
        if (WfUtils.isNotEmpty(richTextMessage))
        {
            // Real line breaks are removed first. This lets the non-DOTALL table pattern below
            // match tables that span several lines in the source, and it marks paragraph ends with
            // a literal backslash-n that Jsoup keeps as text.
            String richTextRemoveNR = richTextMessage.replaceAll("\\n|\\r", "");
            String richTextRemove = richTextRemoveNR.replace("</p>", "\\n</p>");
            String reg = "<table.+?</table>";
            // Tables are removed before Jsoup turns the HTML into text, so table contents never
            // reach the audit message.
            String text = Jsoup.parse(richTextRemove.replaceAll(reg, "")).text();//对富文本内容进行文本化
            // The markers and non-breaking spaces are removed only for the blank test; the
            // returned text keeps its spaces.
            String removeText = text.replace("\\n", "").replaceAll("\\u00a0", "");
            if (StringUtils.isNotBlank(removeText) )
            {
                result = text.replace("\\n", "<br>");
            }
        }
        return result;
    }

    /**
     * 根据页面缓存中的挂起状态判断是否手工挂起
     */
    @Override
    protected boolean isManualSuspend() {
        // A task counts as manually suspended only when a suspension state was cached and it
        // differs from the ACTIVE state code.
        boolean isManualSuspend = false;
        String suspensionState = this.getPageCache().get("SUSPENSIONSTATE");
        // 手工挂起
        if (WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
            isManualSuspend = true;
        }
        return isManualSuspend;
    }

    protected boolean isTaskParticipant() {
        // Checks "wf_participant" for a row with the current user, this task and type
        // "participant". A missing cached task id becomes 0, and a failed check shows an error.
        QFilter qFilter1 = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
        Long taskId = WfUtils.isEmpty(this.getPageCache().get("taskId")) ? 0L : Long.parseLong(this.getPageCache().get("taskId"));
        QFilter qFilter2 = new QFilter("taskid", "=", taskId);
        QFilter qFilter3 = new QFilter("type", "=", "participant");
        QFilter[] qFilters = { qFilter2, qFilter1, qFilter3 };
        boolean isTaskParticipant = QueryServiceHelper.exists("wf_participant", qFilters);
        if (!isTaskParticipant) {
            this.getView().showErrorNotification(WFMultiLangConstants.getIsNotTaskParticipant());
            return false;
        }
        return isTaskParticipant;
    }

    @Override
    public String getApprovalPageId() {
        // The approval page id is this view's own page id, while the bill page id comes from the
        // page cache.
        return getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        // Returns null when no "billPageId" was cached, and that value is passed to the signing
        // helper.
        return getPageCache().get("billPageId");
    }

    @Override
    public boolean isPCShow() {
        // This plugin always reports the PC client; the mobile caption path in getCaptain is used
        // only by callers that pass false.
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the sensitive-field form's return, with data and the action
        // "WfSensitiveCallBackFlag", is handled. When the superclass accepts the data, handleTask
        // runs again with the cached decision and scene.
        if (e.getReturnData() != null && "WfSensitiveCallBackFlag".equals(e.getActionId()))
        {
            boolean isContinue = super.setCloseSensitiveFieldPageData(e.getReturnData(), getPageCache());
            if (isContinue) {
                IPageCache pageCache= this.getPageCache();
                String decisionOptionStr = pageCache.get("SENSTIVEFIELD_DECISIONOPTION");
                String scene = pageCache.get("SENSTIVEFIELD_SCENE");
                this.handleTask((DecisionOption)SerializationUtils.fromJsonString(decisionOptionStr,
                        DecisionOption.class),scene);
            }
        }

    }
}
