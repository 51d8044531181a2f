/*
 * Shows and maintains approval-flow process instances in a list view. The list is limited to scope
 * "1" audit-flow rows, with an extra org filter when the admin setup requires it. Toolbar clicks
 * are sent to handlers that mostly collect the selected rows' primary keys and pass them to
 * ProcessInstancePluginUtil. Some actions end later: confirmCallBack or closedCallBack finishes
 * the work when a confirm box or child form closes. A jump to a node keeps its inputs in the page
 * cache, so a confirmed retry of a suspended instance can reuse them. Force-terminating several
 * rows runs as a realtime background job, and that job's close callback reports the result.
 */
package kd.bos.workflow.monitor.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.design.plugin.record.AddressProcedureVo;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.pojo.ErrorAbandonProcess;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.monitor.plugin.vo.ErrorAbandonVo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.data.WorkflowTCDataPlugin;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

/**
 * 流程实例插件
 */
public class WorkflowProcessInstancePlugin extends WorkflowTCDataPlugin {

    public static final String HIDDEN_DEAD_LETTER_JOB_FILTER = "hiddenDeadLetterJobFilter";

    // 转办
    private static final String BTN_TRANSFER = "transfer";
    /**
     * Page cache key for the instance id used by single-row force termination. The code here reads
     * it as a String and removes it once termination has run.
     */
    private String CURRENT_PROCESSINSTANCE_ID = "current_processInstance_id";
    // 运行日志
    private static final String BAR_ERROR_MESSAGE = "barerrormessage";
    // 挂起、撤销挂起
    private static final String BAR_REVOKE_SUSPEND = "barrevokesuspend";
    /**
     * Used both as a toolbar item key and as a confirm callback id. On a confirmed "Yes",
     * confirmCallBack sends this id to confirmSuspend.
     */
    private static final String BAR_SUSPEND = "suspend";
    // 刷新
    private static final String BARREFRESH = "barrefresh";
    // 激活
    private static final String REACTIVATION = "reactivation";
    // 跳转
    private static final String BAR_SKIP = "skip";
    // 强制终止流程
    private static final String BAR_FORCETERMINATE = "feiqi";
    // 流程转办日志
    private static final String TRANSFERLOG = "transferlog";
    // 显示单据
    private static final String BTNBILL = "btnbill";
    // 查看流程当前任务
    private static final String CURTASK = "curtask";
    /**
     * Toolbar key that opens the process configuration view for one selected instance.
     */
    private static final String BAR_PROCESS_SALUTION = "barprocesssalution";
    // 运行维护：流程挂起时确认跳转
    private static final String JUMPSUSPEND = "jumpSuspend";
    // 跳转改流程实例id缓存
    private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
    // 跳转改点id缓存
    private static final String DESTNODEID = "DESTNODEID";
    // 跳转改发起点id缓存
    private static final String SRCID = "SRCID";
    // 更新流程实例
    private static final String DYNAMIC_UPDATE_PROCINST = "updateprocinst";
    // 运行维护：操作日志
    private static final String BAR_OPERATELOG = "baroperatelog";
    // 运行维护：参与人解析日志
    private static final String PARTICIPANT_PARSELOG = "participantparselog";
    /**
     * Toolbar key for the executor addressing log, handled by showAddressProcedureLog.
     */
    private static final String BAR_ADDRESS_PROCEDURE = "addressprocedure";

    /**
     * Action id of the background termination job's close callback. closedCallBack matches it,
     * passes the return data to taskCallBack and then refreshes the list.
     */
    private static final String CALLBACK_TASK = "taskcloseback";
    // 运行维护：条件解析过程
    public static final String BAR_CONDPARSEPROCEDURE = "condparseprocedure";
    // 单据编号或业务主键
    public static final String BILLNO_OR_BUSINESSKEY = "billnoorbusinesskey";
    // 实体编号
    public static final String ENTITY_NUMBER = "entitynumber";
    /**
     * Custom parameter key for the addressing log form. The value sent under it is the bill
     * number, or the business key when the bill number is empty.
     */
    public static final String BILL_NO = "billno";

    /**
     * Page cache key for the jump reason. The locale map is stored as JSON so that skipSuspend can
     * rebuild it into a LocaleString.
     */
    private static final String REASON = "reason";

