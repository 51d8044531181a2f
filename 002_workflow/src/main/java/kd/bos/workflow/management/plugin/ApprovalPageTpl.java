/*
 * Base form plug-in for workflow approval pages. It reads process, task and bill context from page
 * caches and loads the BPMN node of the current task. From these it builds what the page shows:
 * the embedded bill or bill-summary view, selection dialogs, captions and next-node texts.
 * Subclasses supply the approval page id, the bill page id and whether the page runs in PC mode.
 * Most reads go through the approval page's cache found by that id, while results the page
 * collects are written to this view's own cache. Submission runs from completeTask through
 * addAuditInfo into rejectTask, terminateTask or agreeTask; all three end in agreeTask's
 * distributed lock and doAgreeTask, which validates the bill, runs its save operation and then
 * completes the task in the engine, in that order.
 */
package kd.bos.workflow.management.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.utils.MobileFormUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.DynamicParticipateModel;
import kd.bos.workflow.taskcenter.plugin.udlayout.WorkflowFloatFullPageUDPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.WorkflowTileFullPageUDPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalPageUDFloFullBUS;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalPageUDTiFullBUS;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.IApproverPageEventListener;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Abstract base for approval page plug-ins. Concrete pages must implement getApprovalPageId,
 * getBillPageId and isPCShow, which decide which cache is read, which bill page receives
 * operations and which captions and parameter types are used. It also acts as the sign callback
 * listener and as the receiver of the custom approval events dispatched in customEvent.
 */
public abstract class ApprovalPageTpl extends AbstractFormPlugin implements IApproverPageEventListener,SignCallbackLisenter {

    private static final long serialVersionUID = -4739000519033283002L;

    /**
     * Created with getClass(), so log entries carry the concrete subclass name rather than this
     * base class.
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * Also used as a prefix for page cache keys: invokeBillOperation appends the operation number
     * and reads a stored ignore-warning value under the combined key, e.g. operation "save" reads
     * "confirmCallBackIdForValidatorsave".
     */
    public final static String CONFIRMCALLBACKIDFORVALIDATOR = "confirmCallBackIdForValidator";//回调值，在PC端和移动共用
    public final static String TASKNOTEXISTREASON = "taskNotExistReason";
    public final static String TYPE = "type";
    public final static String ONLYVIEW = "onlyView";
    public final static String TASKID = "taskId";
    public static final String TASK_ID_LOWERCASE = "taskid";
    public final static String IS_PC_SHOW = "isPCShow";//审批流是否是pc化展示，如果是true，则显示单据时按照pc化显示单据

    public final static String TASKEXIST = "taskExist";
    public final static String BILLEXIST = "billExist";
    public final static String PCSHOW = "pcShow";
    public final static String TASKCOORDINATE = "taskCoordinate";
    public final static String SHOWBYURL = "showByURL";//通过微信连接打开待办
    public final static String RELATETASKINFOS = "relateTaskInfos";//关联待办信息

    public final static String BUSINESSKEY = "businesskey";//单据id
    public final static String FORMKEY = "formKey";
    public final static String MOBILEFORMKEY = "mobileFormKey";
    public final static String DOCUMENTATION = "documentation";
    public static final String PROCESSINSTANCEID = "processInstanceId";
    public static final String PROCESSDEFINITIONID = "processDefinitionId";
    public static final String TASKDEFINITIONKEY = "taskDefinitionKey";
    public final static String APPLIERID = "applierId";
    public final static String APPLIERNAME = "applierName";

    public final static String ENTITYNUMBER = "entityNumber";
    public final static String BILLVIEW = "billView";
    public final static String FROMHISTORY = "fromHistory";//是否从历史待办进来
    public final static String HITASKDESCRIPTION = "hiTaskDescription";
    public final static String STARTAPPID = "startAppId";
    public final static String BILLPAGEID = "billPageId";
    public final static String SUBJECT = "subject";//事项
    public final static String PAGEPARAMETER = "pageParameter";

    /**
     * Compared with the ACTIVE state code of ManagementConstants. getEmbeddedPageParameter treats
     * any other value, including a missing one, as suspended, while isManualSuspend needs a
     * non-empty, non-active value.
     */
    protected final static String SUSPENSIONSTATE = "SUSPENSIONSTATE";//挂起状态
    protected final static String ACTIVESTATE = "ACTIVESTATE";//激活状态
    protected final static String BILLNO = "BILLNO";//单据编号
    /**
     * Cached form key that decides the bill display mode: a key ending in "$" names a summary
     * configuration, a key containing "billSummary" selects the older summary page, and anything
     * else is a real bill form. saveBillInfo and validateBillInfo pick their path from the same
     * rules.
     */
    protected final static String REALFORMKEY = "realFormKey";// 跳转至审批页面之前获取到的的formKey
    protected final static String PARENTTASKID = "parentTaskId";
    protected final static String NODEID = "nodeId";
    protected static final String ISYUNZHIJIATASK = "isYunzhijiaTask";
    protected static final String ISBACKTOBACKVOTE = "isBackToBackVote";
    protected static final String ISTASKCOORDINATE = "is_taskcoordinate";
    protected static final String ISMULTILINE = "isMultiLine";
    protected final static String DECISIONOPTIONS = "decisionOptionList";
    public final static String URGENCY = "URGENCY";//紧急
    public final static String IMPORTANT = "IMPORTANT";//重要

    public final static String REMINDQUERY = "remindQuery";//查询提醒
    public final static String REMINDSUBMIT = "remindSubmit";//处理提醒
    /**
     * Holds the next user-task nodes as a JSON list; getNextUserTaskNodeFromCache reads it from
     * this view first and then from the approval page cache.
     */
    private final static String NEXTUSERTASKNODE = "nextUserTaskNode";

    public final static String BACKCOLORFORAPPROVAL = "backColorForApproval";
    public final static String FORECOLORFORAPPROVAL = "forColorForApproval";
    public final static String BACKCOLORFORAPPROVALNOT = "backColorForApprovalNot";
    public final static String FORECOLORFORAPPROVALNOT = "forColorForApprovalNot";
    public final static String BACKCOLORFORDYNBTN = "backColorForDynBtn";
    public final static String FORECOLORFORDYNBTN = "forColorForDynBtn";

    public final static String GROUPDISCUSSNAME = "groupdiscussname";
    public final static String REVIEWDISCUSSNAME = "reviewdiscussname";
    public final static String DISCUSSNAME = "discussname";
    public final static String BTNWITHDRAWNAME = "btnwithdrawname";
    public final static String BTNWITHDRAWPROCESSNAME = "btnwithdrawprocessname";
    public final static String BTNVIEWFLOWCHARTNAME = "btnviewflowchartname";
    public final static String BTNPRECOMPUTATOR = "btnprecomputator";
    public final static String BTNREMINDERNAME = "btnremindername";
    public final static String MBARITEM_COORDINATENAME = "mbaritem_coordinatename";
    public final static String MBARITEM_MORENAME = "mbaritem_morename";
    public final static String BTNTRANSFERNAME = "btntransfername";
    public final static String BTNCIRCULATIONNAME = "btncirculationname";
    public final static String BTNCOORDINATENAME = "btncoordinatename";
    public final static String BTNCOORDINATETRANSFERNAME = "btncoordinatetransfername";
    public final static String BTNADDSIGNNAME = "btnaddsignname";
    public final static String MBARITEM_APPROVALNAME = "mbaritem_approvalname";
    public final static String MBARITEM_REJECTNAME = "mbaritem_rejectname";
    public final static String APPROVALBUTTONNAMECACHEKEY= "approvalbuttonnamecachekey";
    /**
     * Written as "true" or "false" by getFlementConfigInfo for every audit task node.
     */
    private final static String ISADVAPPSCHEME = "isAdvAppScheme";
    protected final static String SCHEMENUMBER = "schemeNumber";
    /**
     * Page cache flag read by showAdvAppSchemeInfo; scheme info is only cached when this flag
     * parses to true.
     */
    protected final static String SUCCESSFORADDINGPLUGIN = "successForAddingPlugin";

    protected final static String MODIFYPERSON_BOS_USER = "bos_user";
    /**
     * Page cache key under which showModifyPersonForm stores its close-callback id;
     * getModifyPersonCallBack only accepts a closed event whose action id equals the stored value.
     */
    protected final static String MODIFYPERSON_CLOSECALLBACKIDFORMODIFYPERSON = "closeCallBackIdForModifyPerson";
    /**
     * Page cache key for the person selection as JSON (node id to list of user ids), written by
     * getModifyPersonCallBack and turned into the dynParticipant variable by addModifyPerson.
     */
    protected final static String MODIFYPERSON_PARTICIPANTVARIABLE = "participantVariable";
    protected final static String ADDSIGN_CLOSECALLBACKIDFORADDSIGN = "closeCallBackIdForAddSign";
    /**
     * Control key of the progress bar that showClosePageForView makes visible and starts.
     */
    protected final static String KEY_PROGRESSBAR = "progressbarap";// 进度条
    protected final static String SUCCESSMSG = "successMsg";// 关闭表单页面显示的提示信息
    protected final static String NEXTNODE = "nextNode";


    /**
     * Used both as the key and as the expected value in the add-sign dialog's return map;
     * getAddSignPageCallBack runs its clear branch only when the two match.
     */
    private final static String ADDSIGNCLEARCALLBACK = "addSignClearCallBack";
    /**
     * Page cache key holding the serialized show parameter; addAuditInfo parses it and reads
     * apptype and device from its CustomParams map.
     */
    private final static String FORMSHOWPARAMETER = "FormShowParameter";
    private final static String CUSTOMPARAMS = "CustomParams";
    private final static String APPTYPE = "apptype";
    private final static String DEVICE = "device";
    public static final String WFSENSITIVECALLBACKFLAG = "WfSensitiveCallBackFlag";

    public static final String CUSTOMEPARAMFLEXPANEL = "customeparamflexpanel";

