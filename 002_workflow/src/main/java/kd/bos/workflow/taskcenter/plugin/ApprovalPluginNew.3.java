package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.ClientCallback;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.converter.constants.StencilConstants;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.NextUserTaskNode;

/**
 * Base plugin for the approval pages; it builds the display for a task and submits it under a
 * per-task distributed lock, and it is also the callback target for data signing.
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter  {
   
    /**
     * 组装审批页面billshowparameter
     */
    @Deprecated
    protected BillShowParameter getBillShowParameter(Boolean isPCShow,String businesskey,String formId,String entitynumber){
        BillShowParameter para_base = null;
        QFilter q = new QFilter("number", "=", entitynumber);
		QFilter[] filters = { q };

		DynamicObject dynamicObject = BusinessDataServiceHelper
				.loadSingleFromCache("bos_formmeta",
						"modeltype", filters);

        FormShowParameter parameter;
        // loadSingleFromCache finds the form by number; the later casts rely on each chosen show
        // parameter being a BillShowParameter.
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
        // An empty business key leaves the primary key unset and opens the form without a record;
        // a null key throws.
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
        String formkey = getPageCache().get("realFormKey");
        
        // Mobile form keys are marked by the "&mfm" suffix; a missing realFormKey throws a
        // NullPointerException.
        return formkey.endsWith("&mfm");
    }

    /**
     * 初始化过程附件显示与否
     * 如果节点允许上传过程附件，将过程附件控件设置为可见，否则不可见。
     */
    protected  void initProcessAttachment(){
        Boolean showProcAttach=false;
        AuditTask auditTask = (AuditTask) getAuditTaskElements();// 审核任务元素  
        // With no audit task element the attachment panel stays hidden.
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
        Boolean showRejectBackToNode = false;
        Long processDefinitionId = WfUtils.normalizeId(this.getPageCache().get("processDefinitionId"));
        Long processInstanceId = WfUtils.normalizeId(this.getPageCache().get("processInstanceId"));
        String srcNodeId = this.getPageCache().get("taskdefinitionkey");
        RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId,processInstanceId);
        AuditTask auditTask = (AuditTask) bpmnModel.getFlowElement(srcNodeId);
        Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
        if (null != auditTask) {
            // Reject-and-go-back applies to "reject" on ordinary audit tasks and to "forceReject"
            // on Yunzhijia tasks only.
            if (auditTask.isAllowRejectAndGoBack() && (!((Object) auditTask instanceof YunzhijiaTask) && "reject".equals(auditType) || ((Object) auditTask instanceof YunzhijiaTask) && "forceReject".equals(auditType))) {
                // Both nodes need a fork-join model with equal fork structures; a null nextNodeId,
                // as passed for the initiator-modify case, always hides the option.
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
        boolean isTaskExist = Boolean.parseBoolean(super.getPageCache().get("isTaskExist"));//是否存在待办
        // Nothing is loaded unless the cache flag reads "true" (case-insensitive); a missing flag
        // counts as no pending task.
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
        // hideMoreChat is "" only on PC with chat shown; mobile, or a hidden chat, gives "true".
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
        // On mobile with the new layout, records whose node type is in the hidden audit-group
        // categories get user id -1, in place and before the data is handed to the control.
        if(!isPCShow && approvalIsNew){
            approvalRecordItems.stream().flatMap(t->t.getChildren().stream())
                    .filter(t->StencilConstants.HIDE_AUDIT_GROUP_CATEGORIES.contains(t.getNodeType()))
                    .forEach(t->t.setUserId(-1L));
        }
        approvalRecord.setArData(approvalRecordItems);
        List openIds = ApprovalPluginUtil.getOpenIdsForApprovalRecord(approvalRecordItems);
        // The open ids are cached only when there are some; otherwise any earlier cached value is
        // left as it was.
        if (WfUtils.isNotEmptyForCollection(openIds)){
            getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
        }
    }
    
    /**
     * 点击操作数据提交
     *
     */
    protected Boolean submitData(JSONObject arg) {
        if (WfUtils.isEmpty(getPageCache().get("taskid"))) {
            logger.info("page get taskId is null");
            return false;
        }
        // Long.parseLong throws on a non-numeric cached id; only an empty value is screened out
        // above.
        Long taskId = Long.parseLong(getPageCache().get("taskid"));

        // The key is per task, so two submits of the same task from any page or node contend for
        // one lock; task 42 gives "wf/taskcomplete/42".
        String key = String.format("wf/taskcomplete/%s", taskId);
        DLockInfo lockInfo = DLock.getLockInfo(key);
        // When lock info already exists the method gives up at once and shows the tip, without
        // waiting; only when none exists does it wait up to 60 * 1000 = 60000 ms for the lock.
        if (lockInfo == null) {
            logger.info(String.format("taskApproval_thread, begine newThread deal data, taskId[%s]", getPageCache().get("taskid")));
            // try-with-resources releases the lock when doSubmitData returns or throws, so the
            // whole submit runs while the lock is held.
            try(DLock lock = DLock.create(key,"completeTaskOuterSet[" + taskId + "]").fastMode()) {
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
        TaskService taskService = super.getTaskService();
        TaskEntity task = (TaskEntity)taskService.getTask(Long.parseLong(getPageCache().get("taskid")));
        // A task that no longer exists or is no longer displayed counts as already handled, which
        // catches a submit that ran while this one waited for the lock.
        if (task == null || !task.isDisplay()) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务已被处理。", "ApprovalPluginNew_60", "bos-wf-formplugin", new Object[0]));
            return false;
        }
        Boolean isSubmitSuccess = false;

        long cuttentTime = System.currentTimeMillis();
        Map<String, Object> variables = this.getSubmitData(arg);
        if (null == variables) {// 校验失败
            return Boolean.valueOf(false);
        }
        logger.info("submitData getSubmitData cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");

        cuttentTime = System.currentTimeMillis();
        Boolean isPCShow = true;
        if(arg.get("isPCShow") !=null){
            isPCShow = Boolean.valueOf((String)arg.get("isPCShow"));
        }
        // 解析选中的决策项编码
        String checkedValue = arg.getString("checkedValue");
        if (WfUtils.isNotEmpty(checkedValue)) {
            String[] strArray = checkedValue.split("_and_");
            if(WfUtils.isNotEmptyForArrays(strArray)){
                // The decision number is the second part of the checked value split on "_and_":
                // "a_and_b" gives "b". The literal text "null" stands for no decision number.
                String auditNumber = strArray[1].equals("null") ? null : strArray[1];
                DecisionOption decisionOption = getClickDecisionOption(auditNumber);
                if (decisionOption != null) {
                    BeforeSubmitCustomEvent extraVariablesResult = getExtraVariablesBeforeSubmit(variables, decisionOption, null);
                    boolean isCancel = extraVariablesResult.isCancel();
                    // A cancel only stops the submit here when it carries verification text; a
                    // cancel without text falls through and the returned variables are used.
                    if (isCancel && WfUtils.isNotEmpty(extraVariablesResult.getVerifyInformation())){
                        this.getView().showErrorNotification(extraVariablesResult.getVerifyInformation());
                        return isSubmitSuccess;
                    }
                    // The event result replaces the whole variables map, which is why variables is
                    // checked for null again before submitting.
                    variables = extraVariablesResult.getVariables();
                }
            }
        }
        // 未标记为无下一节点审批人时提交，触发提交前自定义事件
        boolean isCanSubmit = true;       
        BeforeSubmitCustomEventArgs args = null;  
        String isSubmitWhenNoNextNode = getPageCache().get("isSubmitWhenNoNextPerson");
        // The before-submit event fires unless the cache flag parses as true; when it is skipped,
        // args stays null, so no cancel is possible and no confirm tips are shown.
        if(WfUtils.isEmpty(isSubmitWhenNoNextNode) || !Boolean.parseBoolean(isSubmitWhenNoNextNode)){
            args = fireCustomEvent(variables);          
        }           
        logger.info("submitData BeforeSubmitCustomEventArgs cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        // The event's cancel and confirm-tips flags are honoured only when needCheck() is true;
        // otherwise the submit goes on regardless.
        if(needCheck()){
            if (null != args && args.isCancel()){
                return isSubmitSuccess;
            }
            boolean isShowConfirmTips = null == args ? false : args.isShowConfirmTips();
            cuttentTime = System.currentTimeMillis();
            isCanSubmit = validateSubmitInfo(variables, isShowConfirmTips);
            logger.info("submitData validateSubmitInfo cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
        }  
        
        if(variables ==null || !isCanSubmit){  
            return isSubmitSuccess;
        }   
        
        String taskid = getPageCache().get("taskid");

        // 设置变量给自定义事件使用
        setVariablesForCustomEvent(variables, args);
        logger.info("提交参数：taskid:" + taskid);
        logger.info("提交参数：variables:" + variables);
        boolean isValidateSuccess;
        try {       
            isValidateSuccess = true;           
            Map<String, String> variable = new HashMap<String, String>();
            variable.put("auditType", (String)variables.get("auditType"));
            variable.put("auditNumber", (String)variables.get("auditNumber"));
            variable.put("CURNODE", getPageCache().get("CURNODE"));
            cuttentTime = System.currentTimeMillis();
            FlowElement flow = (FlowElement)this.getAuditTaskElements();
            logger.info("submitData getAuditTaskElements cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
            // Terminating skips bill validation; the other audit types are validated against the
            // bill with the next handler and task id added.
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
                if(isPCShow
                        && SignServiceUtil.isControlSetting(this.getPageCache().get("taskcontrol"), "dataSignedAdd")
                        && this.needCheck()){  
                    SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, null, ClientCallback.SignClientType.Secondry,
                            "signForApproval");
                    boolean signOperateSucess = ApprovalPluginUtil.isSignOperateSucess(this.getView(), this.getPageCache().get("entitynumber"),
							this.getPageCache().get("billPageId"), signOperate);                       
                    // When data signing is required the method returns false before saving or
                    // completing, so the task stays open in this call.
                    if (signOperateSucess) {//需要弹出数据签署处理审批意见
                        return false;
                    }
                   
                }                
                boolean isSaveBillSuccess = true;
                // The bill is saved only for "approve"; other audit types go straight to
                // completing the task.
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
                    // The terminal mode is added just before completion so it travels with the
                    // task variables.
                    variables.put("terminal",this.getTerminalWay());
                    String jsonString = taskService.updateBillAndComplete(Long.valueOf(taskid), null, variables);                  
                    logger.info("submitData updateBillAndComplete cost:" + (System.currentTimeMillis() - cuttentTime) + "ms");
                    if (WfUtils.isNotEmpty(jsonString)) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        isSubmitSuccess = (Boolean)jsonObject.getBoolean("success");                               
                        // The service message is shown only when the reply reports failure; an
                        // empty reply leaves the result false.
                        if(WfUtils.isNotEmptyString(isValidateSuccess) && !isSubmitSuccess){
                            this.getView().showTipNotification(jsonObject.getString("message"));
                            return isSubmitSuccess;
                        }
                    }
                    
                }
            }
        } catch (Exception e) {// 其它异常
            // Any exception from validation to completion is handed to dealWithException, and the
            // method returns whatever success value was reached, false unless completion already
            // succeeded.
            this.dealWithException(e, null);
        }
        return isSubmitSuccess;
    }
  
    // 设置变量给自定义事件使用
    private void setVariablesForCustomEvent(Map<String, Object> variables, BeforeSubmitCustomEventArgs args) {
        if (null == args) {
            return;
        }

        // 获取动态指定节点信息
        Map<String, Object> dynNodeInfo = args.getDynNodeInfo();
        WfUtils.mapFilter(dynNodeInfo);
        if (WfUtils.isNotEmptyForMap(dynNodeInfo)){
            // Dynamic node info is stored as one JSON string, and only when something is left
            // after filtering.
            variables.put("dynNodeInfo", SerializationUtils.toJsonString(dynNodeInfo));
        }

        // 获取自定义流程变量
        Map<String, Object> customVariables = args.getCustomVariables();
        WfUtils.mapFilter(customVariables);
        if (WfUtils.isNotEmptyForMap(customVariables)) {
            // putAll lets custom variables overwrite same-named submit variables such as
            // auditType.
            variables.putAll(customVariables);
        }
    }


    /**
     * 返回请求发起的终端模式
     * 用于判断当前页面是PC发起还是移动端发起
     */
    public String getTerminalWay() {
        // Web and mobile are decided by the concrete plugin class; a subclass not listed in either
        // check gets null as its terminal mode.
        if(this instanceof ApprovalPageAuditCommentPlugin || this instanceof ApprovalPagePluginNew || this instanceof ApprovalPageRejectPlugin){
            return getTerminalWay("web");
        }
        if(this instanceof ApprovalBillMobPlugin || this instanceof ApprovalOpinionDetailMobPlugin || this instanceof ApprovalPageMobilePluginNew || this instanceof ApprovalPageMobPlugin || this instanceof ApprovalProgressPageMobilePluginNew
            || this instanceof FeedbackMobilePlugin){
            return getTerminalWay("mobile");
        }
        return null;
    }

    public String getTerminalWay(String terminal) {
        return ApprovalPluginUtil.getTerminalWay(this.getView(), terminal);
    }

    private BeforeSubmitCustomEventArgs fireCustomEvent(Map<String, Object> variables){
        List<NextUserTaskNode> nextUserTaskNodes = new ArrayList<NextUserTaskNode>();
        if (WfUtils.isNotEmptyForMap(variables)) {
            // The cache key is the audit number followed by "pcMode": "pass" reads "passpcMode",
            // and a missing audit number reads "nullpcMode".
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
                            // Entries that are not maps are skipped; inside a map the values are
                            // cast directly, so a non-String or non-Boolean value throws
                            // ClassCastException.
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

    protected ApprovalButtonSettingCustomEvent fireCustomEventForAppBtnSetting(String settingListKey, List<ApprovalButtonSetting> settingList, String scene){
        // The map has exactly one entry, keyed by the toolbar name, with the given settings list.
        Map<String, List<ApprovalButtonSetting>> settingMap = new HashMap<>(1);
        settingMap.put(settingListKey, settingList);
        return ApprovalButtonSettingUtil.fireCustomEvent(scene, settingMap, this.getView());
    }

}