    /**
     * Sets the filter on the billlistap control after base initialization. The list then holds
     * only rows whose scope is "1" and whose processtype equals the AuditFlow model type name.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 只显示审批流的流程实例
        BillList list = this.getView().getControl("billlistap");
        QFilter filter = new QFilter("scope", "=", "1").and("processtype", "=", ModelType.AuditFlow.name());
        list.setFilter(filter);
    }

    /**
     * Base filtering runs first. When admin scope filtering is needed, an org restriction on the
     * wf_execution entity is added on top of it.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 根据管理员配置的管理范围进行核心数据权限控制
        if(WfAdminUtil.needFilterData())
            WfAdminUtil.addWfOrgFilter(e,"wf_execution");
    }

    /**
     * Clicks are ignored while workflow is not in service. The selection is read once and passed
     * to most handlers; transfer rereads the selection itself, and abandon is called with no
     * arguments. Unknown keys fall to the default branch and do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if(!DesignerPluginUtil.checkWorkflowInService(getView()))
            return;
        String key = evt.getItemKey();
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        switch (key) {
            case BARREFRESH:
                refresh();
                break;
            case BAR_ERROR_MESSAGE:
                openErrorMSGList(rows);
                break;
            case BAR_SUSPEND:
                suspend(rows);
                break;
            case BAR_REVOKE_SUSPEND:
                revokeSuspend(rows);
                break;
            case BTN_TRANSFER:
                transfer();
                break;
            case BAR_SKIP:
                skip(rows);
                break;
            case BAR_FORCETERMINATE:
                abandon();
                break;
            case TRANSFERLOG:
                showTransferLog(rows);
                break;
            case BTNBILL:
                // The bill view and the operation log check the same specific permission for the
                // current user. The app id and entity are resolved from the view. The user id must
                // parse as a long.
                if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),getPermissionAppId()
                        ,getPermissionEntity(),"47150e89000000ac")){
                    getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                showBill("toApply");
                break;
            case DYNAMIC_UPDATE_PROCINST:
                updateProcInst(rows);
                break;
            case CURTASK:
                viewCurrentTask(rows);
                break;
            case BAR_PROCESS_SALUTION:
                showProcessConfiguration(rows);
                break;
            case BAR_OPERATELOG:
                if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),getPermissionAppId()
                ,getPermissionEntity(),"47150e89000000ac")){
                    getView().showTipNotification(ResManager.loadKDString("您没有“操作日志”的查询权限。",
                            "WorkflowTCDataPlugin_31", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                // The openFormId entry is written before the inherited queryAllApprovalRecord
                // call, so it is already in the page cache when that call runs.
                getView().getPageCache().put("openFormId", "wf_operationlog");
                queryAllApprovalRecord(rows);
                break;
            case PARTICIPANT_PARSELOG:
                // Exactly one row is required here. Both zero and several rows show the multi-row
                // tip with the actual count.
                if(rows.size() != 1){
                    StandardTips.view(getView()).selectMultiRow(rows.size());
                    return;}
                Long primaryKeyValue = (Long)rows.get(0).getPrimaryKeyValue();
                ProcessInstancePluginUtil.viewParticipantparseLogList(getView(), Collections.singletonList(primaryKeyValue));
                break;
            case BAR_ADDRESS_PROCEDURE:
                showAddressProcedureLog(rows);
                break;
            case BAR_CONDPARSEPROCEDURE:
                showCondParseLog(rows);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the specific permission against wf_processdefinition rather than the list's own
     * entity. A denied attempt shows a tip and also writes an access log entry under the app id.
     * Only after that check is a single selection required.
     */
    private void showProcessConfiguration(ListSelectedRowCollection rows) {
        String entityNumber = getPermissionEntity();
        String appId = getPermissionAppId();
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),appId,"wf_processdefinition",
                "/8M2NEU9PFQV")) {
            getView().showTipNotification(ResManager.loadKDString("您没有“流程配置”的查看权限。", "WorkflowProcessInstancePlugin_1", "bos-wf-formplugin", new Object[0]));
            WfUtils.addLogByAppId(entityNumber, ResManager.loadKDString("查看流程配置","WorkflowProcessInstancePlugin_57","bos-wf-formplugin",new Object[0]),
                    ResManager.loadKDString("越权访问:无“流程管理”的“流程动态方案配置”权限，请联系管理员",
                            "ProcessInstancePluginUtil_40", "bos-wf-formplugin", new Object[0]), appId);
            return;
        }
        if (1 != rows.size()) {
            StandardTips.view(getView()).selectMultiRow(rows.size());
            return;
        }
        // The pk of the single selected row is used.
        Long pkId = (Long) rows.get(0).getPrimaryKeyValue();
        ProcessInstancePluginUtil.showProcessConfiguration(getView(),pkId);
    }

    /**
     * 查看当前任务
     */
    private void viewCurrentTask(ListSelectedRowCollection list) {
        // Each selected key is resolved to a process instance id by loading its runtime execution.
        // Keys with no runtime instance are skipped, so a null or empty selection passes an empty
        // list to the util.
        List<Long> procInstIds = new ArrayList<>();
        if (list != null && list.size() > 0) {
            WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            for (ListSelectedRow listSelectedRow : list) {
                Long excutionId = (Long) listSelectedRow.getPrimaryKeyValue();
                ExecutionEntity excutionEntity = wfService.getRuntimeService().getProcessInstance(excutionId);
                if(excutionEntity != null)
                    procInstIds.add(excutionEntity.getProcessInstanceId());
            }
        }
        ProcessInstancePluginUtil.viewCurrentTask((FormView)getView(),procInstIds);
    }

    /**
     * Passes every selected key, in selection order, with no count check here.
     */
    private void updateProcInst(ListSelectedRowCollection rows) {
        List<Long> procInstIds = new ArrayList<>(rows.size());
        for(int i = 0;i<rows.size();i++){
            procInstIds.add((Long)rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.updateProcInst((FormView)getView(), procInstIds);
    }

    /**
     * Collects all selected keys and hands them to the util to show the transfer log; no count
     * check is made here.
     */
    private void showTransferLog(ListSelectedRowCollection rows) {
        List<Long> list = new ArrayList<>(rows.size());
        for(int i = 0;i<rows.size();i++){
            list.add((Long)rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.showTransferLog((FormView)getView(), list);
    }


    /**执行人定位查看*/
    private void showAddressProcedureLog(ListSelectedRowCollection rows) {
        // Exactly one row is needed: an empty or null selection shows the no-row tip, and two or
        // more show the multi-row tip. The id is looked up in runtime data first and then in
        // history. If neither has it, the entity number and key stay empty strings and the search
        // still runs with them.
        StandardTips view = StandardTips.view(getView());
        if (rows == null || rows.isEmpty()) {
            view.notSelectRow();
            return;
        }

        if (rows.size() > 1) {
            view.selectMultiRow(rows.size());
            return;
        }

        Long id = (Long) rows.get(0).getPrimaryKeyValue();
        // 先去运行态查数据
        ExecutionEntity processInstance = getRuntimeService().getProcessInstance(id);
        String billNoOrBussinessKey = "";
        String entityNumber = "";
        if (processInstance == null) {
            // 去历史查
            HistoricProcessInstanceEntity historicProcessInstance = getHistoryService().getHistoricProcessInstance(id);
            if (historicProcessInstance != null) {
                // The bill number wins when it is not empty; otherwise the business key is used.
                // Example: bill number "" and business key "1001" give "1001".
                if (StringUtils.isNotEmpty(historicProcessInstance.getBillNo())) {
                    billNoOrBussinessKey = historicProcessInstance.getBillNo();
                } else {
                    billNoOrBussinessKey = historicProcessInstance.getBusinessKey();
                }
                entityNumber = historicProcessInstance.getEntitynumber();
            }
        } else {
            if (StringUtils.isNotEmpty(processInstance.getBillNo())) {
                billNoOrBussinessKey = processInstance.getBillNo();
            } else {
                billNoOrBussinessKey = processInstance.getBusinessKey();
            }
            entityNumber = processInstance.getEntityNumber();
        }

        // The log search is keyed on entity number plus the chosen bill number or business key,
        // not on the instance id.
        List<RuntimeParseLogEntity> result = getRuntimeService().findAddressParseLog(entityNumber, billNoOrBussinessKey);

        // Each log entity becomes a VO. toAddressProcedureView serializes the list to JSON for the
        // target form.
        List<AddressProcedureVo> collect = result.stream().map(AddressProcedureVo::fromEntity).collect(Collectors
                .toList());

        toAddressProcedureView(collect, entityNumber, billNoOrBussinessKey);
    }

    /**跳转到执行人定位查看界面*/
    private void toAddressProcedureView(List<AddressProcedureVo> vos, String entityNumber, String billNo) {
        // Opens wf_log_addressprocedure in a new main tab. It passes the serialized VOs under
        // "vo", plus the entity number and the chosen key; the "billNo" argument may hold a
        // business key.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("wf_log_addressprocedure");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("vo", SerializationUtils.toJsonString(vos));
        param.setCustomParam(ENTITY_NUMBER, entityNumber);
        param.setCustomParam(BILL_NO, billNo);
        String caption = ResManager.loadKDString("流程寻址过程", "WorkflowProcessInstancePlugin_60",
                "bos-wf-formplugin",
                new Object[0]);
        param.setCaption(caption);
        this.getView().showForm(param);
    }

    /**条件解析查看*/
    public void showCondParseLog(ListSelectedRowCollection rows) {
        // Uses the same selection rules and the same runtime-then-history lookup as
        // showAddressProcedureLog. Here all three values are read first and the key is chosen
        // afterwards. Only entity number and key are passed on; this method does not load the log.
        StandardTips tips = StandardTips.view(this.getView());
        if (rows != null && !rows.isEmpty()) {
            if (rows.size() > 1) {
                tips.selectMultiRow(rows.size());
            } else {
                Long id = (Long)rows.get(0).getPrimaryKeyValue();
                String businessKey = "";
                String entityNumber = "";
                String billNo = "";
                // 先去运行态查数据
                ExecutionEntity processInstance = getRuntimeService().getProcessInstance(id);
                if (processInstance == null) {
                    // 去历史查
                    HistoricProcessInstanceEntity historicProcessInstance = getHistoryService().getHistoricProcessInstance(id);
                    if (historicProcessInstance != null) {

                        businessKey = historicProcessInstance.getBusinessKey();
                        entityNumber = historicProcessInstance.getEntitynumber();
                        billNo = historicProcessInstance.getBillNo();
                    }
                } else {
                    businessKey = processInstance.getBusinessKey();
                    entityNumber = processInstance.getEntityNumber();
                    billNo = processInstance.getBillNo();
                }

                String billNoOrBusinessKey;
                // An empty bill number falls back to the business key. A null business key is
                // passed on as null.
                if (StringUtils.isEmpty(billNo)) {
                    billNoOrBusinessKey = businessKey;
                } else {
                    billNoOrBusinessKey = billNo;
                }

                this.toConditionParseProcedureView(entityNumber, billNoOrBusinessKey);
            }
        } else {
            tips.notSelectRow();
        }

    }

    /**跳转到条件解析（页面）查看*/
    public void toConditionParseProcedureView(String entityNumber, String billNoOrBusinessKey) {
        // Opens wf_condparseprocedure in a new main tab and passes the entity number and the
        // chosen bill number or business key.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("wf_condparseprocedure");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 实体编号
        param.setCustomParam(ENTITY_NUMBER, entityNumber);
        // 单据编号(如果单据编号为空时就放业务主键)
        param.setCustomParam(BILLNO_OR_BUSINESSKEY, billNoOrBusinessKey);
        this.getView().showForm(param);
    }


    /**
     * Only a Yes result acts; any other answer runs just the base handling. Force termination
     * checks its permission again at confirm time and reads the current selection anew.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            switch (callBackId) {
                case BAR_FORCETERMINATE:
                    if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),getPermissionAppId()
                            ,getPermissionEntity(),"/8M3RG6213GO")){
                        getView().showTipNotification(ResManager.loadKDString("您没有“强制终止流程”的权限。", "WorkflowProcessInstancePlugin_10", "bos-wf-formplugin", new Object[0]));
                        return;
                    }
                    ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
                    batchAbandon(rows);
                    // Refreshes only for one row. The multi-row path runs as a job, and its
                    // CALLBACK_TASK close callback refreshes instead.
                    if (rows.size() == 1)
                        refresh();
                    break;
                case JUMPSUSPEND:
                    skipSuspend();
                    break;
                case BAR_SUSPEND:
                    confirmSuspend();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Terminates the instance whose id is cached under CURRENT_PROCESSINSTANCE_ID. Unlike
     * batchAbandon, it leaves the cache entry in place.
     */
    private void abandonConfirm() {
        String id = (String) getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
        ProcessInstancePluginUtil.realAbandon(getView(), id);
    }

    /**
     * Retries a jump once the user confirms the suspended-instance prompt. Every input comes from
     * the page cache filled by closedCallBack, and true replaces the false used on the first
     * attempt. A missing cached instance id makes Long.valueOf throw.
     */
    private void skipSuspend() {
        try {
            Long pk = Long.valueOf(getPageCache().get(CURSELPROCESSINSTANCEID));
            String destId = getPageCache().get(DESTNODEID);
            String srcId = getPageCache().get(SRCID);
            String reason = getPageCache().get(REASON);
            // Turns the reason from cached JSON back into a map, then into a LocaleString for the
            // engine call.
            Map<String, String> reasonMap = SerializationUtils.fromJsonString(reason, Map.class);
            WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
            wfService.getManagementService().jumpToNode(pk, destId,true, srcId, LocaleString.fromMap(reasonMap));
            WfUtils.addLogByAppId(getPermissionEntity(),ResManager.loadKDString("跳转", "JumpToNodeCmd_4","bos-wf-engine",new Object[0]),
                    String.format(ResManager.loadKDString("流程实例Id[%1$s]%2$s", "JumpToNodeCmd_5","bos-wf-engine",new Object[0]),pk,destId)
            ,getPermissionAppId());
            ((IListView) getView()).clearSelection();
            getView().showSuccessNotification(ResManager.loadKDString("跳转成功。", "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin", new Object[0]),3000);
            refresh();
        } finally {
            // Instance id and target node are removed whether the jump succeeds or throws.
            getPageCache().remove(CURSELPROCESSINSTANCEID);
            getPageCache().remove(DESTNODEID);
        }
    }

    /**
     * Runs after the suspend confirm. The permission is checked first, then every selected key is
     * passed with true and this plugin to the util.
     */
    private void confirmSuspend(){
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),getPermissionAppId()
                ,getPermissionEntity(),"0YS1GTBP53D6")){
            getView().showTipNotification(ResManager.loadKDString("您没有“挂起”的权限。", "WorkflowProcessInstancePlugin_46", "bos-wf-formplugin", new Object[0]));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        List<Long> pkValues = new ArrayList<>(rows.size());
        for(ListSelectedRow row:rows)
            pkValues.add((Long)row.getPrimaryKeyValue());
        ProcessInstancePluginUtil.confirmSuspend(getView(),pkValues,true,this);
    }

    /**
     * Passes all selected keys and this plugin to the util. A later wf_skipnode form result is
     * handled in closedCallBack, which performs the jump.
     */
    private void skip(ListSelectedRowCollection rows) {
        List<Long> procInstIds = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            procInstIds.add((Long) rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.skip((FormView) getView(), procInstIds, this);
    }

    /**
     * 打开错误信息列表
     */
    private void openErrorMSGList(ListSelectedRowCollection rows) {
        // Collects every selected key and opens the error message list for them through the util.
        List<Long> list = new ArrayList<>(rows.size());
        for(int i = 0;i<rows.size();i++){
            list.add((Long)rows.get(i).getPrimaryKeyValue());
        }
        ProcessInstancePluginUtil.openErrorMSGList(list,getView());
    }

    /**
     * Collects all selected keys for the util. This method has no permission check; confirmSuspend
     * checks before confirming.
     */
    private void suspend(ListSelectedRowCollection rows) {
        List<Long> pkValues = new ArrayList<>(rows.size());
        for(ListSelectedRow row:rows)
            pkValues.add((Long)row.getPrimaryKeyValue());
        ProcessInstancePluginUtil.suspend(getView(),pkValues);
    }

    /** 激活*/
    private void revokeSuspend(ListSelectedRowCollection rows) {
        // The permission check comes before the empty check. A denied user gets the tip and an
        // access log entry whatever is selected.
        String entityNumber = getPermissionEntity();
        String appId = getPermissionAppId();
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),appId,entityNumber
                ,"/8M3MNJNJZE5")) {
            getView().showTipNotification(ResManager.loadKDString("您没有激活流程的权限。", "ProcessInstancePluginUtil_54", "bos-wf-formplugin", new Object[0]));
            WfUtils.addLogByAppId(entityNumber,ResManager.loadKDString("撤销挂起", "WorkflowProcessInstancePlugin_36", "bos-wf-formplugin", new Object[0]),
                    ResManager.loadKDString("越权访问:无“流程实例”的“撤销挂起”权限，请联系管理员",
                    "ProcessInstancePluginUtil_36", "bos-wf-formplugin", new Object[0]),appId);
            return;
        }
        // A null or empty selection only shows the no-data tip.
        if (rows == null || rows.isEmpty())
            getView().showTipNotification(WFMultiLangConstants.getNoDataSelectedTip());
        else {
            List<Long> pkValue = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                pkValue.add((Long) row.getPrimaryKeyValue());
            }
            ProcessInstancePluginUtil.revokeSuspend(getView(), pkValue);
        }
    }

    /**
     * 流程转办
     */
    private void transfer() {
        // The denial text is filled with the configured transfer name. Exactly one row opens the
        // modal wf_transfertask form with that row's key as processInstanceId.
        if(!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),getPermissionAppId()
                ,getPermissionEntity(),"/AGOO46A0IE8")){
            getView().showTipNotification(String.format(ResManager.loadKDString("您没有“%s”任务的权限。",
                        "WorkflowProcessInstancePlugin_39", "bos-wf-formplugin",
                        new Object[0]),WfConfigurationUtil.getTransferName()));
            return;
        }
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (null != rows && 1 == rows.size()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("wf_transfertask");
            parameter.setCustomParam("processInstanceId", rows.get(0).getPrimaryKeyValue());
            // The callback action id equals the form id. closedCallBack therefore matches
            // "wf_transfertask" and shows any String the form returns.
            parameter.setCloseCallBack(new CloseCallBack(this, parameter.getFormId()));
            this.getView().showForm(parameter);
        } else {
            // A null selection counts as 0 in the tip. ArrayList::size applies because the row
            // collection is used as an ArrayList.
            Integer integer = Optional.ofNullable(rows).map(ArrayList::size).orElseGet(() -> 0);
            StandardTips.view(this.getView()).selectMultiRow(integer);
        }
    }

    /**
     * Nothing happens while workflow is out of service. Otherwise the base handler runs, the
     * button states are refreshed, and the event is marked cancelled.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        if(!DesignerPluginUtil.checkWorkflowInService(getView()))  return;
        super.listRowDoubleClick(evt);
        respondListRowClick();
        evt.setCancel(true);
    }

    /**
     * Single clicks refresh button states only; the base listRowClick is not called here.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if(!DesignerPluginUtil.checkWorkflowInService(getView())) return;
        respondListRowClick();
    }

    /**
     * Gathers all selected keys and the focused row's key. The util sets button availability from
     * the keys, the focused key and the count.
     */
    private void respondListRowClick() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        Long pkid = getFocusRowPKID();
        FormView formView = (FormView) getView();
        List<Long> executionIds = new ArrayList<>();
        for(ListSelectedRow s : rows) {
            Long primaryKeyValue = (Long)s.getPrimaryKeyValue();
            executionIds.add(primaryKeyValue);
        }
        // controlEnableAbanBtns runs after this call, so within this handler its settings for
        // abandonbill and skip are the final ones.
        ProcessInstancePluginUtil.buttonAvailable(executionIds, pkid, formView,rows.size());
        // 设置按钮可用
        controlEnableAbanBtns(executionIds);
    }

    /**
     * With one row, a BizFlow instance enables abandonbill and disables skip; any other type does
     * the reverse. With two or more rows, both are disabled. With none, both are enabled.
     */
    private void controlEnableAbanBtns(List<Long> executionIds) {
        if(executionIds.size() == 1) {
            // The flow type is looked up only in the single-row case, by that row's id.
            String workFlowType = ViewFlowchartUtil.getWorkFlowType(executionIds.get(0));
            if(ProcessType.BizFlow.name().equals(workFlowType)) {
                getView().setEnable(Boolean.TRUE, "abandonbill");
                getView().setEnable(Boolean.FALSE, BAR_SKIP);
            } else {
                getView().setEnable(Boolean.FALSE, "abandonbill");
                // 单独流程实例才可跳转，业务组件流程不允许跳转改
                getView().setEnable(Boolean.TRUE, BAR_SKIP);
            }
        } else if(executionIds.size() >= 2) {
            getView().setEnable(Boolean.FALSE, "abandonbill");
            // 单独流程实例才可跳转，业务组件流程不允许跳转改
            getView().setEnable(Boolean.FALSE, BAR_SKIP);
        } else {
            getView().setEnable(Boolean.TRUE, "abandonbill");
            getView().setEnable(Boolean.TRUE, BAR_SKIP);
        }
    }

    /**
     * With exactly one selected row, returns its key when that key is a Long, else 0. With zero or
     * several rows, returns the key of the row whose row key equals the focus row index. Example:
     * focus row 2 matches the row with row key 2. The result is 0 when nothing matches.
     */
    private Long getFocusRowPKID() {
        Long pkValue = 0L;
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        if (selectedRows.size() != 1) {
            int rowInd = ((ListView) getView()).getFocusRow();
            for (ListSelectedRow row : selectedRows) {
                if (rowInd == (int) row.getRowKey()) {
                    pkValue = (Long) row.getPrimaryKeyValue();
                    break;
                }
            }
        } else {
            Object obj = selectedRows.get(0).getPrimaryKeyValue();
            if(obj instanceof Long)
                pkValue = (Long) obj;
        }
        return pkValue;
    }

    /**
     * Handles each child form or job by its action id. The base handler runs first.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if ("wf_transfertask".equalsIgnoreCase(e.getActionId()) && returnData instanceof String)
            getView().showTipNotification((String) returnData);
        else if ("wf_skipnode".equalsIgnoreCase(e.getActionId()) && returnData instanceof Map) {
            // The skip form returns a map with the target node "id", the source "srcId" and a
            // locale "reason" map. It acts only when exactly one row is still selected.
            Map<String, Object> ret = (Map) returnData;
            if (ret != null && !ret.isEmpty()) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                if (rows == null || rows.size() != 1)
                    return;
                Long pk = (Long) rows.get(0).getPrimaryKeyValue();
                Map<String, Object> obj = ret;
                String destId = (String) obj.get("id");
                String srcId = (String) obj.get("srcId");
                Map<String, String> reason = (Map) obj.get("reason");
                WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
                try {
                    // The values are cached before the jump so that a suspend error can be
                    // confirmed and retried in skipSuspend with the same inputs.
                    getPageCache().put(CURSELPROCESSINSTANCEID, String.valueOf(pk));
                    getPageCache().put(DESTNODEID, destId);
                    getPageCache().put(SRCID, srcId);
                    getPageCache().put(REASON, SerializationUtils.toJsonString(reason));
                    // false on this first attempt. skipSuspend retries with true after the user
                    // confirms.
                    wfService.getManagementService().jumpToNode(pk, destId, false, srcId, LocaleString.fromMap(reason));
                    WfUtils.addLogByAppId(getPermissionEntity(), ResManager.loadKDString("跳转", "JumpToNodeCmd_4", "bos-wf-engine", new Object[0]), String.format(ResManager.loadKDString("流程实例Id[%1$s]%2$s", "JumpToNodeCmd_5", "bos-wf-engine", new Object[0]), pk, destId), this.getPermissionAppId());
                    ((IListView)this.getView()).clearSelection();
                    getView().showSuccessNotification(ResManager.loadKDString("跳转成功。", "WorkflowProcessInstancePlugin_18", "bos-wf-formplugin", new Object[0]), 3000);
                    refresh();
                    getPageCache().remove(CURSELPROCESSINSTANCEID);
                    getPageCache().remove(DESTNODEID);
                    getPageCache().remove(SRCID);
                } catch (Exception jumpException) {
                    if (jumpException instanceof KDException) {
                        ErrorCode code = ((KDException) jumpException).getErrorCode();
                        if (code != null) {
                            // Either of the two suspend error codes leads to a Yes/No confirm with
                            // callback id jumpSuspend and keeps the cache for the retry. Any other
                            // coded error shows a failure tip and clears the instance id and
                            // target node.
                            if (!WFErrorCode.processSuspendSimple().equals(code) && !WFErrorCode.processSuspend().equals(code)) {
                                getView().showErrorNotification(String.format(ResManager.loadKDString("跳转失败，原因：%s", "WorkflowProcessInstancePlugin_40", "bos-wf-formplugin", new Object[0]), jumpException.getMessage()));
                                getPageCache().remove(CURSELPROCESSINSTANCEID);
                                getPageCache().remove(DESTNODEID);
                            } else {
                                this.getView().showConfirm(jumpException.getMessage(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("jumpSuspend"));
                            }
                        }
                    } else {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("跳转失败，原因：%s", "WorkflowProcessInstancePlugin_40", "bos-wf-formplugin", new Object[0]), jumpException.getMessage()));
                        getPageCache().remove(CURSELPROCESSINSTANCEID);
                        getPageCache().remove(DESTNODEID);
                    }
                }
            }
        } else if ("wf_abandon".equalsIgnoreCase(e.getActionId()) && returnData != null) {
            getView().showSuccessNotification(WFMultiLangConstants.getAbandonCauseSuccess());
            refresh();
        }else if("wf_adminabandon_option".equals(e.getActionId())){
            // The admin abandon option result goes to batchAbandon together with the current
            // selection. The extra refresh here also applies only to a single row.
            ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
            batchAbandon(returnData, rows);
            if (rows.size() == 1)
                refresh();
        }
        else if(CALLBACK_TASK.equals(e.getActionId())){
            // The job result is drawn first and the list is refreshed afterwards. Refresh also
            // runs when taskCallBack returns early.
            taskCallBack(returnData);
            refresh();
        }
    }


    /**
     * One row: terminates the cached instance with the returned option data through the util,
     * clears the cache and refreshes. Otherwise the return data must be a Map, or nothing happens.
     * Its entries become the termination message, the ids go to the background job and one log
     * entry records the id list. Zero rows also take this branch.
     */
    public void batchAbandon(Object returnData, ListSelectedRowCollection rows) {
        if(rows.size() == 1) {
            String id  =  (String)getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
            ProcessInstancePluginUtil.adminAbandonOpionCallback(getView(), id, returnData);
            getPageCache().remove(CURRENT_PROCESSINSTANCE_ID);
            refresh();
        } else {
            if(returnData == null) return;
            if(!(returnData instanceof Map))
                return;
            @SuppressWarnings("unchecked")
            final Map<String, String> result = (Map)returnData;

            List<Long> ids = rows.stream().map(item->(Long)item.getPrimaryKeyValue()).collect(Collectors.toList());
            LocaleString msg = new LocaleString();
            // Copies each locale-to-text entry into the LocaleString as is; for example an entry
            // "zh_CN" to "text" keeps the same pair.
            result.forEach((k,v)-> {
                msg.put(k, v);
            });
            dispatch(ids, msg);
            WfUtils.addLogByAppId(getPermissionEntity(),
                    ResManager.loadKDString("强制终止流程","AbandonProcessCmd_4","bos-wf-engine",
                            new Object[0]),String.format("proInstanceId:[%s]",ids.toString()),getPermissionAppId());
        }
    }


    /**
     * Splits the same way as the overload above but without option data. One row terminates the
     * cached instance and removes the cache entry. More rows are sent to the job with an empty
     * message and logged.
     */
    public void batchAbandon(ListSelectedRowCollection rows) {
        if(rows.size() == 1) {
            String id  =  (String)getPageCache().get(CURRENT_PROCESSINSTANCE_ID);
            ProcessInstancePluginUtil.realAbandon(getView(), id);
            getPageCache().remove(CURRENT_PROCESSINSTANCE_ID);
        } else {
            List<Long> ids = rows.stream().map(item->(Long)item.getPrimaryKeyValue()).collect(Collectors.toList());
            dispatch(ids, new LocaleString());
            WfUtils.addLogByAppId(getPermissionEntity(),
                    ResManager.loadKDString("强制终止流程","AbandonProcessCmd_4","bos-wf-engine",
                            new Object[0]),String.format("proInstanceId:[%s]",ids.toString()),getPermissionAppId());
        }
    }

    /**
     * No failed instances means a success tip. Otherwise the whole result is serialized into a
     * modal wf_errorabondontips form.
     */
    private void draw(ErrorAbandonVo res) {
        List<ErrorAbandonProcess> errorAbandonProcesses = res.getErrorAbandonProcesses();
        if(errorAbandonProcesses == null || errorAbandonProcesses.isEmpty()) {
            String sussess = ResManager.loadKDString("强制终止成功。",
                    "WorkflowTCDataPlugin_50", "bos-wf-formplugin",
                    new Object[0]);
            getView().showSuccessNotification(sussess);
        } else {

            FormShowParameter param = new FormShowParameter();
            param.setFormId("wf_errorabondontips");
            param.setCustomParam("errorAbandonVo", SerializationUtils.toJsonString(res));
            param.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(param);
        }
    }


    /**
     * 任务回调
     */
    private void taskCallBack(Object returnData) {
        // Returns silently at each missing piece: null or non-Map data, no "taskinfo" key, a blank
        // task string, blank task data, a parse failure or a null result. The task JSON becomes a
        // TaskInfo, and its data string is read by Jackson as an ErrorAbandonVo.
        if(returnData == null)
            return;
        if(!(returnData instanceof Map))
            return;
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = (Map)returnData;
        if(!map.containsKey("taskinfo"))
            return;
        String taskInfoStr = (String)map.get("taskinfo");
        if(StringUtils.isBlank(taskInfoStr))
            return;
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        String data = taskInfo.getData();
        if(StringUtils.isBlank(data))
            return;
        ObjectMapper JSON = new ObjectMapper();
        ErrorAbandonVo res;
        try {
            res = JSON.readValue(data, ErrorAbandonVo.class);
        } catch (JsonProcessingException e) {
            logger.warn("ErrorAbandonVo反序列化失败："+e);
            return;
        }
        if(res == null) return;
        draw(res);
    }

    /**
     * Builds a realtime job in app "wf" that runs as the current user and in the current language,
     * under a random UUID. Its parameters hold the instance ids and the message.
     */
    private void dispatch(List<Long> proInstanceIds, ILocaleString msg) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("wf");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        String s = ResManager.loadKDString("强制终止流程",
                "WorkflowProcessInstancePlugin_55", "bos-wf-formplugin", new Object[0]);
        jobInfo.setName(s);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.bos.workflow.monitor.plugin.task.BatchAbandonTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>();
        params.put("proInstanceIds", proInstanceIds);
        params.put("msg", msg);
        jobInfo.setParams(params);
        // The CALLBACK_TASK close callback sends the job's finish back through closedCallBack to
        // taskCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_TASK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(s);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 允许转入后台执行及中途停止
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.bos.workflow.monitor.plugin.task.BatchAbandonTaskClick");
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * The util clears the stored selection data before the list reloads.
     */
    private void refresh(){
        WorkflowTCDataPluginUtil.clearSelectData(getView());
        IListView listView = (IListView)getView();
        listView.refresh();
    }

    /**
     * Cancels any operation while workflow is not in service; otherwise the operation goes ahead
     * untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if(!DesignerPluginUtil.checkWorkflowInService(getView())) {
            args.setCancel(true);
            return;
        }
    }

    /**
     * An optional "state" custom parameter presets the default value of the first suspensionstate
     * common filter column. This is set before the base handler runs, and a null state changes
     * nothing.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String state = (String)this.getView().getFormShowParameter().getCustomParam("state");
        if(state!=null){
            for(FilterColumn filter:args.getCommonFilterColumns()){
                if("suspensionstate".equals(filter.getFieldName())){
                    filter.setDefaultValue(state);
                    break;
                }
            }
        }
        super.filterContainerInit(args);
    }

    /**
     * Hides the "exit" control once new data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        PluginUtil.setControlInvisible(getView(),"exit");
    }

    /**
     * App id taken from the view through the util. Every permission check and log entry in this
     * plugin uses it.
     */
    private String getPermissionAppId(){
        return ProcessInstancePluginUtil.getPermissionAppId(getView());
    }

    /**
     * Entity used for permission checks and log entries, except process configuration, which
     * checks against wf_processdefinition.
     */
    private String getPermissionEntity(){
        return ProcessInstancePluginUtil.getPermissionEntity(getView());
    }
}