    /**
     * Resolves the workflow service on every call and lets its task service build the agent
     * handling context from the given parameters; getTaskInfo does the same.
     */
    public AgentTaskHandleContext getAgentTaskHandleContext(TashHandleParam param) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService().setUpAgentTaskHandleContext(param);
    }


    /**
     * Returns null when no BPMN model is found, otherwise whatever the model holds for the node
     * key, which may also be null.
     */
    public FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String taskDefinitionKey) {

        BpmnModel model = getBpmnModel(processDefinitionId, processInstanceId);

        return model == null ? null : model.getFlowElement(taskDefinitionKey);
    }

    /**
     * Passes both the definition id and the instance id, so the repository can return the model
     * bound to the running instance.
     */
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);

        return wfService.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);

    }

    /**
     * Reads definition id, instance id and node key from the approval page cache, not this view's
     * cache. getApprovalPageCache throws when the approval page id is empty, so the null check
     * only covers a view without a cache service. Returns null when the node is not an AuditTask.
     */
    public AuditTask getAuditTaskElements() {

        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            Long processDefinitionId = WfUtils.normalizeId(pageCache.get(PROCESSDEFINITIONID));
            Long processInstanceId = WfUtils.normalizeId(pageCache.get(PROCESSINSTANCEID));
            String taskdefinitionkey = pageCache.get(TASKDEFINITIONKEY);
            FlowElement t = this.getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey);
            if (t instanceof AuditTask) {
                return (AuditTask) t;
            }
        }
        return null;
    }

    /**
     * Prepares a comment for the current user (id, display name as assignee) on the given task,
     * time-stamped now; the caller still sets result and message and must persist it.
     */
    protected Comment createComment(Long taskId) {
        Comment comment = WorkflowServiceHelper.createNewComment();
        comment.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        comment.setTaskId(taskId);
        comment.setTime(WfUtils.now());
        comment.setAssignee(new LocaleString(RequestContext.get().getUserName()));
        return comment;
    }

    /**
     * 获取审批记录
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey, String curTaskId) {
        // Ascending order by default, i.e. the order the task service returns.
        return queryApprovalRecord(processInstanceId, businesskey, curTaskId, false);

    }

    /**
     * Fetches grouped records from the task service and, when isDesc is true, reverses them in
     * place through sortRecordItems before returning the same list.
     */
    public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey, String curTaskId, boolean isDesc) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        List<IApprovalRecordGroup> approvalRecordItems = wfService.getTaskService().queryApprovalRecord(processInstanceId, businesskey, curTaskId);
        sortRecordItems(approvalRecordItems, isDesc);
        return approvalRecordItems;
    }


    /**
     * 获取所有的审批记录
     */
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businesskey) {
        return queryAllApprovalRecord(processInstanceId, businesskey, false);
    }

    /**
     * With isDesc true the engine's list is reversed in place, so it must be mutable; otherwise it
     * is returned untouched.
     */
    public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businesskey, boolean isDesc) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        List<ApprovalRecordItem> approvalRecordItems = wfService.getTaskService().queryAllApprovalRecord(processInstanceId, businesskey);

        if (isDesc) {
            Collections.reverse(approvalRecordItems);
        }
        return approvalRecordItems;
    }

    /**
     * Reverses the outer group list and then each group's children that has more than one entry,
     * giving newest-first at both levels. Example: groups [A(a1,a2), B(b1)] become [B(b1),
     * A(a2,a1)]. With isDesc false nothing changes.
     */
    private void sortRecordItems(List<IApprovalRecordGroup> arData, boolean isDesc) {
        if (isDesc) {
            Collections.reverse(arData);
            for (IApprovalRecordGroup item : arData) {
                List<IApprovalRecordItem> children = item.getChildren();
                if (children != null && children.size() > 1) {
                    Collections.reverse(children);
                }
            }
        }
    }

    /**
     * @return 获取选项
     */
    public List<kd.bos.workflow.bpmn.model.DecisionOption> getDecisionOptions(FlowElement element) {
        // Only UserTask nodes carry decision options; any other element, or null, yields null
        // rather than an empty list.
        if (element instanceof UserTask) {
            return ((UserTask) element).getDecisionOptions();
        }

        return null;
    }

    /**
     * 获取流程节点配置信息
     */
    public Map<String, String> getFlementConfigInfo(FlowElement element) {

        // Flattens the node's settings into a string map for the page. UserTask nodes always get
        // isAuditTask, isTransfer, isCoordinate, isCirculate and isAllowAssignNextPerson; audit
        // tasks also get isAuditPoint, isAdvAppScheme and allowaddsign, plus auditComments and
        // schemeNumber when configured. Any other element returns an empty map.
        Map<String, String> info = new HashMap<>();
        if (element instanceof UserTask) {
            UserTask uTask = (UserTask) element;
            Boolean isAuditTask = AuditTask.class.isInstance(element);
            Boolean isTransfer = uTask.isAllowTransfer();
            Boolean isCoordinate = uTask.isAllowCoordinate();

            // Circulation defaults to allowed when the node has no circulate model; only an
            // existing model can turn it off through its match flag.
            Boolean isCirculate = Boolean.FALSE;
            CirculateModel circulateModel = uTask.getCirculateModel();
            if (null != circulateModel) {
                isCirculate = circulateModel.isCirculateWhenMatch();
            } else {
                isCirculate = Boolean.TRUE;
            }

            // Assigning the next person is allowed only when the setting model exists and its
            // match flag is set.
            Boolean isAllowAssignNextPerson = uTask.getAllowNextPersonSettingModel() != null && uTask.getAllowNextPersonSettingModel().isAllowNextPersonWhenMatch();

            info.put("isAuditTask", isAuditTask.toString());
            info.put("isTransfer", isTransfer.toString());
            info.put("isCoordinate", isCoordinate.toString());
            info.put("isCirculate", isCirculate.toString());
            info.put("isAllowAssignNextPerson", isAllowAssignNextPerson.toString());
            // The keys below are audit-only; for plain user tasks they are absent, so a lookup
            // returns null rather than "false".
            if (isAuditTask) {
                AuditTask aTask = (AuditTask) element;
                AuditCommentModel auditCommentModel = aTask.getAuditCommentModel();
                if (null != auditCommentModel && auditCommentModel.isAuditCommentWhenMatch()) {
                    info.put("auditComments", SerializationUtils.toJsonString(auditCommentModel.getAuditComments()));
                }
                AuditPointModel auditPointModel = aTask.getAuditPointModel();
                Boolean isAuditPoint = auditPointModel != null && auditPointModel.isAuditPointWhenMatch();
                info.put("isAuditPoint", isAuditPoint.toString());
                // advAppScheme
                boolean isAdvAppSchemeWhenMatch = false;
                AdvAppSchemeModel advAppSchemeModel = aTask.getAdvAppSchemeModel();
                if (null != advAppSchemeModel) {
                    isAdvAppSchemeWhenMatch = advAppSchemeModel.isAdvAppSchemeWhenMatch();
                    if (isAdvAppSchemeWhenMatch) {
                        List<AdvAppScheme> advAppSchemes = advAppSchemeModel.getAdvAppSchemes();
                        if (null != advAppSchemes && !advAppSchemes.isEmpty()) {
                            // Joins the scheme numbers with commas, skipping null entries, then
                            // cuts the trailing comma. Example: schemes S1, null, S2 give
                            // "S1,S2,", stored as "S1,S2". When every entry is null the builder
                            // stays empty and no schemeNumber key is written.
                            StringBuilder advAppSchemeSb = new StringBuilder();
                            for (AdvAppScheme advAppScheme : advAppSchemes) {
                                if (null != advAppScheme) {
                                    advAppSchemeSb.append(advAppScheme.getSchemeNumber()).append(",");
                                }
                            }
                            if (null != advAppSchemeSb && WfUtils.isNotEmptyString(advAppSchemeSb)) {
                                info.put(SCHEMENUMBER, advAppSchemeSb.substring(0, advAppSchemeSb.length() - 1));
                            }
                        }
                    }
                }
                // Always written for audit tasks, "false" when there is no scheme model or it does
                // not match.
                info.put(ISADVAPPSCHEME, String.valueOf(isAdvAppSchemeWhenMatch));
                //候选人是否允许加签
                info.put("allowaddsign", String.valueOf(aTask.isCountersigned()));
            }
        }

        return info;
    }

    /**
     * 获取下一步节点
     */
    public List<Map<String, Object>> getNextUserTaskNode(String auditType, String auditNumber, FlowElement element, String businesskey, Long taskid, boolean throwException) {
        // Asks the task service for the next user-task nodes of an audit decision; any
        // non-AuditTask element returns an empty list without a service call. The throwException
        // entry is added only when true, so with false the parameter map holds just auditType and
        // auditNumber.
        List<Map<String, Object>> nextUserTaskNode = null;
        if (!(element instanceof AuditTask)) {
            return new ArrayList<>();
        }
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("auditType", auditType);
        mapParam.put("auditNumber", auditNumber);
        if (throwException) {
            mapParam.put("throwException", throwException);
        }

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        nextUserTaskNode = wfService.getTaskService().getNextUserTaskNode((AuditTask) element, businesskey, taskid, mapParam);

        // 动态驳回下的下一步节点过滤
        if ("reject".equals(auditType) && ((AuditTask) element).isDynamicReject()) {
            // For a reject on a node with dynamic reject, drops candidates the process has not
            // flowed through, using the history service. The instance id comes from this view's
            // cache, so PROCESSINSTANCEID must hold a numeric string there or Long.valueOf throws.
            nextUserTaskNode = ApprovalPluginUtil.filterUnFlowThrough(nextUserTaskNode, Long.valueOf(getPageCache().get(PROCESSINSTANCEID)), getHistoryService());
        }


        return nextUserTaskNode;
    }

    public List<Map<String, Object>> getNextUserTaskNode(String auditType, String auditNumber, FlowElement element, String businesskey, Long taskid) {
        return this.getNextUserTaskNode(auditType, auditNumber, element, businesskey, taskid, false);
    }

    /**
     * Reads the cached JSON list of next nodes, first from this view and then from the approval
     * page; returns null when neither cache holds a non-empty value.
     */
    public List<Map<String, Object>> getNextUserTaskNodeFromCache() {
        List<Map<String, Object>> nextUserTaskNode = null;

        String nextUserTaskNodeStr = getPageCache().get(NEXTUSERTASKNODE);
        if (WfUtils.isEmpty(nextUserTaskNodeStr)) {
            //如果下一步节点为空，则去上一个页面取
            IPageCache approvalPageCache = getApprovalPageCache();
            if (null != approvalPageCache) {
                nextUserTaskNodeStr = approvalPageCache.get(NEXTUSERTASKNODE);
            }
        }

        if (WfUtils.isNotEmpty(nextUserTaskNodeStr)) {
            nextUserTaskNode = (List<Map<String, Object>>) SerializationUtils.fromJsonString(nextUserTaskNodeStr, List.class);
        }
        return nextUserTaskNode;
    }

    /**
     * 获取选择的选项
     */
    protected DecisionOption getDecisionOption(AuditTask auditTask, String auditNumber) {
        // Matches the option number ignoring case and returns the first hit, e.g. "Consent"
        // matches "consent". Returns null for a null task or when nothing matches; the node's
        // option list must not be null.
        if (auditTask == null) {
            return null;
        }
        List<DecisionOption> dos = auditTask.getDecisionOptions();
        for (DecisionOption d : dos) {
            if (d.getNumber().equalsIgnoreCase(auditNumber)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Builds the show parameter for the bill embedded in the approval page from cached context. It
     * fails first on a missing form key, then on a deleted bill. The mobile summary configuration,
     * the older summary page and a real bill form each get their own parameter; any other form
     * key, or an entity that is not a bill type, yields null. The numeric cache keys must hold
     * valid longs or Long.valueOf throws.
     */
    protected FormShowParameter getEmbeddedPageParameter() throws Exception {
        String formkey = getPageCache().get(REALFORMKEY);
        if (WfUtils.isEmpty(formkey)) {
            throw new WFException(ResManager.loadKDString("该单据未定义业务显示页面。", "ApprovalPageTpl_0", "bos-wf-formplugin", new Object[0]));
        }

        boolean billExist = Boolean.parseBoolean(getPageCache().get(BILLEXIST));
        if (!billExist) {
            //单据被删除
            throw new KDBizException(ResManager.loadKDString("单据已删除。", "ApprovalPageTpl_1", "bos-wf-formplugin", new Object[0]));
        }

        boolean pcShow = Boolean.parseBoolean(getPageCache().get(PCSHOW));
        String businesskey = getPageCache().get(BUSINESSKEY);
        Long applierId = Long.valueOf(getPageCache().get(APPLIERID));
        String applierName = getPageCache().get(APPLIERNAME);

        String entitynumber = getPageCache().get(ENTITYNUMBER);
        Long processDefinitionId = Long.valueOf(getPageCache().get(PROCESSDEFINITIONID));
        Long processInstanceId = Long.valueOf(getPageCache().get(PROCESSINSTANCEID));
        String taskDefinitionKey = getPageCache().get(TASKDEFINITIONKEY);
        Long taskId = Long.valueOf(getPageCache().get(TASKID));
        boolean billView = Boolean.parseBoolean(getPageCache().get(BILLVIEW));
        boolean fromHistory = Boolean.parseBoolean(getPageCache().get(FROMHISTORY));
        // Any state other than the active code counts as suspended, including a missing value,
        // which forces view-only mode below.
        boolean suspended = !ManagementConstants.ACTIVE.getStateCode().equals(getPageCache().get(SUSPENSIONSTATE));
        String startAppId = getPageCache().get(STARTAPPID);

        UserTask flowElement = getAuditTaskElements();
        //如果业务单是新模式
        if (!pcShow && formkey.endsWith("$")) {
            // For a key like "expense$" the summary number is "expense"; the page opens only when
            // a wf_mbillsummary_cfg record with that number exists, otherwise a localized business
            // exception is thrown.
            String billSummaryNumber = formkey.substring(0, formkey.length() - 1);
            QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
            boolean exists = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[]{qfilter});
            if (exists) {
                return getEmbeddedPageParameterForSummary(formkey, businesskey, flowElement, pcShow, applierId, applierName);
            } else {
                throw new KDBizException(ResManager.loadKDString("单据摘要不存在。", "ApprovalPageTpl_2", "bos-wf-formplugin", new Object[0]));
            }
        }

        if (formkey.contains("billSummary") || ApprovalPluginUtil.isExistForFormId(formkey)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitynumber);
            if (entityType instanceof BillEntityType) {
                FormShowParameter para_base = null;
                if (formkey.contains("billSummary")) {
                    List<String> disVisbleNumber = getDisVisbleNumbersForBill(flowElement, pcShow);

                    // The summary number comes after the "billSummary_@_" marker, e.g.
                    // "billSummary_@_S01" gives "S01". Without the marker the first key of the
                    // entity's bill summaries is used; its choice depends on the iteration order
                    // of the returned map, and the number stays null when there are none.
                    String billSummaryKey = "billSummary_@_";
                    String billSummaryNumber = null;
                    if (formkey.contains(billSummaryKey)) {
                        billSummaryNumber = formkey.split(billSummaryKey)[1];
                    } else {
                        Map<String, String> billSummarys = MobileFormUtils.getBillSummarys(entitynumber);
                        if (null != billSummarys && 0 != billSummarys.size()) {
                            Set<String> billSummaryKeys = billSummarys.keySet();
                            Iterator<String> billSummaryIte = billSummaryKeys.iterator();
                            billSummaryNumber = billSummaryIte.next();
                        }
                    }
                    para_base = getEmbeddedPageParameterForSummaryOld(entitynumber, businesskey, disVisbleNumber, billSummaryNumber, WfUtils.isNotEmpty(applierId) ? applierId.toString() : "", applierName);

                } else {
                    para_base = getBillShowParameter(pcShow, businesskey, formkey, entitynumber, flowElement);

                    // The control plug-in and these custom parameters hand the process, node, form
                    // key, business key and task id to the embedded bill. onlyView is true when
                    // the page is in bill view, opened from history or suspended.
                    para_base.addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
                    para_base.setCustomParam(PROCESSDEFINITIONID, processDefinitionId);
                    para_base.setCustomParam(PROCESSINSTANCEID, processInstanceId);
                    para_base.setCustomParam(TASKDEFINITIONKEY, taskDefinitionKey);
                    para_base.setCustomParam("formkey", formkey);
                    para_base.setCustomParam("businessKey", businesskey);
                    para_base.setCustomParam(ONLYVIEW, billView || fromHistory || suspended);
                    para_base.setCustomParam(PCSHOW, pcShow);
                    para_base.setCustomParam(TASK_ID_LOWERCASE, taskId);
                }
                para_base.setStatus(OperationStatus.VIEW);

                String appId = WfUtils.getAppIdForEntity(entitynumber);
                if (WfUtils.isNotEmptyString(appId)) {
                    para_base.getCustomParams().put("ServiceAppId", appId);
                }

                // A fresh bill page id is assigned and cached under BILLPAGEID; later bill
                // operations and validations dispatch to that page id, so it must be set before
                // the bill view opens.
                String billPageId = ApprovalPluginUtil.getBillPageId();
                para_base.setPageId(billPageId);

                getPageCache().put(BILLPAGEID, billPageId);

                // When a process instance and a start app are known, the start app replaces the
                // entity's app for right checks; checkRightAppId is not set when the chosen app is
                // "bos".
                if (WfUtils.isNotEmpty(processInstanceId) && WfUtils.isNotEmpty(startAppId)) {
                    appId = startAppId;
                }

                if (!"bos".equalsIgnoreCase(appId)) {
                    para_base.setCustomParam("checkRightAppId", appId);
                }

                // Marks the view as already authorized and sets isIgnoreLicense, the same flags
                // showForm adds to any form it opens.
                para_base.setHasRight(true);
                para_base.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
                return para_base;

            }

        }
        return null;
    }

    /**
     * Chooses the parameter class from the entity's model type in bos_formmeta: BaseFormModel gets
     * the base variants, anything else the bill variants, each in a PC or mobile flavour. The
     * casts below need all four types to be usable as BillShowParameter. The entity must exist in
     * the form metadata, and element must not be null.
     */
    protected BillShowParameter getBillShowParameter(Boolean isPCShow, String businesskey, String formId, String entitynumber, UserTask element) {


        FormShowParameter parameter = null;
        BillShowParameter para_base = null;
        QFilter q = new QFilter("number", "=", entitynumber);
        QFilter[] filters = {q};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        if (isPCShow) {
            if ("BaseFormModel".equals(modelType)) {
                parameter = new BaseShowParameter();
            } else {
                parameter = new BillShowParameter();
            }

        } else {
            if ("BaseFormModel".equals(modelType)) {
                parameter = new MobileBaseShowParameter();
            } else {
                parameter = new MobileBillShowParameter();
            }
        }
        ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
        // An empty business key leaves the primary key unset; the key must not be null because
        // length() is called on it.
        if (0 != businesskey.length()) {
            ((BillShowParameter) parameter).setPkId(WfUtils.getBusinessKeyFromEntityType(businesskey, entitynumber));
        }
        ((BillShowParameter) parameter).setFormId(formId);

        // A cached JSON page parameter replaces the whole custom parameter map; if parsing fails
        // the stack trace is logged at info level and the old parameters stay. This runs before
        // the SOURCE, SCENE, CURNODE and bizIdentifyKey entries are added, so those four survive
        // the replacement.
        String pageParameter = getPageCache().get(PAGEPARAMETER);
        if (WfUtils.isNotEmpty(pageParameter)) {
            try {
                ((BillShowParameter) parameter).setCustomParams((Map<String, Object>) SerializationUtils.fromJsonString(pageParameter, Map.class));
            } catch (Exception e) {
                logger.info(WfUtils.getExceptionStacktrace(e));
            }
        }

        //为单据拓展开发提供支持
        ((BillShowParameter) parameter).setCustomParam("SOURCE", "WF");
        ((BillShowParameter) parameter).setCustomParam("SCENE", "AUDITFLOW");
        ((BillShowParameter) parameter).setCustomParam("CURNODE", element.getNumber());
        ((BillShowParameter) parameter).setCustomParam("bizIdentifyKey",element.getBizIdentifyKey());

        return ((BillShowParameter) parameter);
    }

    /**
     * Collects the field numbers marked hidden in the node's bill settings, from the PC list when
     * pcShow is true and from the mobile list otherwise. Returns an empty list when there are no
     * settings or no entries, and never null.
     */
    private List<String> getDisVisbleNumbersForBill(UserTask currentNode, Boolean pcShow) {

        List<String> disVisbleNumber = new ArrayList<>();
        BillSetting billSetting = currentNode.getBillSetting();
        if (billSetting == null) {
            return disVisbleNumber;
        }

        if (pcShow) {
            List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
            if (pcConfigs == null || pcConfigs.isEmpty()) {
                return disVisbleNumber;
            } else {
                for (BillPageAttributeConfigEntity cfg : pcConfigs) {
                    if (cfg.isHide()) {
                        disVisbleNumber.add(cfg.getFieldnumber());
                    }
                }
            }
        } else {
            List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();
            if (mobileConfigs == null || mobileConfigs.isEmpty()) {
                return disVisbleNumber;
            } else {
                for (BillPageAttributeConfigEntity cfg : mobileConfigs) {
                    if (cfg.isHide()) {
                        disVisbleNumber.add(cfg.getFieldnumber());
                    }
                }
            }
        }
        return disVisbleNumber;
    }

    /**
     * Builds a show parameter for the wf_billsummary_mob form in preview mode. It carries the
     * bill's key and entity, the summary number, the hidden field numbers and the applier;
     * configNumber is the literal text "null", not a null value.
     */
    public static FormShowParameter getEmbeddedPageParameterForSummaryOld(String entitynumber, String businesskey, List<String> disVisbleNumber,
                                                                          String billSummaryNumber, String bizApplierId, String bizApplierName) {
        HashMap para = new HashMap<>();
        para.put("formId", "wf_billsummary_mob");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("number", "bos_mobileform");
        customParam.put("businessPkId", businesskey);
        customParam.put("businessNumber", entitynumber);
        customParam.put("billSummaryNumber", billSummaryNumber);
        customParam.put("configNumber", "null");
        customParam.put("disVisbleNumber", disVisbleNumber);
        customParam.put("bizApplier", bizApplierId);
        customParam.put("bizApplierName", bizApplierName);

        showParameter.setCustomParams(customParam);

        showParameter.setClientParam("preview", "true");
        return showParameter;
    }

    /**
     * Opens the summary form whose id is the form key without its trailing "$" and passes the
     * configuration loaded from wf_mbillsummary_cfg: bill type, field entries, default row counts,
     * applier and hidden fields. The caller must already have checked that the configuration
     * exists, since dynamicObject is used without a null check.
     */
    public FormShowParameter getEmbeddedPageParameterForSummary(String formkey, String businesskey, UserTask flowElement,
                                                                Boolean isPCShow, Long applierId, String applierName) {
        String billSummaryNumber = formkey.substring(0, formkey.length() - 1);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(billSummaryNumber);
        showParameter.setCustomParam("billid", businesskey);
        QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
        String selectProperties = "defaultrows,defaultdatarows,billtype,"
                + "entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,"
                + "entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,"
                + "entryentity.entrylocationid,entryentity.entrylocationname,"
                + "entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_mbillsummary_cfg", selectProperties, new QFilter[]{qfilter});
        showParameter.setCustomParam("billtype", dynamicObject.getString("billtype_id"));
        showParameter.setCustomParam("configfields", dynamicObject.get("entryentity"));
        showParameter.setCustomParam("defaultrows", dynamicObject.get("defaultrows"));
        showParameter.setCustomParam("defaultdatarows", dynamicObject.get("defaultdatarows"));
        showParameter.setCustomParam("applier", applierId);
        showParameter.setCustomParam("billsummarynumber", billSummaryNumber);
        showParameter.setCustomParam("disvisblenumber", getDisVisbleNumbersForBill(flowElement, isPCShow));
        showParameter.setCustomParam("appliername", applierName);
        showParameter.setStatus(OperationStatus.VIEW);

        showParameter.setHasRight(true);

        showParameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);

        return showParameter;
    }

    /**
     * 提供给子类使用的预加载方法
     */
    public void preOpenForm(PreOpenFormEventArgs e, Boolean isPCShow) {
        // Sets the window caption from the task when a non-empty one is found, and falls back to
        // the "wf" app id when the parameter has none.
        FormShowParameter parameter = (FormShowParameter) e.getSource();

        //设置标题
        ILocaleString captain = getCaptainForInitial(parameter.getCustomParams(), isPCShow);
        if (captain != null && !WfUtils.isEmpty(captain.getLocaleValue())) {
            parameter.setCaption(captain.getLocaleValue());
        }

        if (parameter.getAppId() == null) {
            parameter.setAppId("wf");
        }
    }

    /**
     * 想外部提供的获取标题（包含任务状态判断）的公共接口
     */
    public ILocaleString getCaptainForInitial(Map<String, Object> customParams, Boolean isPCShow) {
        // Temporarily puts queryScene "getCaptain" into the custom parameters so
        // getTaskHandleParam forwards it to the context lookup, then removes it again. When
        // WfUtils.isEmptyForMap reports the map empty, a new map is used and the caller's map is
        // not written. Returns null when no context or task is found.
        ILocaleString caption = null;
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<>();
        }

        customParams.put("queryScene", "getCaptain");
        TashHandleParam param = getTaskHandleParam(customParams);
        AgentTaskHandleContext context = getTaskInfo(param);
        customParams.remove("queryScene");

        if (null != context && context.getTask() != null) {
            caption = getCaptain(isPCShow, context);
        }
        return caption;
    }

    /**
     * 想外部提供的获取标题（包含任务状态判断）的公共接口--复制上下文参数
     */
    public ILocaleString getCaptainForInitialCopy(Map<String, Object> customParams, Boolean isPCShow) {
        // Same result as getCaptainForInitial but reuses an AgentTaskHandleContext already stored
        // under taskHandleContext instead of querying the task service; a missing entry gives
        // null.
        ILocaleString caption = null;
        Object object = customParams.get("taskHandleContext");
        AgentTaskHandleContext context = null;

        if (null != object) {
            context = (AgentTaskHandleContext) object;
        }
        customParams.remove("queryScene");

        if (null != context && context.getTask() != null) {
            caption = getCaptain(isPCShow, context);
        }
        return caption;
    }

    protected AgentTaskHandleContext getTaskInfo(TashHandleParam param) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService().setUpAgentTaskHandleContext(param);
    }

    /**
     * 获取该流程的标题
     */
    private ILocaleString getCaptain(Boolean isPCShow, AgentTaskHandleContext context) {
        // Prefers the task's own PC or mobile caption. Otherwise PC shows the starter name
        // combined with the entity name, and mobile shows the entity name when the bill exists or
        // a localized "bill does not exist" text otherwise.
        TaskInfo entity = context.getTask();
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
        ILocaleString entityName = WfUtils.isNotEmpty(entityNameLocal) ? entityNameLocal : WfUtils.getMultiLangValue("");

        if (isPCShow) {
            return WfMultiLangUtils.getMultiLangValueCaption(entity.getStartName(), entityName);
        } else {//针对移动端超链接
            if (context.getBillExist()) {
                return entityName;
            } else {
                return WfUtils.getPromptWordLocaleString("单据不存在,可能已被删除",
                        "WFMultiLangConstants_12", "bos-wf-engine");
            }
        }
    }

    /**
     * 获取资源呈现参数
     */
    public TashHandleParam getTaskHandleParam(Map<String, Object> customParams) {

        // Translates page custom parameters into a task handling request. The task id falls back
        // to "tId" when "taskId" is empty. billExist, onlyView and type are copied only when
        // present, and PC mode comes from the subclass. A "pkId" value becomes the business key;
        // with src equal to the encoded "wf" and a non-empty accountId, the request is also
        // flagged as opened by URL.
        TashHandleParam param = new TashHandleParam();
        Object activityId = customParams.get("activityId");
        param.setActivityId(WfUtils.getLongValueFromObj(activityId));

        Object taskId = customParams.get("taskId");
        if (WfUtils.isEmptyString(taskId)) {
            taskId = customParams.get("tId");
        }
        param.setTaskId(WfUtils.getLongValueFromObj(taskId));

        Object billExist = customParams.get("billExist");
        if (billExist != null) {
            param.setBillExist(Boolean.parseBoolean(billExist.toString()));
        }

        Object onlyView = customParams.get(ONLYVIEW);
        if (onlyView != null) {
            param.setOnlyView(Boolean.valueOf(onlyView.toString()));
        }

        Object type = customParams.get(TYPE);
        if (type != null) {
            param.setType(type.toString());
        }

        param.setPCShow(isPCShow());
        Object queryScene = customParams.get("queryScene");
        if (WfUtils.isNotEmptyString(queryScene)) {
            param.setCustomParams("queryScene", queryScene);
        }

        Object checkRight = customParams.get("checkRight");
        if (WfUtils.isNotEmptyString(checkRight)) {
            param.setCustomParams("checkRight", checkRight);
        }

        Object businessKeyObj = customParams.get("pkId");
        if (WfUtils.isNotEmptyString(businessKeyObj)) {
            param.setBusinessKey(businessKeyObj.toString());

            if (YunzhijiaCommonUtil.encode("wf").equals(customParams.get("src"))
                    && WfUtils.isNotEmptyString(customParams.get("accountId"))) {
                param.setCustomParams(SHOWBYURL, true);
            }
        }

        return param;
    }

    /**
     * Shows the advanced scheme panel only when the plug-in was added successfully and a scheme
     * number is given. It caches the scheme number, and on PC also the scene and tab keys. When
     * the plug-in failed but a scheme number exists, a configuration tip is shown instead. Returns
     * whether the info was cached.
     */
    public boolean showAdvAppSchemeInfo(String schemeNumber) {
        boolean successForAddingPlugin = Boolean.parseBoolean(getPageCache().get(SUCCESSFORADDINGPLUGIN));
        boolean isShowAdvAppSchemeInfo = successForAddingPlugin && WfUtils.isNotEmpty(schemeNumber);
        if (isShowAdvAppSchemeInfo) {
            Map<String, String> schemeInfo = new HashMap<>();            //智能洞察基本信息
            schemeInfo.put("schemenumber", schemeNumber);
            if (isPCShow()) {
                schemeInfo.put("schemescene", "wfforpc");        //智能洞察当前应用场景
                schemeInfo.put("schemetab", "tabap");            //智能洞察界面tab
                schemeInfo.put("schemetabdetail", "tabpageap_advappscheme");
            }
            getPageCache().put(schemeInfo);

        } else {
            if (!successForAddingPlugin && WfUtils.isNotEmpty(schemeNumber)) {
                getView().showTipNotification(ResManager.loadKDString("“智能数据洞察”功能缺少配置，无法正常加载，请联系管理员更新环境。", "ApprovalAdvAppSchemePlugin_1", "bos-wf-formplugin", new Object[0]));
            }
        }
        return isShowAdvAppSchemeInfo;

    }

    /**
     * Runs the operation part after the last dot of an extension button's operation, e.g.
     * "bill.audit" runs "audit", with the stored ignore-warning value skipped. Any failure is
     * wrapped with the operation's localized name and passed to dealWithException instead of
     * propagating.
     */
    public void invokeBillOperationForExtenBtns(String operation,String entityNumber,String businessKey) {
        try {
            Object result = invokeBillOperation(operation.substring(operation.lastIndexOf('.') + 1), null,  entityNumber,  businessKey,true);
            sendActionResultForBillOperation(result);
        } catch (Exception e) {
            Exception bizOperationException = new WFBizOperationException(e, WFErrorCode.businessOperationError(), WfUtils.getOperationLocaleName(entityNumber, operation).getLocaleValue(), e.getMessage());
            dealWithException(bizOperationException, null);
        }
    }

    /**
     * 执行按钮服务
     *
     * @param operation
     */
    private Object invokeBillOperation(String operation, Map<String, String> variable,String entityNumber,String businessKey,boolean ignorewarnScene) {
        // Dispatches a bill operation to the form service of the app serving the bill page and
        // returns its raw result. The variable map, or a new one when empty, is filled in place
        // with the entity, business key and workflow flags. A cached ignore-warning value is added
        // back only when ignorewarnScene is false.
        String billPageId = getBillPageId();
        String appId = getView().getServiceAppId(billPageId);
        if (WfUtils.isEmptyForMap(variable)) {
            variable = new HashMap<>();
        }
        variable.put("entitynumber",entityNumber);
        variable.put("businesskey",businessKey);
        variable.put("ignoreAssignPerson", "true");
        variable.put("ishasright", String.valueOf(Boolean.TRUE));
        variable.put("WF", "TRUE");
        variable.put("cancle_standard_caSign", String.valueOf(true));
        variable.put("cancle_standard_caVerify", String.valueOf(true));
        variable.remove("ignorewarn");
        if (!ignorewarnScene) {//不是在组件中，即只有是在组件中，vairable才能带入ignorewarn
            String ignorewarnStr = getPageCache().get(CONFIRMCALLBACKIDFORVALIDATOR + operation);
            if (null != ignorewarnStr) {
                variable.put("ignorewarn", ignorewarnStr);
            }
        }

        Object result = DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(), "invokeOperationFromService",
                new Object[]{billPageId, operation, variable});
        return result;
    }

    /**
     * 将操作结果发送到客户端
     *
     * @param result
     */
    private void sendActionResultForBillOperation(Object result) {

        // When the bill operation result is a map with a non-empty actionResult list, forwards
        // those client actions to the bill page through sendDynamicFormAction; results of other
        // types are only logged at debug level.
        String billPageId = getBillPageId();

        logger.debug("ApprovalPluginNew actionResult :   " + (result == null ? "null" : result.toString()));

        try {
            if (null != result) {
                if (result instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) result;
                    List<Object> actionResult = (List<Object>) map.get("actionResult");
                    if (actionResult != null && actionResult.size() > 0) {

                        HashMap<String, Object> arg = new HashMap<>();

                        arg.put("pageId", billPageId);
                        arg.put("actions", actionResult);

                        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg);
                    }
                } else {
                    logger.debug("the return value of [ApprovalPluginNew bill operation] is illegal.");
                }

            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Logs the stack trace and picks the notification by exception type. WFObjectNotFoundException
     * shows a "task already handled" error. WFBizOperationException shows red only when its second
     * argument is ErrorLevel.FatalError and a tip otherwise; it is checked before the broader
     * business and engine types, so it keeps this level-based choice. Other exceptions open a full
     * error message with the stack trace.
     */
    protected void dealWithException(Exception e, String otherInfo) {
        logger.error(WfUtils.getExceptionStacktrace(e));
        if (e instanceof WFObjectNotFoundException) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("任务已处理，无法再次提交。%s", "ApprovalPluginNew_2", "bos-wf-formplugin", new Object[0]), WfUtils.isNotEmpty(otherInfo) ? otherInfo : ""));
        } else if (e instanceof WFBizOperationException) {

            String tips = e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
            Object[] args = ((WFBizOperationException) e).getArgs();
            boolean isRedError = false;
            if (null != args && args.length > 1 && args[1] instanceof ErrorLevel) {
                isRedError = ErrorLevel.FatalError == (ErrorLevel) args[1];
            }
            if (isRedError) {
                getView().showErrorNotification(tips);
            } else {
                getView().showTipNotification(tips);
            }


        } else if (e instanceof WFBizException || e instanceof WFEngineException || e instanceof KDBizException) {
            getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : ""));
        } else {
            getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
        }
    }

    /**
     * 获取工作流配置的扩展按钮
     */
    public List<ExtendBtn> getExtendBtns() {
        // Returns the node's extension buttons only when the button model exists and its match
        // flag is set, otherwise null. The current node must resolve to an audit task, since
        // getBtnModel is called on it directly.
        AuditTask auditTask = getAuditTaskElements();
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
     * 添加扩展按钮到标准按钮栏
     *
     * @param toolBarName
     */
    protected void addExtendBtns(String toolBarName) {
        // Adds every extension button whose display type is not "mobile" to the named toolbar,
        // using the button number as both id and key. Nothing is added when the node has no
        // buttons.
        AuditTask auditTask = getAuditTaskElements();
        if (AuditTask.class.isInstance(auditTask)) {
            List<ExtendBtn> extendBtns = this.getExtendBtns();
            if (null != extendBtns && 0 != extendBtns.size()) {
                ArrayList toolbars = new ArrayList<>();

                BarItemAp itemAp = null;
                for (ExtendBtn extendBtn : extendBtns) {
                    if (!"mobile".equals(extendBtn.getDisplayType())) {
                        itemAp = getBarItemAp(extendBtn.getBtnName(), extendBtn.getBtnNumber(),
                                extendBtn.getBtnNumber());
                        toolbars.add(itemAp.createControl());
                    }

                }

                if (WfUtils.isNotEmptyForCollection(toolbars)) {
                    Toolbar toolbar = getControl(toolBarName);
                    toolbar.addControls(toolbars);
                }
            }
        }
    }

    /**
     * Builds a toolbar item with button style 1 and radius "0", shared by every extension button
     * this class adds.
     */
    public BarItemAp getBarItemAp(String btnName, String btnId, String btnKey) {
        BarItemAp itemAp = new BarItemAp();
        itemAp.setName(new LocaleString(btnName));
        itemAp.setId(btnId);
        itemAp.setKey(btnKey);
        itemAp.setButtonStyle(1);
        itemAp.setRadius("0");
        return itemAp;
    }

    /**
     * 任务提醒（查询或者处理）
     */
    public Map<String, Object> taskReminders(Long processInstanceId, ILocaleString reminderMsg, String type) {
        // Maps the page constants to the engine's reminder types: REMINDQUERY becomes "query" and
        // REMINDSUBMIT becomes "submit". Other non-empty values pass through unchanged, and an
        // empty type defaults to "submit".
        if (REMINDQUERY.equals(type)) {
            type = "query";
        } else if (REMINDSUBMIT.equals(type)) {
            type = "submit";
        }

        //为空，默认处理提醒（支持老版本不带提醒类型的请求）
        if (WfUtils.isEmpty(type)) {
            type = "submit";
        }

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);

        return wfService.getTaskService().taskReminders(processInstanceId, reminderMsg, type);
    }

    /**
     * 任务提醒
     */
    public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg) {
        // Always sends a processing reminder, because REMINDSUBMIT maps to "submit".
        return taskReminders(executionId, reminderMsg, REMINDSUBMIT);
    }

    /**
     * Collects attachment info from the given model field first, which also saves this page's
     * temporary attachments, then sends the coordination reply with that map.
     */
    public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String attachmentKey) {
        Map<String, Object> attch = new HashMap<>();
        addAttachment(attachmentKey, attch);

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        wfService.getTaskService().taskCoordinateReply(taskId, taskCoordinateOpinion, attch);

    }

    /**
     * 任务协作回复富文本
     */
    public void taskCoordinateReplyWithRichTextMessage(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage, String attachmentKey) {
        Map<String, Object> attch = new HashMap<>();
        addAttachment(attachmentKey, attch);

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        wfService.getTaskService().taskCoordinateReply(taskId, taskCoordinateOpinion, richTextMessage, attch);
    }

    /**
     * 任务抄送
     */
    public Map<String, Object> taskCirculation(Long taskId, List<Long> circulationPersons, ILocaleString circulationMsg) {
        // Circulates the task to the given persons with the current user recorded as the sender.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);

        return wfService.getTaskService().taskCirculation(taskId, circulationPersons, circulationMsg, Long.valueOf(RequestContext.get().getUserId()));
    }

    /**
     * 抄送操作记录
     */
    public List<Map<String, Object>> getOperationLogsForCirculation(Long processInstanceId) {
        return getOperationLogs(processInstanceId, "circulation");
    }

    private List<Map<String, Object>> getOperationLogs(Long processInstanceId, String type) {
        return null;
    }

    /**
     * Opens the handler picker for assigning persons to later nodes, with a close callback. The
     * node's scene setting is mapped as follows: "all" to afterNode, "assign" to afterAssignNode,
     * "only" to nextNode. "assign" needs configured target nodes, otherwise a tip is shown and
     * nothing opens. The person way "empty" is passed as "emptyallow". The ids are read from this
     * view's cache.
     */
    public void showModifyPersonForm(String closeCallBackIdForModifyPerson) {
        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            Long processDefinitionId = WfUtils.normalizeId(getPageCache().get(PROCESSDEFINITIONID));
            Long processInstanceId = WfUtils.normalizeId(getPageCache().get(PROCESSINSTANCEID));
            String businessKey = getPageCache().get(BUSINESSKEY);
            String formKey = getPageCache().get(FORMKEY);
            String taskDefinitionKey = getPageCache().get(TASKDEFINITIONKEY);

            FlowElement flowElement = this.getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);

            if (flowElement instanceof UserTask) {
                UserTask element = (UserTask) flowElement;
                AllowNextPersonSettingModel allowNextPersonSettingModel = element.getAllowNextPersonSettingModel();
                AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
                String personScence = allowNextPersonSetting.getAllowNextPersonScene();
                String nodeAssignValue = allowNextPersonSetting.getSceneNextNodeAssignValue();

                if ("all".equals(personScence)) {
                    personScence = "afterNode";
                } else if ("assign".equals(personScence)) {
                    personScence = "afterAssignNode";
                    if (StringUtils.isBlank(nodeAssignValue)) {
                        getView().showTipNotification(ResManager.loadKDString("当前节点未配置“需要指定人员的后续节点”，请联系流程管理员。", "ApprovalFollowNodePlugin_0", "bos-wf-formplugin", new Object[0]));
                        return;
                    }
                } else if ("only".equals(personScence)) {
                    personScence = "nextNode";
                }

                String personWay = allowNextPersonSetting.getAllowNextPersonWayAssign();
                if ("empty".equals(personWay)) {
                    personWay = "emptyallow";
                }

                // The callback id is cached first so getModifyPersonCallBack can recognise the
                // closed event of this particular dialog.
                getPageCache().put(MODIFYPERSON_CLOSECALLBACKIDFORMODIFYPERSON, closeCallBackIdForModifyPerson);
                ListShowParameter para = ShowFormHelper.createShowListForm(MODIFYPERSON_BOS_USER, false);
                para.setCustomParam(PROCESSDEFINITIONID, processDefinitionId);
                para.setCustomParam(PROCESSINSTANCEID, processInstanceId);
                para.setCustomParam("taskDefinitionKey", taskDefinitionKey);
                para.setCustomParam("personScence", personScence);
                para.setCustomParam("personWay", personWay);
                para.setCustomParam("nodeAssignValue", nodeAssignValue);
                para.setCustomParam(FORMKEY, formKey);
                para.setCustomParam("businessKey", businessKey);
                para.setMultiSelect(true);
                para.setFormId("wf_tasknodehandlerlistf7");

                CloseCallBack callBack = new CloseCallBack(this, closeCallBackIdForModifyPerson);
                para.setCloseCallBack(callBack);

                getView().showForm(para);
            }
        }
    }

    /**
     * Accepts only the closed event whose action id matches the cached one. A
     * ListSelectedRowCollection return is ignored; a map return is cached as JSON for
     * addModifyPerson.
     */
    public void getModifyPersonCallBack(ClosedCallBackEvent e) {
        if (e.getActionId().equals(getPageCache().get(MODIFYPERSON_CLOSECALLBACKIDFORMODIFYPERSON))) {
            if (e.getReturnData() != null) {
                if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
                    Map<String, List<String>> selectRowInfo = (Map<String, List<String>>) e.getReturnData();
                    String participantCache = SerializationUtils.toJsonString(selectRowInfo);
                    getPageCache().put(MODIFYPERSON_PARTICIPANTVARIABLE, participantCache);
                }
            }
        }
    }

    /**
     * Opens the add-sign dialog modally with the task and instance ids from the approval page
     * cache, and caches its callback id.
     */
    public void showAddSignPage(String closeCallBackIdForAddSign) {
        IPageCache pageCache = getApprovalPageCache();
        if (null != pageCache) {
            getPageCache().put(ADDSIGN_CLOSECALLBACKIDFORADDSIGN, closeCallBackIdForAddSign);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_addsignpage");
            parameter.setCustomParam("taskid", pageCache.get(TASKID));
            parameter.setCustomParam(PROCESSINSTANCEID, pageCache.get(PROCESSINSTANCEID));
            parameter.setCloseCallBack(new CloseCallBack(this, closeCallBackIdForAddSign));
            getView().showForm(parameter);
        }
    }

    public void getAddSignPageCallBack(ClosedCallBackEvent e, String nextNodeId) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;

        // The dialog returns addsigntype as a string; a missing value counts as 0, which matches
        // neither success branch.
        int addSignType = result.get("addsigntype") != null ? Integer.parseInt((String) result.get("addsigntype")) : 0;
        IPageCache pageCache = getPageCache();
        Long processDefinitionId = Long.valueOf(pageCache.get(PROCESSDEFINITIONID));
        Long processInstanceId = Long.valueOf(pageCache.get(PROCESSINSTANCEID));
        String taskDefinitionKey = pageCache.get(TASKDEFINITIONKEY);
        FlowElement element = this.getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey);
        String businesskey = pageCache.get(BUSINESSKEY);
        Long taskid = Long.valueOf(pageCache.get(TASKID));

        String currDecisionOptionString = pageCache.get("currDecisionOption");
        String consentDecisionString = pageCache.get("currConsentDecisionList");
        // Type 1 success finishes the current approval: the parent is notified, the dirty flag is
        // cleared so no unsaved-changes prompt appears, and the page closes through the helper or,
        // when the helper reports failure, through view.close().
        if ("addsignsucces".equals((String) result.get("addsignsucces")) && addSignType == 1) {
            if (getView().getParentView() != null) {
                getView().getParentView().showSuccessNotification(WFMultiLangConstants.getTitleAddSignSuccess());
            }
            //去掉“尚未保存功能页面”
            getModel().setDataChanged(false);
            boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(Boolean.parseBoolean(getPageCache().get(PCSHOW)), this.getView());
            if (success) {
                return;
            }
            getView().close();
        } else if ("addsignsucces".equals((String) result.get("addsignsucces")) && addSignType == 2 && nextNodeId != null) {
            if (this instanceof WorkflowTileFullPageUDPlugin) {
                getView().setVisible(Boolean.TRUE, "flexpanelap1");
                getView().setVisible(Boolean.FALSE, "show_next_node_user");
                WFApprovalPageUDTiFullBUS.setShowStatus(getPageCache(), true);
            }
            if (this instanceof WorkflowFloatFullPageUDPlugin) {
                getView().setVisible(Boolean.FALSE, "show_next_node_lable");
                WFApprovalPageUDFloFullBUS.setShowStatus(getPageCache(), true);
            }

            VariableScope execution = this.getTaskService().getTaskExecutionById(Long.parseLong(pageCache.get(TASKID)));
            List<Long> nextNodeUserId = (List<Long>) result.get("nextNodeUserId");
            StringBuilder nextNodeTextSB = getNextNodeText(new LocaleString(), execution, nextNodeUserId);
            String nextNodeText = nextNodeTextSB.toString();
            // Combines the add-sign name with the user text minus its last separator. Example:
            // name "Extra" and text "Ann,Bob," give "Extra: Ann,Bob ; ", which is also cached
            // under "addsign".
            nextNodeText = (String) result.get("addsignname") + ": " + nextNodeText.substring(0, nextNodeTextSB.length() - 1) + " ; ";
            this.getModel().setValue(nextNodeId, nextNodeText);
            getPageCache().put("addsign", nextNodeText);
            if (currDecisionOptionString != null) {
                List<Map<String, Object>> nextNodeList = new ArrayList<>();
                DecisionOption currDecisionOption = (DecisionOption) SerializationUtils.fromJsonString(currDecisionOptionString, DecisionOption.class);
                String auditType = currDecisionOption.getAuditType();
                String auditNumber = currDecisionOption.getNumber();
                try {
                    // Recomputes the next nodes for the cached decision. A failure is logged and
                    // rethrown as a task exception whose message blames a node with several
                    // outgoing lines that was not split.
                    nextNodeList = this.getNextUserTaskNode(auditType, auditNumber, element, pageCache.get(BUSINESSKEY), Long.valueOf(pageCache.get(TASKID)));
                } catch (Exception e1) {
                    String message = String.format(ResManager.loadKDString("节点ID“%s”在计算下一步参与人时出现异常。原因是：在流程设计时，节点没有做拆分导致有多条出口线。", "AbstractApprovalPageUDPlugin_3", "bos-wf-formplugin", new Object[0]), pageCache.get("taskDefinitionKey"));
                    ErrorCode errorCode = new ErrorCode("bos.wf.getNextNodeErrorProcessDesigenEr", message);
                    logger.info(WfUtils.getExceptionStacktrace(e1));
                    throw new WFTaskException(e1, errorCode, e1.getMessage());
                }
                List<String> nextNodeIdList = new ArrayList<>(nextNodeList.size());
                for (Map<String, Object> nextNodeMap : nextNodeList) {
                    FlowElement nextNodeFlowelement = (FlowElement) nextNodeMap.get("nextNode");
                    if (nextNodeFlowelement != null) {
                        String nextNodId = nextNodeFlowelement.getId();
                        nextNodeIdList.add(nextNodId);
                    }
                }
                // The ids from before the add-sign are kept under nextNodeIdsBeforeAddsign so the
                // clear branch can restore them.
                pageCache.put("nextNodeIdsBeforeAddsign", pageCache.get("nextNodeIds"));
                pageCache.put("nextNodeIds", SerializationUtils.toJsonString(nextNodeIdList));
            }
        } else if (ADDSIGNCLEARCALLBACK.equals(result.get(ADDSIGNCLEARCALLBACK))) {
            // Clearing the add-sign restores the next-node text and ids computed from the cached
            // decision, or from the first cached consent decision when only those exist.
            if (currDecisionOptionString != null) {
                DecisionOption currDecisionOption = (DecisionOption) SerializationUtils.fromJsonString(currDecisionOptionString, DecisionOption.class);
                String auditType = currDecisionOption.getAuditType();
                String auditNumber = currDecisionOption.getNumber();
                List<Map<String, Object>> nextUserTaskNode = this.getNextUserTaskNode(auditType, auditNumber, element, businesskey, taskid);
                String nextNodeText = this.getNextNodeText(nextUserTaskNode.get(0), taskid);
                this.getModel().setValue(nextNodeId, nextNodeText);
                pageCache.put("nextNodeIds", pageCache.get("nextNodeIdsBeforeAddsign"));
                pageCache.remove("nextNodeIdsBeforeAddsign");
            } else if (consentDecisionString != null) {
                // With consent decisions the "view all next nodes" control is visible only when
                // there is more than one. The text is recomputed from the first decision only when
                // the float layout's show status is set.
                List<DecisionOption> consentDecisionList = SerializationUtils.fromJsonStringToList(consentDecisionString, DecisionOption.class);
                if (consentDecisionList == null || consentDecisionList.isEmpty()) {
                    this.getView().setVisible(Boolean.FALSE, "viewallnextnodes");
                    return;
                }
                if (consentDecisionList.size() > 1) {
                    this.getView().setVisible(Boolean.TRUE, "viewallnextnodes");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "viewallnextnodes");
                }
                if (WFApprovalPageUDFloFullBUS.getShowStatus(getPageCache())) {
                    List<Map<String, Object>> nextUserTaskNode = this.getNextUserTaskNode(consentDecisionList.get(0).getAuditType(), consentDecisionList.get(0).getNumber(), element, businesskey, taskid);
                    String nextNodeText = this.getNextNodeText(nextUserTaskNode.get(0), taskid);
                    this.getModel().setValue(nextNodeId, nextNodeText);
                }
            }
            // Drops the cached participant selections and the add-sign text so the next submit no
            // longer carries them.
            this.getPageCache().remove("decisionparticipant");
            this.getPageCache().remove("participantvariable");
            this.getPageCache().remove("Consent");
            this.getPageCache().remove("addsign");
        }
    }

    /**
     * 初始化流程附件信息
     *
     * @param processAttachPanel
     */
    protected void initProcessAttachment(String processAttachPanel) {
        // The attachment panel is visible only when the current audit task allows uploading
        // process attachments; for a non-audit node it stays hidden.
        Boolean showProcAttach = Boolean.FALSE;
        AuditTask auditTask = getAuditTaskElements();
        if (null != auditTask && auditTask.isAllowUploadProcAttach() == true) {
            showProcAttach = Boolean.TRUE;
        }
        getView().setVisible(showProcAttach, processAttachPanel);
    }

    /**
     * 获取流程附件标识
     *
     * @param attachmentKey
     */
    protected List<Map<String, Object>> getAttachmentInfos(String attachmentKey) {
        // Turns the attachment rows of the given field into maps with attachmentId and
        // attachmentName, then saves this page's temporary attachments. Returns null when the
        // field has no rows.
        List<Map<String, Object>> taskCoordinateAttachmentInfos = null;
        DynamicObjectCollection cols = (DynamicObjectCollection) getModel().getValue(attachmentKey);
        if (cols != null && cols.isEmpty() == false) {
            taskCoordinateAttachmentInfos = new ArrayList<>();
            DynamicObject dynamicObject = null;
            Long attachmentId = null;
            ILocaleString attachmentName = null;
            for (DynamicObject obj : cols) {
                attachmentId = obj.getLong("fbasedataid_id");
                dynamicObject = (DynamicObject) obj.get("fbasedataid");
                if (null != dynamicObject) {
                    attachmentName = dynamicObject.getLocaleString("name");
                }

                Map<String, Object> t = new HashMap<>();
                t.put("attachmentId", attachmentId);
                t.put("attachmentName", attachmentName);
                taskCoordinateAttachmentInfos.add(t);
            }

            AttachmentFieldServiceHelper.saveTempAttachments(getView().getPageId());

        }
        return taskCoordinateAttachmentInfos;
    }

    /**
     * 添加意见
     *
     * @param comment
     * @param attachmentKey
     */
    protected void addCommentWithAttachment(Comment comment, String attachmentKey) {
        // Without an attachment field the comment is added directly; otherwise the attachment info
        // is collected and sent with the comment.
        if (WfUtils.isEmpty(attachmentKey)) {
            WorkflowServiceHelper.addComment(comment);
        } else {
            Map<String, Object> attch = new HashMap<>();
            addAttachment(attachmentKey, attch);
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            wfService.getTaskService().addCommentWithAttachment(comment, attch);
        }
    }

    public void completeTask(Long taskId, String decOptionNumber, String auditMessage) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Completes the task for the current user with only the decision number and message; none
        // of this page's validation or locking runs.
        WorkflowServiceHelper.completeTask(taskId, userId, decOptionNumber, auditMessage);
    }

    /**
     * 流程任务提交处理方法。
     *
     * @param taskId           任务ID。
     * @param decOptionNumber  决策选项的编号。
     * @param auditMessage     提交意见
     * @param params           提交任务的相关参数。
     */
    public void completeTask(Long taskId, String decOptionNumber, String auditMessage, Map<String, Object> params) {
        // Entry point for submitting from the page. It copies the whole approval page cache into
        // this view's cache, so later reads through getPageCache see the same task context. It
        // then resolves the node and decision option and fills the audit info. Approve needs the
        // required fields to validate; reject and forceReject both go to rejectTask; terminate
        // goes to terminateTask. Other audit types do nothing. params must not be null.
        Map<String, String> approvalPageCacheMap = null;
        IPageCache approvalPageCache = this.getApprovalPageCache();
        if (null != approvalPageCache) {
            approvalPageCacheMap = approvalPageCache.getAll();
        }
        if (WfUtils.isEmptyForMap(approvalPageCacheMap)) {
            throw new KDBizException("cannot find right approvalPageCache information, please refresh the page!");
        }

        getPageCache().put(approvalPageCacheMap);

        AuditTask ut = this.getAuditTaskElements();
        if (ut == null) {
            throw new KDBizException("cannot find right node information!");
        }

        DecisionOption op = this.getDecisionOption(ut, decOptionNumber);
        if (op == null) {
            throw new KDBizException("Invalid decisionNumber Parameters!");
        }
        addAuditInfo(auditMessage, params, op);
        //将敏感字段ID放到参数集合中传递给引擎
        String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(getPageCache().get(BUSINESSKEY), getPageCache().get(NODEID).toLowerCase());
        params.put(buildSensitiveFieldKey, getPageCache().get("sensitivefieldinfo"));
        String auditType = op.getAuditType();
        if ("approve".equalsIgnoreCase(auditType)) {
            if (!isRequiredValidatorSuccess()) {
                throw new WFBizOperationException(null, WFErrorCode.businessBizOperationValidateError(), "", ErrorLevel.Error);
            }
            agreeTask(decOptionNumber, auditMessage, params, taskId);
        } else if ("reject".equalsIgnoreCase(auditType) || "forceReject".equalsIgnoreCase(auditType)) {
            String nextNodeId = null;
            if (WfUtils.isNotEmptyForMap(params)) {
                Object nextNodeIdObj = params.get("nextNodeId");
                if (WfUtils.isNotEmptyString(nextNodeIdObj)) {
                    nextNodeId = nextNodeIdObj.toString();
                }
            }
            rejectTask(decOptionNumber, auditMessage, nextNodeId, params, taskId);
        } else if ("terminate".equalsIgnoreCase(auditType)) {
            terminateTask(decOptionNumber, auditMessage, params, taskId);
        }
    }

    /**
     * Finds the approval page's cache through its page id. An empty id throws at once, so callers'
     * null checks only guard a missing cache service.
     */
    private IPageCache getApprovalPageCache() {
        String approvalPageId = getApprovalPageId();
        if (WfUtils.isEmpty(approvalPageId)) {
            throw new KDBizException("cannot find right approvalPageId information!");
        }

        return this.getView().getView(approvalPageId).getService(IPageCache.class);
    }

    /**
     * 同意
     *
     * @param decisionNumber
     * @param auditMessage
     * @param variables
     */
    protected void agreeTask(String decisionNumber, String auditMessage, Map<String, Object> variables, Long taskId) {
        // Serializes completion per task with a distributed lock keyed by task id, e.g. task 1001
        // uses "wf/taskcomplete/1001". If lock info already exists, or the lock cannot be taken
        // within 60 seconds, a "task locked, try later" exception is thrown. try-with-resources
        // releases the lock after doAgreeTask, also when it throws. rejectTask and terminateTask
        // go through here too.
        String key = String.format("wf/taskcomplete/%s", taskId);
        DLockInfo lockInfo = DLock.getLockInfo(key);
        if (lockInfo == null) {
            logger.debug(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]", getPageCache().get(TASKID)));
            try (DLock lock = DLock.create(key, "completeTaskOuterSet[" + taskId + "]").fastMode()) {

                boolean lockSuccess = lock.tryLock(60_000L);
                if (!lockSuccess) {
                    new ResManager();
                    throw new WFTaskException(new ErrorCode("taskHasLock", ResManager.loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "AbstractApprovalPageUDPlugin_15", "bos-wf-formplugin", new Object[0])));
                }
                logger.debug(String.format("taskApproval_thread, get lock, taskId[%s] ", taskId));

                doAgreeTask(decisionNumber, auditMessage, variables, taskId);

            }
        } else {
            new ResManager();
            throw new WFTaskException(new ErrorCode("taskHasLock", ResManager.loadKDString("当前任务被锁定，可能在处理中，请稍后再试。", "AbstractApprovalPageUDPlugin_15", "bos-wf-formplugin", new Object[0])));
        }
    }

    /**
     * 同意（走流程提交）
     *
     * @param decisionNumber
     * @param auditMessage
     * @param variables
     * @param taskId
     */
    protected void doAgreeTask(String decisionNumber, String auditMessage, Map<String, Object> variables, Long taskId) {
        // Completes the task in a fixed order: check the task is still displayed, fill audit info,
        // validate the bill (skipped for terminate), run the bill save operation (approve only),
        // save signing data, then call the engine. Each failing step throws before the engine
        // call. The task is loaded by the cached TASKID, while the taskId argument is what gets
        // completed.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        TaskEntity task = (TaskEntity) taskService.getTask(Long.parseLong(getPageCache().get(TASKID)));
        if (task == null || !task.isDisplay()) {
            new ResManager();
            throw new WFTaskException(new ErrorCode("taskCompleted", ResManager.loadKDString("该任务已被处理。", "AbstractApprovalPageUDPlugin_16", "bos-wf-formplugin", new Object[0])));
        }
        if (variables == null) {
            variables = new HashMap<>();
        }
        AuditTask auditTask = getAuditTaskElements();
        // Audit info is filled only when absent; completeTask has usually filled it already
        // through addAuditInfo.
        if (variables.get("auditNumber") == null) {
            DecisionOption op = this.getDecisionOption(auditTask, decisionNumber);
            addAuditInfo(auditMessage, variables, op);
        }

        // A localized message already present in the variables is kept; otherwise the plain text
        // argument is stored.
        Object auditMessageVariables = variables.get("auditMessage");
        if (!(auditMessageVariables instanceof ILocaleString)) {
            variables.put("auditMessage", auditMessage);
        }
        boolean isValidateSuccess = true;
        Map<String, String> variableForBill = new HashMap<>();
        variableForBill.put("auditType", (String) variables.get("auditType"));
        variableForBill.put("auditNumber", (String) variables.get("auditNumber"));
        variableForBill.put("CURNODE",getPageCache().get("CURNODE"));
        //终止不进行验证
        if (!"terminate".equals(variables.get("auditType"))) {
            isValidateSuccess = validateBillInfo(taskId, variableForBill, auditTask);
        }

        if (!isValidateSuccess) {
            throw new WFBizOperationException(null, WFErrorCode.businessBizOperationValidateError(), "", ErrorLevel.Error);
        }

        boolean isSaveBillSuccess = true;
        if ("approve".equals(variables.get("auditType"))) {
            isSaveBillSuccess = saveBillInfo(variableForBill, auditTask);
        }

        if (!isSaveBillSuccess) {
            throw new WFBizOperationException(null, WFErrorCode.businessBizOperationValidateError(), "", ErrorLevel.Error);
        }

        //保存签批信息
        ApprovalPluginUtil.saveSignOperate(this.getView(), getPageCache().get(ENTITYNUMBER));

        // verify is forced to false. terminal is the request client unless both device and apptype
        // were recorded; then it becomes "device_apptype", e.g. "phone" and "app1" give
        // "phone_app1".
        variables.put("verify", Boolean.FALSE);
        String terminal = RequestContext.get().getClient();
        if (WfUtils.isNotEmptyString(variables.get(DEVICE)) && WfUtils.isNotEmptyString(variables.get(APPTYPE))) {
            terminal = String.format("%s_%s", variables.get(DEVICE), variables.get(APPTYPE));
        }
        variables.put("terminal", terminal);

        wfService.completeTaskForNewPage(taskId, userId, decisionNumber, auditMessage, variables);
    }

    /**
     * 保存单据信息
     *
     * @param variables
     */
    protected boolean saveBillInfo(Map<String, String> variables, FlowElement flow) {
        // Runs the node's save operation only for a real bill form (not a summary key), when the
        // node's bill settings mark fields as modified and name a save operation. Otherwise it
        // returns true. flow must be an AuditTask for the cast.
        Boolean isSaveBillSuccess = Boolean.TRUE;
        String realFormkey = getPageCache().get(REALFORMKEY);
        if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
            try {
                if (null != flow) {
                    BillSetting billSetting = ((AuditTask) flow).getBillSetting();
                    if (null != billSetting && billSetting.isFieldModified() && WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {
                        String operation = ((AuditTask) flow).getBillSetting().getOperationWhenSave();
                        isSaveBillSuccess = doBillOperation(operation, variables);
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return isSaveBillSuccess;
    }

    /**
     * 验证单据信息
     *
     * @param variables
     */
    protected boolean validateBillInfo(Long taskId, Map<String, String> variables, FlowElement flow) {
        // Checks the task status first, then runs the node's validation operation for the audit
        // type. For a real bill form it runs on the embedded bill page. Otherwise it runs through
        // the external interface, or through the engine's business operation for the task, whose
        // failing result is shown on the page. Returns true when there is nothing to validate.
        Boolean isSaveBillSuccess = Boolean.TRUE;
        String realFormkey = getPageCache().get(REALFORMKEY);
        String auditType = variables.get("auditType");
        String validateOp = null;

        try {
            String suspensionState = getPageCache().get(SUSPENSIONSTATE);
            String activeState = getPageCache().get(ACTIVESTATE);
            String billno = getPageCache().get(BILLNO);
            String entityNumber = getPageCache().get(ENTITYNUMBER);
            String businessKey = getPageCache().get(BUSINESSKEY);
            TaskHelper.validateTaskStatus(billno, suspensionState, activeState);

            if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
                // The node class name must equal AuditTask or YunzhijiaTask exactly, so other
                // subclasses skip validation and count as passed.
                if (null == flow || !(flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()) ||
                        flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {
                    return isSaveBillSuccess;
                }

                BillSetting billSetting = ((AuditTask) flow).getBillSetting();
                if (null == billSetting) {
                    return isSaveBillSuccess;
                }

                validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
                if (WfUtils.isNotEmpty(validateOp)) {
                    isSaveBillSuccess = invokeValidate(entityNumber, businessKey, getPageCache().get(BILLPAGEID), validateOp, variables);
                }

            } else {
                if (null == flow || !(flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()) ||
                        flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {
                    return isSaveBillSuccess;
                }

                BillSetting billSetting = ((AuditTask) flow).getBillSetting();
                if (null == billSetting || !WfUtils.isNotEmpty(taskId)) {
                    return isSaveBillSuccess;
                }

                validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
                if (WfUtils.isNotEmpty(validateOp)) {

                    // A validation value recognised as an external interface is checked against
                    // the bill loaded by business key and entity number, bypassing the bill
                    // operation.
                    if (ExternalInterfaceUtil.isValidValue(validateOp)) {
                        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                        return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
                    }

                    // ignoreIdempotent is written into the caller's variable map, which
                    // doAgreeTask reuses for the save step.
                    variables.put("ignoreIdempotent", String.valueOf(true));
                    WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                    OperationResult ret = wfService.getRuntimeService().invokeBusinessOperation(taskId, validateOp, variables);
                    if (!ret.isSuccess()) {
                        this.getView().showOperationResult(ret);
                    }
                    return ret.isSuccess();

                }

            }
        } catch (Exception e) {
            throw e;
        }

        return isSaveBillSuccess;
    }

    /**
     * 调用单据的验证方法
     *
     * @param entityNumber
     * @param businessKey
     * @param billPageId
     * @param extItfValue
     * @param variable
     */
    private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue, Map<String, String> variable) {
        // Uses the external interface when the value is one, otherwise runs it as a bill operation
        // on the embedded page; either way the boolean result is returned.
        if (ExternalInterfaceUtil.isValidValue(extItfValue)) {
            DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);
        }

        return doBillOperation(extItfValue, variable);
    }

    /**
     * 执行单据操作
     *
     * @param operation
     * @param variable
     */
    protected Boolean doBillOperation(String operation, Map<String, String> variable) {
        try {
            // Runs the operation on the bill page with the cached entity and business key and the
            // stored ignore-warning value, writes an operation log entry on wf_task, and lets the
            // utility turn the raw result into success or failure.
            Object result = invokeBillOperation(operation, variable,getPageCache().get(ENTITYNUMBER),getPageCache().get(BUSINESSKEY),false);
            WfUtils.addLog("wf_task", ResManager.loadKDString("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin", new Object[0]), operation);
            return getResultForBillOperation(result, operation);
        } catch (Exception e) {
            throw e;
        }
    }

    protected Boolean getResultForBillOperation(Object result, String operation) {
        // Passes the view and the concrete class name so the utility can show operation errors on
        // this page.
        return ApprovalPluginUtil.getResultForBillOperation(result, operation, this.getView(), this.getClass().getTypeName());
    }

    /**
     * 终止
     *
     * @param decOptionNumber
     * @param auditMessage
     * @param variables
     */
    protected void terminateTask(String decOptionNumber, String auditMessage, Map<String, Object> variables, Long taskId) {
        if (variables == null) {
            variables = new HashMap<>();
        }
        // auditAbort marks the completion as a termination; the rest follows the normal agree
        // path.
        variables.put("dynType", "auditAbort");
        agreeTask(decOptionNumber, auditMessage, variables, taskId);
    }

    /**
     * 流程驳回
     *
     * @param decisionNumber
     * @param auditMessage
     * @param nextNodeId
     * @param variables
     */
    protected void rejectTask(String decisionNumber, String auditMessage, String nextNodeId, Map<String, Object> variables, Long taskId) {
        // The reject target is passed only when non-empty, and dynReject marks the completion as a
        // reject before taking the agree path and its lock.
        if (variables == null) {
            variables = new HashMap<>();
        }
        if (WfUtils.isNotEmpty(nextNodeId)) {
            variables.put("nextNodeId", nextNodeId);
        }
        variables.put("dynType", "dynReject");
        agreeTask(decisionNumber, auditMessage, variables, taskId);
    }

    /**
     * 添加审批意见。
     */
    protected void addComment(Long taskId, String resultName, String commentMessage) {
        // Always records result number "Reject" and decision type "reject", whatever the displayed
        // result name.
        Comment comment = WorkflowServiceHelper.createNewComment();
        comment.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        comment.setTaskId(taskId);
        comment.setTime(WfUtils.now());
        comment.setAssignee(new LocaleString(RequestContext.get().getUserName()));

        comment.setResultName(new LocaleString(resultName));
        comment.setMessage(new LocaleString(commentMessage));

        comment.setResultNumber("Reject");
        comment.setDecisionType("reject");

        WorkflowServiceHelper.addComment(comment);
    }

    /**
     * 添加审批意见。
     */
    protected void addCommentByDecisionNumber(Long taskId, String decisionNumber, String commentMessage) {

        // Takes result name, number and type from the decision option with the given number; the
        // option must exist, since op is used without a null check.
        Comment comment = WorkflowServiceHelper.createNewComment();
        comment.setUserId(Long.valueOf(RequestContext.get().getUserId()));
        comment.setTaskId(taskId);
        comment.setTime(WfUtils.now());
        comment.setAssignee(new LocaleString(RequestContext.get().getUserName()));
        comment.setMessage(new LocaleString(commentMessage));

        AuditTask auditTask = this.getAuditTaskElements();
        DecisionOption op = this.getDecisionOption(auditTask, decisionNumber);

        comment.setResultName(new LocaleString(op.getName()));
        comment.setResultNumber(op.getNumber());
        comment.setDecisionType(op.getAuditType());

        WorkflowServiceHelper.addComment(comment);
    }

    /**
     * Computes the allowed person ranges for the given node from the task execution found by the
     * cached task id. The "btnAllowNextPerson_allow_list_new" entry for that node, e.g.
     * "...newnode1" for node "node1", is removed. Returns null when no execution exists.
     */
    public Map<String, String> getPersonRangeForAllowNextPerson(String taskDefinitionKey) {
        Map<String, String> personRangeMap = null;
        IPageCache pageCache = this.getApprovalPageCache();
        if (null != pageCache) {
            Long processDefinitionId = Long.parseLong(pageCache.get(PROCESSDEFINITIONID));
            Long processInstanceId = Long.parseLong(pageCache.get(PROCESSINSTANCEID));
            UserTask element = ParticipantRangeUtil.getFlowElement(processDefinitionId, processInstanceId, taskDefinitionKey, null);
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            VariableScope taskExecution = wfService.getTaskService().getTaskExecutionById(
                    Long.parseLong(pageCache.get(TASKID)));

            if (null != taskExecution) {
                personRangeMap = ParticipantRangeUtil.setPageCacheForAllowNextPerson(element, taskExecution, taskDefinitionKey, pageCache.get(BUSINESSKEY));
                if (WfUtils.isNotEmptyForMap(personRangeMap)) {
                    personRangeMap.remove("btnAllowNextPerson_allow_list_new" + taskDefinitionKey);
                }
            }
        }
        return personRangeMap;
    }

    /**
     * Loads the audit point instances of the current task when the node has a matching audit point
     * model. Automatic checks marked immediate are recalculated unless the page came from history:
     * the result, failure reason and description are updated and saved. Returns null when there is
     * no task id, node or model.
     */
    public List<AuditPointInstanceEntity> getAuditPoint() {
        List<AuditPointInstanceEntity> auditPointIntances = null;
        IPageCache pageCache = this.getApprovalPageCache();
        if (pageCache != null) {
            String taskIdStr = pageCache.get(TASKID);

            if (WfUtils.isNotEmpty(taskIdStr)) {
                Long taskId = Long.valueOf(taskIdStr);
                AuditTask auditTask = this.getAuditTaskElements();
                if (auditTask != null) {
                    AuditPointModel auditPointModel = auditTask.getAuditPointModel();
                    if (auditPointModel != null && auditPointModel.isAuditPointWhenMatch()) {
                        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                        auditPointIntances = wfService.getTaskService().getAuditPointInstancesByTaskId(taskId);

                        if (WfUtils.isNotEmptyForCollection(auditPointIntances)) {

                            for (AuditPointInstanceEntity auditPointIntance : auditPointIntances) {
                                String type = auditPointIntance.getType();
                                ILocaleString description = auditPointIntance.getDescription();

                                switch (type) {
                                    case "automaticchecks":
                                        ILocaleString failedReason = auditPointIntance.getFailedReason();
                                        String checkResult = auditPointIntance.getCheckResult();
                                        // Immediate checks are rerun against the live task so the
                                        // stored result reflects the current bill; history views
                                        // keep the stored result.
                                        if (auditPointIntance.isImmediately() && !Boolean.parseBoolean(pageCache.get(FROMHISTORY))) {

                                            TaskEntity taskEntity = (TaskEntity) wfService.getTaskService().getTask(taskId);
                                            RepositoryService service = wfService.getRepositoryService();
                                            String key = ConditionUtil.getConInstKey(auditTask.getNumber(), "auditPoint");

                                            Map<String, Object> resultAndFailedReason = service.calculateAuditPointCheckResult(auditPointIntance.getBusinessRule(),
                                                    taskEntity, key);
                                            Boolean isPassed = (Boolean) resultAndFailedReason.get("isPassed");
                                            String exceptionMessage = (String) resultAndFailedReason.get("failedReason");

                                            AuditPointInstanceEntity auditPointInstanceEntity = (AuditPointInstanceEntity) service.findEntityById(auditPointIntance.getId(), "wf_auditpointinstance");
                                            if (isPassed) {
                                                checkResult = AuditPointCheckResult.APPROVE.getNumber();
                                                auditPointInstanceEntity.setCheckResult(checkResult);
                                            } else {
                                                checkResult = AuditPointCheckResult.FAILED.getNumber();
                                                auditPointInstanceEntity.setCheckResult(checkResult);

                                                if (!WfUtils.isEmpty(exceptionMessage)) {
                                                    //超长内容截断保存
                                                    if (exceptionMessage.length() > 2000) {
                                                        // Keeps the first 1999 characters of an engine
                                                        // failure message longer than 2000 before storing it
                                                        // as the failure reason.
                                                        exceptionMessage = exceptionMessage.substring(0, 1999);
                                                    }
                                                    failedReason = WfUtils.getMultiLangValue(exceptionMessage);
                                                } else { //parse the failed reason expression
                                                    // Without an engine message, the configured failure
                                                    // reason expression is evaluated against the bill
                                                    // per language and written into the instance's
                                                    // failure reason, each value cut to 1999 characters
                                                    // when over 2000.
                                                    ILocaleString failedReasonExpression = auditPointInstanceEntity.getFailedReasonExpression();
                                                    if (WfUtils.isNotEmpty(failedReasonExpression)) {
                                                        for (String langKey : failedReasonExpression.keySet()) {
                                                            String failedReasonParsed = service.getBillExpressionParsedValue(taskEntity.getBusinessKey(), taskEntity.getEntityNumber(),
                                                                    failedReasonExpression.get(langKey), taskEntity);
                                                            if (failedReasonParsed.length() > 2000) {
                                                                failedReasonParsed = failedReasonParsed.substring(0, 1999);
                                                            }
                                                            failedReason.setItem(langKey, failedReasonParsed);
                                                        }
                                                        auditPointInstanceEntity.setFailedReason(failedReason);
                                                    }
                                                }
                                            }

                                            ILocaleString descriptionExpression = auditPointIntance.getDescriptionExpression();
                                            if (WfUtils.isNotEmpty(descriptionExpression)) {
                                                for (String langKey : descriptionExpression.keySet()) {
                                                    String descriptionParsed = service.getBillExpressionParsedValue(taskEntity.getBusinessKey(), taskEntity.getEntityNumber(),
                                                            descriptionExpression.get(langKey), taskEntity);
                                                    // Descriptions over 510 characters keep their first
                                                    // 509 before storage.
                                                    if (descriptionParsed.length() > 510) {
                                                        descriptionParsed = descriptionParsed.substring(0, 509);
                                                    }
                                                    description.setItem(langKey, descriptionParsed);
                                                }
                                                auditPointInstanceEntity.setDescription(description);
                                            }

                                            service.saveOrUpdateEntity(auditPointInstanceEntity);
                                            auditPointIntance = auditPointInstanceEntity;
                                        }
                                        break;
                                    case "textreminder":
                                    case "manualchecks":
                                    case "":
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return auditPointIntances;
    }

    /**
     * 显示关闭页面并提示信息
     *
     * @param message
     */
    protected void showClosePage(String message) {

        // Closes the page after a successful submit. A null message becomes a localized "operation
        // successful" unless isClose is cached as true. closeType "closeWin" goes straight to the
        // normal close. Otherwise the helper may close the page itself; if not, requests marked
        // fromyzj, email "view" links of an existing task, or apptype "wl" end with the progress
        // bar, and all others close normally.
        FormShowParameter parameter = this.getView().getFormShowParameter();

        String isCloseStr = getPageCache().get("isClose");
        boolean isClose = WfUtils.isEmpty(isCloseStr) ? false : Boolean.parseBoolean(isCloseStr);
        if (null == message && !isClose) {
            message = ResManager.loadKDString("操作成功。", "ApprovalPagePluginNew_24", "bos-wf-formplugin", new Object[0]);
        }

        //通知出口
        if (ApprovalPluginUtil.isExpectValueFromParams(this.getView().getFormShowParameter().getCustomParams(), "closeType", "closeWin")) {
            showClosePageNormal(message);
            return;
        }
        boolean success = ApprovalPluginUtil.executeClosePageAfterSubmitTask(Boolean.parseBoolean(getPageCache().get(PCSHOW)), this.getView());
        if (success) {
            return;
        }

        Object opParamYzj = parameter.getCustomParam("fromyzj");
        Object opParamEmail = parameter.getCustomParam("ado");
        boolean isTaskExist = WfUtils.isEmpty(getPageCache().get("isTaskExist")) ? false : Boolean.parseBoolean(getPageCache().get("isTaskExist"));
        if (WfUtils.isNotEmptyString(opParamYzj) ||
                (WfUtils.isNotEmptyString(opParamEmail) && "view".equals(opParamEmail) && isTaskExist) || isFromWeLink()) {
            showClosePageForView(message);
        } else {
            showClosePageNormal(message);
        }
    }

    /**
     * True only when the entry page's custom parameters carry apptype "wl".
     */
    protected boolean isFromWeLink() {
        FormShowParameter parameter = getView().getFormShowParameter();//入口页面传入的参数
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isNotEmptyForMap(customParams)) {
            Object customParamValue = customParams.get(APPTYPE);
            if (WfUtils.isNotEmptyString(customParamValue) && "wl".equals(customParamValue)) {
                //来自微联
                return true;
            }
        }
        return false;
    }

    /**
     * Caches the success message and starts the close progress bar; the message is kept under
     * SUCCESSMSG for whoever handles the bar's completion.
     */
    protected void showClosePageForView(String message) {
        getPageCache().put(ApprovalPageTpl.SUCCESSMSG, message);
        getView().setVisible(Boolean.TRUE, ApprovalPageTpl.KEY_PROGRESSBAR);
        ProgressBar progressBar = getView().getControl(ApprovalPageTpl.KEY_PROGRESSBAR);
        if (null != progressBar) {
            progressBar.start();
        }
    }

    /**
     * With a device parameter the success message is shown here; device "pc" with closeType
     * "closeWin" closes the browser window, and any other device goes to the progress bar. Without
     * a device the message goes to a message-center parent, the dirty flag is cleared to avoid the
     * unsaved-changes prompt, and the view closes.
     */
    protected void showClosePageNormal(String message) {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        Object device = parameter.getCustomParam(DEVICE);
        if (null != device) {
            if (WfUtils.isNotEmpty(message)) {
                getView().showSuccessNotification(message);
            }
            String closeType = (String) parameter.getCustomParam("closeType");
            if ("pc".equalsIgnoreCase(device.toString()) && "closeWin".equalsIgnoreCase(closeType)) {
                ApprovalPluginUtil.closeExploreWindow(getView());
            } else {
                showClosePageForView(message);
            }
        } else {
            if (WfUtils.isNotEmpty(message)) {
                String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                if ("wf_msg_center".equals(parentFormId)) {//关闭父界面消息中心页面
                    IFormView parentView = this.getView().getParentView();
                    if (null != parentView) {
                        parentView.showSuccessNotification(message);
                    }
                }
            }

            //去掉“尚未保存功能页面”
            getModel().setDataChanged(false);
            getView().close();
        }

    }

    protected boolean canDoOperation(String entityName, boolean isShowTips) {
        String taskId = getPageCache().get(TASKID);
        // Counts the current user as allowed when they are a participant or coordinator of the
        // task; an empty cached task id is passed as null.
        boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId), RequestContext.get().getUserId(), new String[]{"participant", "coordinate"}, entityName);
        if (!isParticipant && isShowTips) {
            getView().showTipNotification(WFMultiLangConstants.getIsNotTaskParticipant());
        }
        return isParticipant;
    }

    /**
     * Fills params with the decision's number, type, scene and name. The name is taken from the
     * instance's multi-language value when available, else the option's own name. A localized
     * message supplied by the caller is kept. CURNODE and the apptype and device from the cached
     * show parameter are added too; FORMSHOWPARAMETER and its CustomParams map must be present.
     */
    protected void addAuditInfo(String auditMessage, Map<String, Object> params, DecisionOption op) {
        params.put("auditNumber", op.getNumber());
        Object decisionName = null;
        AuditTask auditTask = getAuditTaskElements();
        if (null != auditTask) {
            String multiKey = BpmnModelUtil.getDecisionNameMultiKey(auditTask.getId(), op.getId());
            IPageCache pageCache = getApprovalPageCache();
            if (null != pageCache) {
                Long processInstanceId = WfUtils.normalizeId(pageCache.get(PROCESSINSTANCEID));
                decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, op.getName());

            }
        }
        if (null == decisionName) {
            decisionName = op.getName();
        }
        params.put("auditName", decisionName);
        params.put("auditType", op.getAuditType());
        params.put("decisionscene", op.getDecisionScene());
        Object auditMessageVariables = params.get("auditMessage");
        if (!(auditMessageVariables instanceof ILocaleString)) {
            params.put("auditMessage", auditMessage);
        }

        params.put("CURNODE",getPageCache().get("CURNODE"));

        //平台应用记录相关信息
        String formShowParameter = getPageCache().get(FORMSHOWPARAMETER);
        Map<String, Map<String, String>> mapData = (Map) SerializationUtils.fromJsonString(formShowParameter, Map.class);
        Object apptype = mapData.get(CUSTOMPARAMS).get(APPTYPE);
        String device = mapData.get(CUSTOMPARAMS).get(DEVICE);
        params.put(APPTYPE, apptype);
        params.put(DEVICE, device);
    }

    protected void addAttachment(String attachmentKey, Map<String, Object> variables) {
        // Adds procAttachInfos as JSON only when the field has attachments, so an empty field
        // leaves the variables untouched.
        if (WfUtils.isNotEmpty(attachmentKey)) {
            List<Map<String, Object>> procAttachInfos = getAttachmentInfos(attachmentKey);
            if (WfUtils.isNotEmptyForCollection(procAttachInfos)) {
                variables.put("procAttachInfos", SerializationUtils.toJsonString(procAttachInfos));
            }
        }
    }


    /**
     * Encodes dynamic participants as a JSON list of maps, one per model, with the node id and the
     * user ids joined by commas. Example: node "n1" with ids 1 and 2 gives
     * {"nodeId":"n1","userIds":"1,2"}. Empty id entries are skipped.
     */
    public void addDynParticipant(List<DynamicParticipateModel> dynamicParticipateModels, Map<String, Object> variables) {
        if (WfUtils.isNotEmptyForCollection(dynamicParticipateModels)) {
            List<Map<String, String>> dynParticipantList = new ArrayList<>(dynamicParticipateModels.size());
            Map<String, String> dynParticipantMap = null;
            StringBuilder userIdSb = null;
            List<Object> userIds = null;
            for (DynamicParticipateModel model : dynamicParticipateModels) {
                userIdSb = new StringBuilder();
                userIds = model.getUserIds();
                if (WfUtils.isNotEmptyForCollection(userIds)) {
                    for (Object userId : userIds) {
                        if (WfUtils.isNotEmptyString(userId)) {
                            userIdSb.append(userId.toString()).append(",");
                        }
                    }
                }
                if (WfUtils.isNotEmptyString(userIdSb)) {
                    dynParticipantMap = new HashMap<>(1);
                    dynParticipantMap.put(NODEID, model.getNodeId());
                    dynParticipantMap.put("userIds", userIdSb.substring(0, userIdSb.length() - 1));
                }
                dynParticipantList.add(dynParticipantMap);
            }
            if (WfUtils.isNotEmptyForCollection(dynParticipantList)) {
                variables.put("dynParticipant", SerializationUtils.toJsonString(dynParticipantList));
            }
        }
    }

    /**
     * Maps URGENCY or IMPORTANT to "urgency" or "important" and assigns it to each given node as
     * JSON. Example: nodes n1, n2 with URGENCY give
     * {"n1":{"priority":"urgency"},"n2":{"priority":"urgency"}}. The same detail map is shared by
     * all nodes. Unknown levels or no nodes add nothing.
     */
    protected void addPriorityForCompleteTask(String level, List<String> nodeIds, Map<String, Object> variables) {
        String l = null;
        if (URGENCY.equals(level)) {
            l = "urgency";
        } else if (IMPORTANT.equals(level)) {
            l = "important";
        }
        if (l != null && WfUtils.isNotEmptyForCollection(nodeIds)) {
            Map<String, Object> nodeInfoDetail = new HashMap<>(1);
            nodeInfoDetail.put("priority", l);

            Map<String, Object> dynNodeInfo = new HashMap<>(nodeIds.size());
            for (String nodeId : nodeIds) {
                dynNodeInfo.put(nodeId, nodeInfoDetail);
            }
            if (WfUtils.isNotEmptyForMap(dynNodeInfo)) {
                variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
            }
        }

    }

    /**
     * Unlike addPriorityForCompleteTask, an unknown level still writes the priority key, with a
     * null value.
     */
    protected void addPriorityForOperate(String level, Map<String, Object> variables) {
        String taskLevel = null;
        if (URGENCY.equals(level)) {
            taskLevel = "urgency";
        } else if (IMPORTANT.equals(level)) {
            taskLevel = "important";
        }
        variables.put("priority", taskLevel);
    }

    /**
     * Converts the cached person selection into the dynParticipant JSON list. Example:
     * {"n1":["1","2"]} becomes [{"nodeId":"n1","userIds":"1,2"}]. It shares the key with
     * addDynParticipant, so whichever of the two runs later wins. Each node's user list must be
     * non-empty for the trailing-comma cut.
     */
    protected void addModifyPerson(Map<String, Object> variables) {
        String participantVariable = (String) this.getPageCache().get(MODIFYPERSON_PARTICIPANTVARIABLE);

        if (StringUtils.isNotBlank(participantVariable)) {
            Map<String, List<String>> selectRowInfo = (Map<String, List<String>>) SerializationUtils.fromJsonString(participantVariable, Map.class);
            List<Map<String, String>> returnInfo = new ArrayList<>(selectRowInfo.size());
            for (Map.Entry<String, List<String>> entry : selectRowInfo.entrySet()) {
                Map<String, String> map = new HashMap<>();
                StringBuilder userIdBuilder = new StringBuilder();
                String nodeId = entry.getKey();
                List<String> userIds = entry.getValue();

                for (String userId : userIds) {
                    userIdBuilder.append(userId);
                    userIdBuilder.append(',');
                }
                //删除user列表最后一个“,”
                map.put(NODEID, nodeId);
                map.put("userIds", userIdBuilder.substring(0, userIdBuilder.length() - 1));
                returnInfo.add(map);
            }

            if (0 != returnInfo.size()) {
                variables.put("dynParticipant", SerializationUtils.toJsonString(returnInfo));
            }
        }
    }

    /**
     * Page id of the approval view whose cache holds the task context; must not be empty, or
     * getApprovalPageCache throws.
     */
    public abstract String getApprovalPageId();

    /**
     * Page id of the embedded bill view that bill operations and client actions are dispatched to.
     */
    public abstract String getBillPageId();

    /**
     * True when the page renders in PC mode; it decides the caption variant and task parameters
     * here.
     */
    public abstract boolean isPCShow();

    public String getTaskNotExistInfo() {
        // Turns the cached reason code for a missing task into display text through the utility.
        return ApprovalPluginUtil.getTaskNotExistInfo(getPageCache().get(TASKNOTEXISTREASON));
    }

    /**
     * Opens any form with rights already granted and license checks skipped; the parameter's
     * custom map must not be null.
     */
    public void showForm(FormShowParameter parameter) {
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        getView().showForm(parameter);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Dispatches on the runtime class name string, so only these exact event classes are
        // handled and any subclass falls to the default branch. A cancelled before-submit event is
        // not forwarded.
        if (e == null)
            return;
        String className = e.getClass().toString();
        switch (className) {
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent": {
                afterCreatNewDataForApprovalCustomEvent((AfterCreatNewDataForApprovalCustomEvent) e);
                break;
            }
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent": {
                afterCreatNewDataForCoordinateCustomEvent((AfterCreatNewDataForCoordinateCustomEvent) e);
                break;
            }
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent": {
                BeforeSubmitCustomEvent event = (BeforeSubmitCustomEvent) e;
                if (!event.isCancel()) {
                    beforeSubmitCustomEvent((BeforeSubmitCustomEvent) e);
                }

                break;
            }
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterSubmitCustomEvent": {
                afterSubmitCustomEvent((AfterSubmitCustomEvent) e);
                break;
            }
            case "class kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent": {
                afterCreatNewDataForHandledApprovalCustomEvent((AfterCreatNewDataForHandledCustomEvent) e);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resolves the workflow service each time rather than caching it in a field.
     */
    protected RepositoryService getRepositoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRepositoryService();
    }

    protected HistoryService getHistoryService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getHistoryService();
    }

    protected TaskService getTaskService() {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getTaskService();
    }

    /**
     * Describes the first next node for display. Without a flow element it returns a localized
     * "pending (no next node)". Audit-type nodes list their users formatted by the node's display
     * info, e.g. node "Review" with text "Ann,Bob," gives "Review：Ann,Bob; ", or "Review ; " when
     * there are no users. Other nodes return "Name;".
     */
    public String getNextNodeText(Map<String, Object> nextNodeMap, long taskId) {
        Object nextNodeObject = nextNodeMap.get("nextNode");
        if (!(nextNodeObject instanceof FlowElement)) {
            return ResManager.loadKDString("待定（无下一步节点）", "AbstractApprovalPageUDPlugin_4", "bos-wf-formplugin", new Object[0]);
        } else {
            FlowElement flowElement = (FlowElement) nextNodeObject;
            String type = flowElement.getType();
            if (WfUtils.isAuditTypeNode(type)) {
                UserTask nextNode = (UserTask) nextNodeMap.get("nextNode");
                StringBuilder nextNodeText = new StringBuilder();
                DynamicObjectCollection users = (DynamicObjectCollection) nextNodeMap.get("users");
                ParticipatantModel participant = nextNode.getParticipant();
                String displayInfoStr = "";
                if (participant != null) {
                    displayInfoStr = participant.getDisplayInfo();
                }

                VariableScope execution = this.getTaskService().getTaskExecutionById(taskId);
                Task task = this.getTaskService().getTask(taskId);
                ILocaleString displayInfo = new LocaleString();
                if (WfUtils.isNotEmpty(displayInfoStr)) {
                    // The display info comes from the current task's node multi-language key,
                    // using the current task's definition key rather than the next node's.
                    displayInfo = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), String.format("%s.participant.displayInfo", task.getTaskDefinitionKey()), displayInfoStr);
                }

                if (users != null && !users.isEmpty()) {
                    List<Long> userIdList = new LinkedList<>();
                    for (DynamicObject user : users) {
                        userIdList.add(user.getLong("id"));
                    }
                    nextNodeText = getNextNodeText(displayInfo, execution, userIdList);
                }
                return WfUtils.isEmpty(nextNodeText.toString()) ? nextNode.getName() + " ; " : nextNode.getName() + "："
                        + nextNodeText.substring(0, nextNodeText.length() - 1) + "; ";
            }
            return flowElement.getName() + ";";
        }
    }

    /**
     * Loads the listed users. When position pre-computation is disabled by configuration, the
     * names are joined with '、'. Otherwise each user is formatted through the participant display
     * expression and joined with ','; empty formatted values are skipped. Each entry keeps its
     * trailing separator, which callers cut off.
     */
    protected StringBuilder getNextNodeText(ILocaleString displayInfo, VariableScope execution, List<Long> userIdList) {
        StringBuilder nextNodeText = new StringBuilder();
        String entitynumber = getPageCache().get("entitynumber");
        String businesskey = getPageCache().get("businesskey");
        DynamicObject[] usersArray = BusinessDataServiceHelper.load("bos_user", "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                new QFilter[]{new QFilter("id", "in", userIdList)});
        DynamicObjectCollection users = new DynamicObjectCollection();
        for (int i = 0; i < usersArray.length; i++) {
            users.add(usersArray[i]);
        }

        if (WfConfigurationUtil.disablePreComputeParticipantPosition()) {
            if (WfUtils.isNotEmptyForCollection(users)) {
                for (DynamicObject user : usersArray) {
                    nextNodeText.append(user.get("name")).append('、');
                }
            }
        } else {
            WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
            RepositoryService repositoryService = wfService.getRepositoryService();
            Map<Long, ILocaleString> expressionMap = repositoryService.getParticipantDisplayValue(users, execution, displayInfo, entitynumber, businesskey);

            Set<Map.Entry<Long, ILocaleString>> userNameFormats = expressionMap.entrySet();
            for (Map.Entry<Long, ILocaleString> entry : userNameFormats) {
                if (!WfUtils.isNotEmpty(entry.getValue())) {
                    continue;
                }
                nextNodeText.append(entry.getValue().getLocaleValue()).append(',');
            }

        }

        return nextNodeText;
    }

    @Deprecated
    protected StringBuilder getNextNodeText(String displayInfo, VariableScope execution, List<Long> userIdList) {
        StringBuilder nextNodeText = new StringBuilder();
        String entitynumber = getPageCache().get("entitynumber");
        String businesskey = getPageCache().get("businesskey");
        DynamicObjectCollection userDynamic = QueryServiceHelper.query("bos_user", "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                new QFilter[]{new QFilter("id", "in", userIdList)});
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = wfService.getRepositoryService();
        Map<Long, ILocaleString> expressionMap = repositoryService.getParticipantDisplayValue(userDynamic, execution, new LocaleString(displayInfo), entitynumber, businesskey);

        Set<Map.Entry<Long, ILocaleString>> userNameFormats = expressionMap.entrySet();
        for (Map.Entry<Long, ILocaleString> entry : userNameFormats) {
            if (!WfUtils.isNotEmpty(entry.getValue())) {
                continue;
            }
            nextNodeText.append(entry.getValue().getLocaleValue()).append(',');
        }
        return nextNodeText;
    }

    /**
     * Like getAttachmentInfos but for a given collection and without saving temporary attachments;
     * the name is left out when a row has no linked attachment object.
     */
    protected List<Map<String, Object>> getAttachmentInfoList(DynamicObjectCollection attachments) {
        List<Map<String, Object>> attachmentInfoList = new ArrayList<>();
        for (DynamicObject attachment : attachments) {
            Map<String, Object> procAttachInfo = new HashMap<>(2);

            Long attachmentId = (Long) attachment.getLong("fbasedataid_id");
            procAttachInfo.put("attachmentId", attachmentId);
            DynamicObject dynamicObject = (DynamicObject) attachment.get("fbasedataid");
            if (dynamicObject != null) {
                ILocaleString attachmentName = dynamicObject.getLocaleString("name");
                procAttachInfo.put("attachmentName", attachmentName);
            }

            attachmentInfoList.add(procAttachInfo);
        }
        return attachmentInfoList;
    }

    protected boolean doSignOperate(String entityNumber, String businessKey, String signOperateCallBackId) {
        // Delegates signing to the utility with the current audit node and view.
        return ApprovalPluginUtil.doSignOperate(this.getAuditTaskElements(), this.getView(), entityNumber, businessKey);
    }

    public boolean isSignCallBackSucess(SignCallbackEvent evt) {
        // Delegates the success check of a sign callback to the utility with this view.
        return ApprovalPluginUtil.isSignCallBackSucess(evt, this.getView());
    }

    /**
     * True only when a suspension state is cached and differs from the active code; a missing
     * state counts as not suspended here.
     */
    protected boolean isManualSuspend() {
        boolean isManualSuspend = false;
        String suspensionState = getPageCache().get(SUSPENSIONSTATE);
        if (WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
            isManualSuspend = true;
        }

        return isManualSuspend;
    }

    public void addRejectNodeIdForCompleteTask(String nextNodeId, Map<String, Object> variables) {
        // Overwrites any reject target already in the variables.
        variables.put("nextNodeId", nextNodeId);
    }

    /**
     * 添加驳回后是否退回本节点的参数
     */
    public void addRejectBackToNodeForCompleteTask(boolean rejectBackToNode, Map<String, Object> variables) {

        // Passes whether the node allows reject-and-return and the user's choice as strings;
        // nothing is added when there is no audit node or it is a YunzhijiaTask.
        AuditTask auditTask = this.getAuditTaskElements();
        if (null != auditTask && !(auditTask instanceof YunzhijiaTask)) {
            variables.put("allowRejectAndGoBack", String.valueOf(auditTask.isAllowRejectAndGoBack()));
            variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
        }
    }

    /**
     * 显示退回按钮
     *
     * @param auditType
     */
    protected boolean showRejectBackToNode(String auditType, String nextNodeId) {
        // Offers returning to this node after a reject only for a reject decision on a
        // non-YunzhijiaTask audit node that allows it. Both the source and target node must appear
        // in the process's fork-join map with equal fork structures, so nodes in different fork
        // branches cannot return. The BPMN model must exist.
        Long processDefinitionId = WfUtils.normalizeId(getPageCache().get(PROCESSDEFINITIONID));
        Long processInstanceId = WfUtils.normalizeId(getPageCache().get(PROCESSINSTANCEID));
        String srcNodeId = getPageCache().get(TASKDEFINITIONKEY);

        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
        AuditTask auditTask = (AuditTask) bpmnModel.getFlowElement(srcNodeId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
        //不是云之家任务且节点代表人可退回其他节点
        if (null != auditTask && !(auditTask instanceof YunzhijiaTask) && auditTask.isAllowRejectAndGoBack() && "reject".equals(auditType)) {
            //拆分的情况下，不同拆分环内的节点不能退回
            if (srcNodeId != null && nextNodeId != null && models.get(srcNodeId) != null && models.get(nextNodeId) != null
                    && models.get(srcNodeId).getForkStructure().equals(models.get(nextNodeId).getForkStructure())) {
                return true;
            }
        }

        return false;
    }

    protected Boolean senstiveFieldChangeShowForm(IFormView view, IFormPlugin form, TaskService taskService, String decisionStr, String scene, String nodeType) {
        // Delegates the sensitive-field check and its dialog to the utility, passing the view,
        // plug-in, task service, decision, scene and node type.
        return ApprovalPluginUtil.senstiveFieldChangeShowForm(view, form, taskService, decisionStr, scene, nodeType);
    }

    protected boolean setCloseSensitiveFieldPageData(Object returnData, IPageCache pageCache) {
        // Delegates storing the sensitive-field dialog's return data into the given cache to the
        // utility.
        return ApprovalPluginUtil.setCloseSensitiveFieldPageData(returnData, pageCache);
    }

    public boolean isRequiredValidatorSuccess() {
        // Runs the required-field check on the approval page view, not on this view.
        return ApprovalPluginUtil.isRequiredValidatorSuccess(this.getView().getView(getApprovalPageId()), null);
    }

    public static boolean isMustInputForApprovalMsg(IFormView view, String controlKey) {
        // Static so callers without a plug-in instance can check whether the approval message
        // control is mandatory.
        return ApprovalPluginUtil.isMustInputForApprovalMsg(view, controlKey);
    }

}
