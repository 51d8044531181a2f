/*
 * Shows a business document read-only inside the billspanel container, under a toolbar of
 * process-instance actions used from workflow monitoring. On creation, afterCreateNewData embeds
 * the document through implantPage and openPage, then shows, hides or disables toolbar items based
 * on the parent form, the source list form id and the process type. A toolbar click resolves the
 * process instance from the BillFormId and rowId custom params through getProcInstId, then hands
 * off to ProcessInstancePluginUtil or to the local flowchart and operation-log helpers. Dialogs
 * opened by these actions report back through closedCallBack and confirmCallBack. Those callbacks
 * share state with itemClick through the page cache: the pk key written on skip, the three jump
 * keys, and the map of opened operation-log pages.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程打开的单据形态显示
 */
public class WorkflowOpenBills extends AbstractWorkflowPlugin implements ItemClickListener {

    /**
     * Key of the container control that openPage targets with the embedded document.
     */
    private static final String BILLSPANEL = "billspanel";
    /**
     * Parent form ids that mark this form as opened from process monitoring; implantPage then
     * keeps the toolbar and opens the document without message-centre params.
     */
    private static final String WF_APPHOME_NEW = "wf_apphome_new";
    private static final String BPM_APPHOME_GRID = "bpm_apphome_grid";// bpm流程监控列表名
    /**
     * Key of the toolbar with the process actions; registerListener attaches itemClick to it, and
     * several paths hide it entirely.
     */
    private static final String BARITEMAP = "baritemap1";
    /**
     * Confirm callback id shown when a jump fails because the process is suspended;
     * confirmCallBack resumes the jump on Yes.
     */
    private static final String JUMPSUSPEND = "jumpSuspend";
    /**
     * Page cache keys for the instance, target node and source node of a pending jump;
     * closedCallBack writes them before calling jumpToNode and removes them after a successful
     * jump.
     */
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    private static final String DESTNODEID = "DESTNODEID";
    private static final String SRCID = "SRCID";

    /**
     * Source list form ids, compared with the BillFormId custom param to decide how rowId maps to
     * a process instance and which toolbar items stay visible.
     */
    private static final String PROCESSINSTANCEBILLFORMID = "wf_execution";// 流程监控列表名
    private static final String CURRENTTASKFORMID = "wf_taskmonitoring";// 当前已办任务
    private static final String WF_EXECUTION_TREE = "wf_execution_tree";// 流程树形列表

    private static final String EXCEPTIONALPROCEDUREBILLFORMID = "wf_deadletterjob";// 异常流程列表名
    private static final String HISTORICALPROCESSBILLFORMID = "wf_historicalprocesses";// 工作流历史流程列表名
    private static final String BPMHISTORICALPROCESS = "bpm_historicalprocess";// bpm 历史流程列表
    private static final String WF_HIPROCINST_MENU = "wf_hiprocinst_menu"; // 流程历史监控列表树形菜单
    /**
     * Toolbar item keys dispatched by itemClick; BAR_SUSPEND and ABANDON are also confirm callback
     * ids handled in confirmCallBack.
     */
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";// 错误信息
    private static final String BAR_SUSPEND = "suspend";// 挂起
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";// 重新激活
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";//动态更新
    private static final String ABANDON = "feiqi"; //废弃
    private static final String CURTASK = "curtask";//当前已办任务
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";//流程配置方案
  	private static final String TRANSFERLOG = "transferlog";//转办任务
    private static final String BARVIEWCHART = "barviewchart"; // 流程图
    private static final String SKIP = "skip"; // 跳转
    private static final String BAR_OPERATIONLOG = "operationlog"; // 查看操作日志
    /**
     * Confirm callback id that confirmCallBack routes to ProcessInstancePluginUtil.abandonConfirm.
     */
    private static final String CONFIRMABANDONFROMSHARED = "confirmAbandonFromShared";// 废弃确认
    
    /**
     * Page cache key for a JSON map from process instance id (as text) to the page id of its
     * opened operation log list, so a repeat click brings the open page to the front instead of
     * opening another.
     */
    private static final String KEY_OPENED_LOG_LIST_ID = "openedLogIds";
    
