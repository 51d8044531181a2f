package kd.bos.workflow.taskcenter.plugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BtnModel;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * @描述： 自定义工作流审核界面插件
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {
    TaskHandleContext context = null;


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
        // Runs outside the try block, so a missing returnDataUserId throws a NullPointerException
        // to the caller instead of showing a notification.
        String transfererId = returnData.get("returnDataUserId").toString();
        try {
            // The current user is passed as the operator of the transfer.
            super.getTaskService().taskTransfer(Long.parseLong(taskid), Long.parseLong(transfererId),
                    transferopinion, transferSubscribe, Long.parseLong(RequestContext.get().getUserId()), Boolean.FALSE);
            return returnData.get("returnDataUserName").toString();
        } catch (Exception ex) {
            // Engine exceptions show only their message. Any other failure, including a bad id in
            // parseLong, shows the stack trace under a generic title.
            if (ex instanceof WFEngineException) {
                getView().showErrorNotification(ex.getMessage());
            } else {
                getView().showErrMessage(WfUtils.getExceptionStacktrace(ex), ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
            }
        }
        // Null is the failure signal. The user has already been notified at this point.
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
        // All child records go into one "wait" group keyed by the parent task id.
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
        String showText = null;
        StringBuilder showTextMsg = null;
        showTextMsg = new StringBuilder();
        showTextMsg.append(map.get("nextNodeText")).append('-');
        if (!WfUtils.isEmptyString(map.get("nextDealPersonText"))) {
            showTextMsg.append(map.get("nextDealPersonText"));
        }
        // Drops the last character of the built text. When the handler text is empty, that
        // character is the '-', so only the node text is left. Otherwise the handler text loses
        // its last character: "Review" + "-" + "Alice," gives "Review-Alice".
        showText = (String) showTextMsg.toString().subSequence(0, showTextMsg.toString().length() - 1);
        return showText;
    }


    /**
     * 获取扩展按钮，未启用匹配时的扩展按钮时返回null
     *
     * @return
     */
    public List<ExtendBtn> getExtendBtns() {
        // The cast requires the current element to be an AuditTask, otherwise a ClassCastException
        // is thrown.
        AuditTask auditTask = (AuditTask) getAuditTaskElements();
        BtnModel btnModel = auditTask.getBtnModel();
        if (null != btnModel) {
            boolean extendBtnsWhenMatch = btnModel.isExtendBtnsWhenMatch();
            if (extendBtnsWhenMatch) {
                return btnModel.getExtendBtns();
            }
        }
        // Returns null rather than an empty list when there is no button model or matching is off,
        // so callers must check for null.
        return null;
    }


    /**
     * 执行扩展按钮对应的单据操作
     *
     * @param operation
     */
    public void showExtenBtns(String operation) {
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

            // Only the text after the last '.' is passed as the operation key, so "x.audit"
            // becomes "audit". Without a '.', lastIndexOf gives -1 and the whole string is used.
            Object result = invokeBillOperation(billPageId, operation.substring(operation.lastIndexOf('.') + 1), null, true);
            sendActionResultForBillOperation(result, billPageId);

        } catch (Exception e) {
            // The full operation string, not the shortened key, is used to look up the localized
            // operation name for the error.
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
        // The container was hidden before this check, so it stays hidden when extend buttons are
        // not supported.
        if (!WfConfigurationUtil.getMBillSummaryIsSupportExtendBtns()) {
            return;
        }

        // 判断是否是移动端的单据摘要单据，如果是单据摘要单据，配置扩展按钮
        String formkey = getPageCache().get("realFormKey");
        if (WfUtils.isNotEmpty(formkey)) {
            // A form key ending in "$" or containing "billSummary" is treated as a bill summary
            // form. Only such forms get the extend buttons.
            if (formkey.endsWith("$") || formkey.contains("billSummary")) {
                // 设置移动扩展操作按钮
                if (context.getFlowElement() instanceof AuditTask) {
                    AuditTask auditTask = (AuditTask) context.getFlowElement();
                    BtnModel btnModel = auditTask.getBtnModel();
                    if (btnModel != null) {
                        // Both the match switch and a non-empty button list are required.
                        // Otherwise nothing is opened and no page id is cached.
                        if (btnModel.isExtendBtnsWhenMatch() && !btnModel.getExtendBtns().isEmpty()) {
                            String entitynumber = getPageCache().get("entitynumber");
                            String businesskey = getPageCache().get("businesskey");
                            // The mobile form key is the entity number plus "_mob", for example
                            // "xx_bill" gives "xx_bill_mob". The form is opened only if that key
                            // exists.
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
                                // A fresh random page id is set so the opened form can be
                                // addressed later by this exact id.
                                String pageId = UUID.randomUUID().toString();
                                parameter.setPageId(pageId);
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
        // A task that no longer exists is reported as a tip and returns FALSE, before any bill
        // save or reply.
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
                    // The bill is saved before the coordinate reply only when auto coordination
                    // allows field changes. This way the reply follows the saved data.
                    saveBillInfo(new HashMap<>(), flow);
                }
            }
            String client = RequestContext.get().getClient();
            RequestContext requestContext = RequestContext.get();
            // The request client is switched to the terminal way only for the coordinate reply.
            // The old value is captured first, so the finally block can put it back even on the
            // early return or an exception.
            requestContext.setClient(getTerminalWay());
            try {
                List<HistoricAttachmentEntity> entities = getAttachmentInfos(taskCoordinateAttachmentName);
                if (null == entities) {
                    // A null list means an upload is still running, and the notification is
                    // already shown. The reply is skipped and FALSE is returned, while the finally
                    // block still restores the client type.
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
        String pageId = getView().getPageId();
        // 上传附件的缓存数据
        String uploadingAttJson = getPageCache().get("UploadingAtt" + pageId);
        // 上传图片的缓存数据
        String uploadingImgJson = getPageCache().get("UploadingImg:" + pageId);
        // 判断当前是否正在保存附件
        boolean isNotSave = WfUtils.isNotEmpty(uploadingAttJson) || WfUtils.isNotEmpty(uploadingImgJson);
        // Null here means "still uploading" and must stay distinct from the empty list below,
        // which means "no attachments". Callers stop on null but go on with an empty list.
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
            // The name is set only when the attachment base data is loaded. The url id is always
            // set from fbasedataid_id.
            if (null != dynamicObject) {
                attachmentName = dynamicObject.getLocaleString("name");
                attachmentInfo.setName(attachmentName);
            }
            attachmentInfo.setUrlId(attachmentId);
            taskCoordinateAttachmentInfos.add(attachmentInfo);
        }
        // Temporary attachments are saved only when at least one row exists, after every entity
        // has been built.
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
        Object object = customParams.get("taskHandleContext");
        if (null == object) {
            // An empty caption is returned when the context or its task is missing, so callers
            // never receive null.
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
        TaskInfo entity = context.getTask();
        ILocaleString captain = null;
        // isPCShow is unboxed here and must not be null.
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
                // On mobile, the entity name is shown only when the bill still exists. Otherwise a
                // "bill not found" prompt is shown.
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
            // queryScene is set only for this lookup and removed right after, so it does not stay
            // in the form parameters.
            customParams.put("queryScene", "getCaptain");
            TaskHandleContext context = getTaskInfo(customParams);
            customParams.remove("queryScene");
            if (WfUtils.isEmptyString(pCaption)) {
                // The context is passed through customParams only for getCaptainForInitial, then
                // removed again.
                customParams.put("taskHandleContext", context);
                ILocaleString captain = getCaptainForInitial(customParams, isPCShow);
                caption = WfUtils.getLocaleValue(captain);
                customParams.remove("taskHandleContext");
            } else {
                caption = pCaption.toString();
            }
            parameter.setCaption(caption);
            // With no task, the caption is already set, but none of the task fields are copied
            // into the parameters.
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
        // Reached with caption still null when all three parameters were present. pCaption is then
        // used, or "" when pCaption is empty.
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
        // A missing cache value parses as false, so the deal panel stays hidden.
        Boolean showTaskDealPanel = Boolean.parseBoolean(getPageCache().get("showTaskDealPanel"));
        getView().setVisible(showTaskDealPanel, new String[]{"flexpanelap3"});
        // The transfer button's visibility is applied only while the panel is shown.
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
        // Subscription is always off for mobile submits here.
        boolean subscribeSign = false;
        Boolean.valueOf(Boolean.parseBoolean(params.get("isBackToBackVote").toString()));
        Boolean isYunzhijiaTask = Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());
        // The node type passed to the sensitive-field check depends on the isYunzhijiaTask flag.
        String nodeType = isYunzhijiaTask.booleanValue() ? "YunzhijiaTask" : "AuditTask";

        //敏感字段发生变化
        if (ApprovalPluginUtil.senstiveFieldChangeShowForm(getView(), this, getTaskService(), getAuditType(checkedValue), "mob", nodeType)) {
            return;
        }
        JSONObject arg = showSubmitApprovalData(approvalMsg, subscribeSign, view.getPageId(), checkedValue, getPageCache().get("dataItems"));
        arg.put("isPCShow", isPCShow);
        arg.put("mustInputForApprovalMsg", ApprovalPluginUtil.isMustInputForApprovalMsg(getView(), "textareafield_msg"));
        Boolean isSubmitSuccess = submitData(arg);
        // The success page is shown only when submitData reports success.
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

        // Only non-null parameters are copied, so keys absent from params keep whatever value the
        // page cache already holds. Writing the map at once replaces many single puts.
        if (WfUtils.isNotEmptyForMap(cacheMap)) {
            //批量放到缓存中
            getPageCache().put(cacheMap);
        }
    }

}