    /**
     * Custom param names read from this form's show parameter: the source list form id, the app
     * type (read from the parent view), the process instance id and the primary key of the
     * selected source row.
     */
    private static final String BILL_FORM_ID = "BillFormId";
    private static final String APP = "appType";
    private static final String PROCINSTID = "procInstId";
    private static final String ROWID = "rowId";

    /**
     * Runs once when the form is created. Archive routing is injected into this view before
     * implantPage, which later hands this view to setArchiveRouteInfo together with the document's
     * show parameter. Toolbar availability is then set from the ids that getExecutionIds resolves.
     */
    @Override
    public void afterCreateNewData(EventObject e) {// 增加权限控制
        super.afterCreateNewData(e);
        final ArchiveFormService archiveFormService = ArchiveFormService.create();
        archiveFormService.injectArchiveRouteInfo(getView());
        this.implantPage();
        final FormView formView = (FormView) this.getView();
        List<Long> executionIds = new ArrayList<Long>();
        executionIds = this.getExecutionIds();
        final Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");// 后台校验操作权限时，需要有明显的参数
        // The instance list may be empty when getExecutionIds finds no row; pkId, the key of the
        // embedded document, is passed alongside it.
        ProcessInstancePluginUtil.buttonAvailable(executionIds, pkId, formView, 1);
        final String billFormId = (String) getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        //针对事件日志的打开不展示流程操作栏
        if("evt_job".equals(billFormId) || "evt_deadletterjob".equals(billFormId)) {
        	formView.setVisible(Boolean.FALSE, BARITEMAP);
        }
        // 业务流不可挂起和跳转
        final Object procInstId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
        if (procInstId != null) {
            // procInstId is converted through toString, so a Long and a numeric String both work,
            // e.g. "1024" becomes 1024L. Only the BizFlow type loses suspend and skip; other
            // process types keep both.
            if(ProcessType.BizFlow.name().equals(ViewFlowchartUtil.getWorkFlowType(Long.valueOf(procInstId.toString())))) {
                this.getView().setEnable(Boolean.FALSE, BAR_SUSPEND,  SKIP);
            }
        }
        // Dead-letter job records read from the archive database get no process toolbar at all.
        if( "wf_deadletterjob".equals(billFormId) && archiveFormService.isArchiveDBInView(getView())) {
        	getView().setVisible(Boolean.FALSE, BARITEMAP);
        }
        
    }

    /**
     * 打开相应的单据
     */
    private void implantPage() {
        // Picks one of three branches from the parent form id and the parent's appType. Only the
        // monitoring branch opens the document with msgCenter false; the business event home and
        // every other caller pass true. The toolbar is hidden in the last branch and for history
        // sources in the first.
        final String parentId = this.getView().getFormShowParameter().getParentFormId();
        final String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        //通过回调时的父界面获取父界面设置的参数custom param
        IFormView parentView = this.getView().getParentView();
        // The parent view may be null; app then stays null and only parentId decides the branch.
        String app = null == parentView ? null : (String) parentView.getFormShowParameter().getCustomParam(APP);
        // 根据父界面Id判断是否来源于流程监控，以实现数据权限控制。
        if (WF_APPHOME_NEW.equals(parentId) || "wf".equalsIgnoreCase(app) || BPM_APPHOME_GRID.equals(parentId)) {
            if (HISTORICALPROCESSBILLFORMID.equals(billFormId) || BPMHISTORICALPROCESS.equals(billFormId) || WF_HIPROCINST_MENU.equals(billFormId)) {
                // 历史流程从流程监控中的处理流程进来，就去掉人工处理按钮
                this.getView().setVisible(Boolean.FALSE, BARITEMAP);
            }
            this.openPage(false);
        } else if ("bizevent_apphome".equals(parentId)) {
            this.openPage(true);
        } else {
        	//默认数据权限，如，代办消息，流程选项卡等地方打开流程，不显示流程处理按钮
            this.getView().setVisible(Boolean.FALSE, new String[] { BARITEMAP });
            this.openPage(true);
        }
    }

    /**
     * 打开待办任务界面
     */
    private void openPage(boolean msgCenter) {
        // Builds the show parameter for the embedded document from this form's custom params and
        // shows it in BILLSPANEL in view status, with rights granted and the approval control
        // plugin added. formId must name an existing form, because its metadata is read before
        // anything else.
        final String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
        final String appId = (String) this.getView().getFormShowParameter().getCustomParam("appId");
        final String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        final String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        final IFormView settingsFormView = this.getView();
    	BillShowParameter para_base = null;
    	QFilter q = new QFilter("number", "=", formId);
        QFilter[] filters = { q };
        // Reads modeltype from the bos_formmeta row whose number equals formId; this choice
        // decides which show-parameter class is created.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "modeltype", filters);
        String modelType = dynamicObject.getString("modeltype");
        FormShowParameter parameter;
        
        // 基础资料使用基础资料的显示参数
        if ("BaseFormModel".equals(modelType)){
        	parameter = new BaseShowParameter();
        }else{
        	// Every later step casts the parameter to BillShowParameter, whichever class was
        	// chosen here.
        	parameter = new BillShowParameter();
        }

        // 按主键打开单据
            if (this.getView().getFormShowParameter().getCustomParam("pkId") instanceof Long) {
                // pkId is accepted as a Long or a String; any other type, or no pkId at all,
                // leaves the primary key unset.
                final Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("pkId");
                ((BillShowParameter) parameter).setPkId(pkId);
            } else if (this.getView().getFormShowParameter().getCustomParam("pkId") instanceof String) {
                final String pkId = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
                ((BillShowParameter) parameter).setPkId(pkId);
            }

        ((BillShowParameter) parameter).setPageId(pageId);
        // ServiceAppId is passed on only when appId is a non-empty string.
        if (WfUtils.isNotEmptyString(appId)) {
            ((BillShowParameter) parameter).getCustomParams().put("ServiceAppId", appId);
        }

        // 来源消息中心时传递流程参数
        if (msgCenter) {

            // On the message-centre path, the process context is copied onto the document and it
            // is marked view-only. A close callback with action id istoapplyorapplyed is
            // registered; closedCallBack uses it to close this host form together with the
            // document. istoapplyorapplyed is true only for the types toApply and applyed.
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            final Object id = customParams.get("procInstId");
            // A String id is parsed, e.g. "1024" becomes 1024L. Any other type leaves
            // processInstanceId unset, while the remaining process params are still copied.
            if (id instanceof Long) {
                ((BillShowParameter) parameter).setCustomParam("processInstanceId", id);
            } else if (id instanceof String) {
                ((BillShowParameter) parameter).setCustomParam("processInstanceId", Long.valueOf((String)customParams.get(PROCINSTID)));
            }

            ((BillShowParameter) parameter).setCustomParam("taskDefinitionKey", customParams.get("taskDefinitionKey"));
            ((BillShowParameter) parameter).setCustomParam("formkey", customParams.get("formkey"));
            ((BillShowParameter) parameter).setCustomParam("businessKey", customParams.get("businessKey"));
            ((BillShowParameter) parameter).setCustomParam("onlyView", Boolean.TRUE);
            ((BillShowParameter) parameter).setCustomParam("pcShow", Boolean.TRUE);
            
            ((BillShowParameter) parameter).setCustomParam("istoapplyorapplyed",
                    "toApply".equals(type) || "applyed".equals(type));
            
            ((BillShowParameter) parameter).setCustomParam("showBillBtnsWhenToApplyOrApplyed", "true");
            
            ((BillShowParameter) parameter).setCloseCallBack(new CloseCallBack(this, "istoapplyorapplyed"));
        }

        // 来源消息中心
        ((BillShowParameter) parameter).getCustomParams().put("fromMsgCenter", msgCenter);
        // 按流程变量中的应用编码校验权限
        final Object procInstId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
        // The process variable appnumber, when present, is passed as checkRightAppId. procInstId
        // is handled as Long or numeric String; any other type leaves the id null and skips the
        // variable lookup.
        if (procInstId != null) {
            Long procInstenceId = null;
            if (procInstId instanceof Long) {
                procInstenceId = (Long) procInstId;
            } else if (procInstId instanceof String) {
                procInstenceId = Long.parseLong(procInstId.toString());
            }
            if (WfUtils.isNotEmpty(procInstenceId)) {
                final TaskService taskService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getTaskService();
                final String appNumber = taskService.findVariableInstancesByExecutionAndNames(procInstenceId, "appnumber");
                if (WfUtils.isNotEmpty(appNumber)) {
                    ((BillShowParameter) parameter).getCustomParams().put("checkRightAppId", appNumber);
                }
            }
        }

        ((BillShowParameter) parameter).getCustomParams().put("VIEWBILL", Boolean.TRUE);
        ((BillShowParameter) parameter).getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        ((BillShowParameter) parameter).setFormId(formId);
        ((BillShowParameter) parameter).setStatus(OperationStatus.VIEW);
        ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
        ((BillShowParameter) parameter).getOpenStyle().setTargetKey(BILLSPANEL);
        ((BillShowParameter) parameter).getOpenStyle().setShowType(ShowType.InContainer);
        ((BillShowParameter) parameter).setHasRight(true);
        ((BillShowParameter) parameter).setCustomParam("SOURCE", "WF");
        ((BillShowParameter) parameter).addCustPlugin("kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn");
        
        // Archive route info is put on the parameter before showForm, so the document opens with
        // it.
        ArchiveFormService.create().setArchiveRouteInfo(getView(), parameter);
        // settingsFormView is this same view, so the document is shown in, and sent from, the host
        // form itself.
        settingsFormView.showForm(parameter);
        this.getView().sendFormAction(settingsFormView);

    }

    /**
     * Without this registration, itemClick never fires for the BARITEMAP toolbar.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BARITEMAP);
    }

    /**
     * Handles the process toolbar. Nothing happens while the workflow service check fails.
     * Otherwise the instance is resolved from BillFormId and rowId; an empty result means the
     * source row no longer maps to an instance, and the user is asked to close and retry. Each
     * item key then selects one action.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // 流程中心服务不可用时禁用部分操作
        if(!DesignerPluginUtil.checkWorkflowInService(getView())) {
        	return;
        }
        final String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        // rowId must be a Long; it is the primary key of the row selected in the source list.
        final Long primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);
        // 查询每条执行列表的流程执行id
        final String key = evt.getItemKey();
        List<Long> procInstId = this.getProcInstId(billFormId, primaryKeyValue);
        if (procInstId == null || procInstId.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("当前数据已更新，请退出后重试。", "WorkflowOpenBills_7", "bos-wf-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            case BAR_ERROR_MESSAGE:// 错误信息
                ProcessInstancePluginUtil.openErrorMSGList(procInstId, getView());
                break;
            case BAR_SUSPEND:// 挂起
                ProcessInstancePluginUtil.suspend(this.getView(), procInstId);
                break;
            case BAR_REVOKE_SUSPEND:// 重新激活
                // 判断是否有重新激活权限，无权限则提醒
                boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(
                        Long.parseLong(RequestContext.get().getUserId()),
                        "a479ec06000000ac", "wf_execution", "/8M3MNJNJZE5");
                // Reactivation is the only action checked here against a fixed permission on the
                // wf_execution entity before the utility is called; a user without it gets a tip
                // and nothing else happens.
                if (!hasSpecificPerm) {
                    getView().showTipNotification(ResManager.loadKDString("您没有“重新激活”权限。", "ProcessInstancePluginUtil_4", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                ProcessInstancePluginUtil.revokeSuspend(this.getView(), procInstId);
                // After reactivation, the source list is found by the page id in the listView
                // custom param. It is refreshed and given a success message, and then this form
                // closes.
                String listViewId = (String) this.getView().getFormShowParameter().getCustomParam("listView");
                ListView view = (ListView) this.getView().getView(listViewId);
                view.updateView();
                view.showSuccessNotification(ResManager.loadKDString("流程撤销挂起已成功。", "WorkflowOpenBills_1", "bos-wf-formplugin",
                        new Object[0]), 2000);
                this.getView().sendFormAction(view);
                this.getView().close();
                break;
            case DYNAMIC_UPDATE_PROCINST:// 动态更新流程
                ProcessInstancePluginUtil.updateProcInst(this.getView(), procInstId);
                break;
            case ABANDON:// 废弃
                // Abandon and process configuration use the first id only; getProcInstId returns
                // at most one.
                ProcessInstancePluginUtil.abandon(this.getView(), procInstId.get(0), this);
                break;
            case CURTASK:// 当前已办任务
                ProcessInstancePluginUtil.viewCurrentTask(this.getView(), procInstId);
                break;
            case BAR_PROCESS_SALUTION:// 流程配置方案
                ProcessInstancePluginUtil.showProcessConfiguration(this.getView(),procInstId.get(0));
                break;
              case TRANSFERLOG://转办任务列表
            	  ProcessInstancePluginUtil.showTransferLog(this.getView(),procInstId);
            	  break;
            case BARVIEWCHART:// 流程图
                this.viewFlowchart(procInstId);
                break;
            case SKIP:// 跳转
                if(procInstId != null && procInstId.size() > 0) {
                    // The instance id is saved under pk because closedCallBack reads it when a
                    // wf_skipnode dialog returns its target node.
                    this.getPageCache().put("pk", Long.toString( procInstId.get(0) ));
                }
                ProcessInstancePluginUtil.skip(this.getView(), procInstId, this);
                break;
            case BAR_OPERATIONLOG://操作日志
                this.showOperationLog(procInstId);
                break;
            default:
            	break;
        }
    }

    /**
     * 查询每条执行列表的流程执行id
     */
    private List<Long> getProcInstId(String billFormId, Long primaryKeyValue) {
    	// Maps the source list form and row key to a list of zero or one process instance id,
    	// never null. For wf_execution, wf_execution_tree and the history tree menu, the row key
    	// is the instance id itself. For wf_deadletterjob, the id is read from the dead-letter job
    	// row. Every other form reads it from t_wf_hitaskinst by task id, and a missing row gives
    	// an empty list.
    	List<Long> procInstIds = new ArrayList<>(1);
        if (PROCESSINSTANCEBILLFORMID.equals(billFormId) || WF_EXECUTION_TREE.equals(billFormId)) {
        	procInstIds.add(primaryKeyValue);
        } else if (EXCEPTIONALPROCEDUREBILLFORMID.equals(billFormId)) {
            Long procInstId = this.getExceptionalProcedureProId(primaryKeyValue);
            if(procInstId != null) {
            	procInstIds.add(procInstId);
            }
        } else if (WF_HIPROCINST_MENU.equals(billFormId)) {
        	procInstIds.add(primaryKeyValue);
        } else {
        	Long procInstId = this.getMissionControProId(primaryKeyValue);
        	if(procInstId != null) {
        		procInstIds.add(procInstId);
        	}
        }
        return procInstIds;
    }

    /**
     * 显示流程图
     */
    private void viewFlowchart(final List<Long> procInstIds) {
        // Needs a specific permission on the app and entity that ProcessInstancePluginUtil
        // resolves from this view. The first instance id is passed as a String, as both a custom
        // and a client param, with showButtons set to true.
        final boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), this.getPermissionEntity(), "47150e89000000ac");
        if (!hasSpecificPerm) {
            getView().showTipNotification(
                    ResManager.loadKDString("您没有“流程图”的“查看”权限。", "WorkflowOpenBills_5", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (!procInstIds.isEmpty()) {
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam(PROCINSTID, String.valueOf(procInstIds.get(0)));
            parameter.setClientParam(PROCINSTID, String.valueOf(procInstIds.get(0)));
            parameter.setClientParam("showButtons", "true");
            ViewFlowchartUtil.showFlowchart(this.getView(), parameter);
        } else {
            logger.debug("The procInstId param is null!");
        }
    }
    
    /**
     * Opens the operation log list for the first instance, or brings it to the front if it is
     * already open. Open pages are tracked in the page cache as a JSON map from instance id to
     * page id. It is gated by the same permission id as the flowchart.
     */
    private void showOperationLog(final List<Long> procInstIds) {
        final boolean hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()),
                this.getPermissionAppId(), this.getPermissionEntity(), "47150e89000000ac");
        if (!hasSpecificPerm) {
            getView().showTipNotification(
                    ResManager.loadKDString("您没有“操作日志”的“查询”权限。", "WorkflowOpenBills_6", "bos-wf-formplugin", new Object[0]));
            return;
        }
        if (!procInstIds.isEmpty()) {
            final Long procInstId = procInstIds.get(0);
            final String ids = this.getPageCache().get(KEY_OPENED_LOG_LIST_ID);
            final Map<String,String> idsMap = null==ids ? new HashMap<>() : SerializationUtils.fromJsonString(ids, Map.class);
            //先判断是否已经打开
            final String idStr = String.valueOf(procInstId);
            String pageId = null; 
            IFormView openedView = null;
            // Both a cached page id and a live view for it are needed. For example, with the map
            // {"1024":"pageA"} and pageA closed, getView returns null, a new list opens and the
            // entry is overwritten.
            if( (pageId=idsMap.get(idStr))!=null && (openedView=this.getView().getView(pageId))!=null ) {
                //如果已经打开，则激活它
                openedView.activate();
                this.getView().sendFormAction(openedView);
                return;
            }
            
            String openBillFormId = "wf_operationlog";// 默认借助操作日志列表
            // An ended instance, meaning a wf_hiprocinst row with this id and a non-null endtime,
            // is shown from wf_hioperationlog; otherwise the running log wf_operationlog is used.
            if (QueryServiceHelper.exists("wf_hiprocinst",
                new QFilter[] { new QFilter("id", "=", procInstId), new QFilter("endtime", "is not null", null) })) {
                openBillFormId = "wf_hioperationlog";
            }
            
            final QFilter qFilter = new QFilter("procinstid", "=", procInstId);
            // When a tab control view is found, the list opens as a new tab in the main tab area;
            // otherwise it opens as a non-modal window over this view.
            final IFormView settingsFormView = DesignerModelUtil.getTabControlView(this.getView());
            final ListShowParameter parameter = new ListShowParameter();
	        parameter.setBillFormId(openBillFormId);
	        parameter.setFormId("bos_list");
	        ListFilterParameter listFilterParameter = new ListFilterParameter();
	        listFilterParameter.setFilter(qFilter);
	        parameter.setListFilterParameter(listFilterParameter);
            if (null != settingsFormView) {
                parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");//主标签
                parameter.setCustomParam("isOpenNewTab", true);
                settingsFormView.showForm(parameter);
                this.getView().sendFormAction(settingsFormView);
            } else {
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
            }
            //存入打开的缓存中
            idsMap.put(idStr, parameter.getPageId());
            this.getPageCache().put(KEY_OPENED_LOG_LIST_ID, SerializationUtils.toJsonString(idsMap));
        } else {
            logger.debug("The procInstId param is null!");
        }
    }

    /**
     * AppId用来检查用户授权权限。
     *
     * @return String
     */
    private String getPermissionAppId() {
        // Resolved fresh from this view on every call; viewFlowchart and showOperationLog pass it,
        // together with getPermissionEntity, to hasSpecificPerm.
        return ProcessInstancePluginUtil.getPermissionAppId(this.getView());
    }

    /**
     * Entity用来匹配每个按钮的权限控制KeyId。
     *
     * @return String
     */
    private String getPermissionEntity() {
        return ProcessInstancePluginUtil.getPermissionEntity(this.getView());
    }

    /**
     * Collects the instance id that afterCreateNewData uses for toolbar availability. For
     * wf_execution and wf_taskmonitoring, the procInstId custom param is parsed and so must be a
     * numeric String there. For every other form, rowId selects a t_wf_deadletterjob row and its
     * FPROCESSINSTANCEID is taken. The result holds zero or one id.
     */
    private List<Long> getExecutionIds() {
        final List<Long> executionIds = new ArrayList<Long>();

        // 查询每条执行列表的流程执行id
        final String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        Long primaryKeyValue = 0L;
        if (PROCESSINSTANCEBILLFORMID.equals(billFormId) || CURRENTTASKFORMID.equals(billFormId)) {
            primaryKeyValue = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam(PROCINSTID));
            executionIds.add(primaryKeyValue);
        } else {
            primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);
            final String sql = "select FEXECUTIONID,FPROCESSINSTANCEID from t_wf_deadletterjob WHERE fid = " + primaryKeyValue;
            // 执行sql语句并将首条查询结果传递到ExecutionIds中
            try (final DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", WfUtils.WFS, sql, null);) {
            	Iterator<Row> iter = ds.iterator();
            	if (iter.hasNext()) {
            		Row r = iter.next();
            		executionIds.add(r.getLong("FPROCESSINSTANCEID"));
            	}
            }
        }
        return executionIds;
    }

    /**
     * 查询每条异常流程的执行id
     */
    private Long getExceptionalProcedureProId(final Long pkValue) {
        // Returns FPROCESSINSTANCEID of the first dead-letter job row whose fid equals pkValue, or
        // null when none matches; the DataSet is closed before returning.
        String sql = "select FPROCESSINSTANCEID from t_wf_deadletterjob WHERE fid =" + pkValue;
        List<Long> processinstanceids = new ArrayList<>(1);
        try (final DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", DBRoute.workflow, sql, null);) {
        	Iterator<Row> iter = ds.iterator();
        	if (iter.hasNext()) {
        		Row r = iter.next();
        		processinstanceids.add(r.getLong("FPROCESSINSTANCEID"));
        	}
        }
        if( processinstanceids.size()>0 ){
        	return processinstanceids.get(0);
        }
        return null;  

    }

    /**
     * 查询每条流程跟踪执行id
     */
    private Long getMissionControProId(final Long primaryKeyValue) {
        // Returns FPROCINSTID of the first task history row whose fid equals primaryKeyValue, i.e.
        // the instance that task belonged to, or null when none matches.
        String sql = "select FPROCINSTID from t_wf_hitaskinst WHERE fid =" + primaryKeyValue;
        List<Long> processinstanceids = new ArrayList<>(1);
        try(final DataSet ds = DB.queryDataSet("wf.plugin.findExecutionId", DBRoute.workflow, sql, null);) {
        	Iterator<Row> iter = ds.iterator();
        	if (iter.hasNext()) {
        		Row r = iter.next();
        		processinstanceids.add(r.getLong("FPROCINSTID"));
        	}
        }
        if( !processinstanceids.isEmpty() ){
        	return processinstanceids.get(0);
        }
        
        return null;
    }

    /**
     * Handles results from dialogs opened here. For wf_skipnode, a non-empty map with the target
     * node id and srcId starts jumpToNode on the instance saved under pk by itemClick. The jump
     * keys are cached first, so that if the engine reports a suspended process, the JUMPSUSPEND
     * confirm can resume the jump from the page cache.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final Object returnData = e.getReturnData();

        if ("wf_skipnode".equalsIgnoreCase(e.getActionId()) && returnData instanceof Map) {
            final Map<String, String> ret = (Map<String, String>) returnData;
            // 获取目标节点跳转参数返回值
            if (ret == null || ret.isEmpty())
            {
                return;
            }
            // pk is the instance id that the skip toolbar action stored in the page cache.
            final Long pk = Long.valueOf((String) this.getPageCache().get("pk"));
            if (pk == null)
            {
                return;
            }
            final Map<String, String> obj = ret;
            final String destId = (String) obj.get("id");
            final String srcId = (String) obj.get("srcId");
            // 根据id得到跳转目标节点并跳转
            final WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            try
            {
                // These stay cached if the engine throws a suspend error, because confirmCallBack
                // hands the page cache to skipSuspend; on success they are removed right after the
                // notice.
                this.getPageCache().put(CURSELPROCESSINSTANCEID, String.valueOf(pk));
                this.getPageCache().put(DESTNODEID, destId);
                this.getPageCache().put(SRCID, srcId);
                wfService.getManagementService().jumpToNode(pk.longValue(), destId, srcId);
                getView().showSuccessNotification(ResManager.loadKDString("跳转成功。", "WorkflowOpenBills_2", "bos-wf-formplugin", new Object[0]), 3000);
                this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                this.getPageCache().remove(DESTNODEID);
                this.getPageCache().remove(SRCID);
                ProcessInstancePluginUtil.closeAndRefreshParentView(this.getView());
            } catch (Exception e1)
            {
                // Only a KDException carries an error code. Any other exception, or a code other
                // than the two suspend codes, is reported as a failure with the exception message.
                ErrorCode code = e1 instanceof KDException ? ((KDException) e1).getErrorCode() : null;
                if (code != null && (WFErrorCode.processSuspendSimple().equals(code) || WFErrorCode.processSuspend().equals(code)))
                {
                    this.getView().showConfirm(e1.getMessage(), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(JUMPSUSPEND));
                } else
                {// 失败将缓存移除
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("跳转失败，原因：%s。", "WorkflowOpenBills_4",
                                    "bos-wf-formplugin", new Object[0]), e1.getMessage()));
                    // On other errors the instance and target node are cleared. SRCID is
                    // left in the cache and is overwritten by the next skip.
                    this.getPageCache().remove(CURSELPROCESSINSTANCEID);
                    this.getPageCache().remove(DESTNODEID);
                }
            }

        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId()) && returnData != null) {
            // wf_abandon shows the success notice only when the dialog returned data; a dialog
            // closed without data shows nothing.
            this.getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
        } else if("wf_adminabandon_option".equals(e.getActionId())) {
            logger.debug("admin abandon opinion callback: " + returnData);
            
            // The instance id comes from the procInstId custom param and is turned into text with
            // String.valueOf, so either a Long or a String param works.
            Object pkId = this.getView().getFormShowParameter().getCustomParam(PROCINSTID);
            
            ProcessInstancePluginUtil.adminAbandonOpionCallback(this.getView(), String.valueOf(pkId), returnData);
        }
        
        // Checked separately from the branches above: when the document opened with the
        // istoapplyorapplyed callback closes, this host form closes too.
        if("istoapplyorapplyed".equals(e.getActionId())){
            this.getView().close();
        }
    }

    /**
     * Acts only on a Yes answer, and the callback id chooses the follow-up; any other answer or an
     * unknown id does nothing.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId) {
                case ABANDON:// 废弃
                    this.realAbandon();
                    break;
                case JUMPSUSPEND:// 跳转时如流程已经挂起
                    // The openbill flag is written before skipSuspend receives the page cache,
                    // which still holds the jump keys kept by closedCallBack after the suspend
                    // error.
                    this.getPageCache().put("openbill", "true");// 重量级参数回写
                    ProcessInstancePluginUtil.skipSuspend(this.getView(), this.getPageCache());
                    break;
                case BAR_SUSPEND:
                    confirmSuspend();
                    break;
                case CONFIRMABANDONFROMSHARED:
                    ProcessInstancePluginUtil.abandonConfirm(this, this.getView());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 执行废弃操作
     */
    private void realAbandon() {
        // Resolves the instance to abandon as a String id. wf_execution uses the row key directly,
        // wf_deadletterjob reads it from the dead-letter job, and every other form reads it from
        // the task history. Nothing is abandoned when no id is found.
        String id = null;
        final String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_FORM_ID);
        final Long primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);

        if (PROCESSINSTANCEBILLFORMID.equals(billFormId)) {
            id = String.valueOf(primaryKeyValue);
        } else if (EXCEPTIONALPROCEDUREBILLFORMID.equals(billFormId)) {
            // 查询每条异常流程的执行id
            final Long procDefId = this.getExceptionalProcedureProId(primaryKeyValue);
            if (procDefId != null) {
                id = String.valueOf(this.getExceptionalProcedureProId(primaryKeyValue));
            }
        } else { // 流程跟踪
            Long missionControProId = getMissionControProId(primaryKeyValue);
            // WfUtils.isNotEmpty skips the abandon when the task history lookup returned null.
            if (WfUtils.isNotEmpty(missionControProId)) {
                id = String.valueOf(missionControProId);
            }
        }
        if (id != null) {
            // 去废弃流程
            ProcessInstancePluginUtil.realAbandon(this.getView(), id);
        }
    }

    /**
     * 挂起弹出二次确认框点击是时要继续执行的挂起流程
     */
    private void confirmSuspend() {
        // Continues a suspend after the user confirms. The instance is resolved again from
        // BillFormId and rowId and suspended through ProcessInstancePluginUtil.confirmSuspend.
        // buttonAvailable then runs again with the same mode value as in afterCreateNewData, so
        // the toolbar is re-evaluated. With no instance found, nothing happens.
        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        final String billFormId = (String) showParameter.getCustomParam(BILL_FORM_ID);
        final Long primaryKeyValue = (Long) this.getView().getFormShowParameter().getCustomParam(ROWID);

        List<Long> procInstIds = this.getProcInstId(billFormId, primaryKeyValue);
        if(!procInstIds.isEmpty()) { 
        	ProcessInstancePluginUtil.confirmSuspend(this.getView(), procInstIds, false, this);// 挂起
        	final Object pkId = showParameter.getCustomParam("pkId");// 后台校验操作权限时，需要有明显的参数
        	ProcessInstancePluginUtil.buttonAvailable(procInstIds, pkId, this.getView(), 1);
        }
        
    }
    
}
