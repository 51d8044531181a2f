package kd.bos.workflow.taskcenter.plugin;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.PictureResourceEnum;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {
    /**
     * Returns null when no row is selected or the row's person part is empty; otherwise returns a
     * list of Long ids, which may be empty once blacklisted people are removed.
     */
    private List<Object> getCurrentSelectedPersonValue(String entryEntityName , String textFieldName , List blackList){
        List<Object> selectedPersonValueForCurrent=null;
        List<Object> selectedPersonValueForCurrentFinal=new ArrayList<>();
        DynamicObject object = this.getSelectRowData(entryEntityName);
        if (null != object) {
            // Only the text before the first "_and_" holds the person ids, and that text is split
            // on the ideographic comma "、". Each piece must parse as a long, or Long.valueOf
            // throws.
            String nextNodeValue = object.get(textFieldName).toString();
            String nextDealPersonNumber = nextNodeValue.split("_and_")[0];
            if (WfUtils.isNotEmpty(nextDealPersonNumber)) {
                //当前选择人员
                String[] selectedPersonValues = nextDealPersonNumber.split("\u3001");
                Object[] params = Arrays.copyOf(selectedPersonValues, selectedPersonValues.length);
                selectedPersonValueForCurrent = Arrays.asList(params);
                // The raw selection is cached as strings before any blacklist filtering, so this
                // cache entry can still contain blacklisted ids.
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
                                // Blacklist entries are compared numerically through their string
                                // form, so Integer, Long and String entries all match the same id.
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

    public List<Object> getSelectedPersonValues(String entryEntityName, String textFieldName) {
        //当前选择人员+所有必选人员
        List<Object> selectedPersonValuesForFinal=new ArrayList<>();

        //当前环节可分配审批人黑名单
        String taskdefinitionkey = getPageCache().get("currenttaskdefinitionkey");
        // The blacklist and the required list are cached per task definition key, so both lookups
        // must use the same current key.
        List blackList = (List)WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_blackList_list"+taskdefinitionkey), List.class);

        //当前选择人员
        List<Object> selectedPersonValueForCurrent = getCurrentSelectedPersonValue(entryEntityName,textFieldName,blackList);
        if(WfUtils.isNotEmptyForCollection(selectedPersonValueForCurrent)){
            selectedPersonValuesForFinal.addAll(selectedPersonValueForCurrent);
        }

        //所有必选人员
        //可分配审批人必选列表
        List requiredPerson = (List<Object>)WfUtils.transferToTypeValueFromStringValue(getPageCache().get("btnAllowNextPerson_allow_required_list"+taskdefinitionkey), List.class);


        List<Object> selectedPersonValueForRequired = ParticipantRangeUtil.getRequiredSelectedPersonValues(blackList,taskdefinitionkey,requiredPerson);
        if(WfUtils.isNotEmptyForCollection(selectedPersonValueForRequired)){
            // The required list is cached only when it is non-empty, so an earlier non-empty value
            // under this key is never cleared here.
            this.getPageCache().put("selectedPersonValueForRequired" + taskdefinitionkey, SerializationUtils.toJsonString(selectedPersonValueForRequired));
            selectedPersonValuesForFinal.addAll(selectedPersonValueForRequired);
        }

        // Current selections come first and required people follow. distinct() keeps the first
        // occurrence and its order.
        return selectedPersonValuesForFinal.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Returns an empty string when required people are not shown, there are none, or every one
     * appears in returnDataList. Otherwise it returns a message naming all required people, not
     * just the missing ones.
     */
    public String getTipsForModifyPerson(List<Map<String, Object>> returnDataList) {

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
                    // Every entry in returnDataList must carry a non-null "returnDataUserId". Ids
                    // are compared as strings, so 5 and 5L match.
                    if (value.toString().equals(map.get("returnDataUserId").toString()) ) {
                        requiredNum++;
                    }
                }
            }

            List<String> names = new ArrayList<>(requiredNum);

            // This count works only if each required id appears at most once in returnDataList. If
            // required ids A and B both appear, requiredNum is 2 and equals the list size.
            if (requiredNum == requiredPerson.size()) {//说明必选人都在可分配审批人选定项里
                return tips;
            }
            Map<String, Object> userInfo = null;
            for (Object value : requiredPerson) {//走到这还没有 return,说明有必选人不在可分配审批人列表里
                // The cast expects the cached required ids to deserialize as Integer.
                userInfo = UserServiceHelper.getUserInfoByID(((Integer) value).longValue());
                names.add(userInfo.get("name") + "");
            }
            String join = Joiner.on(",").join(names);
            // ResManager returns the localized template with a %s placeholder, and the
            // comma-joined names are then formatted into it.
            tips = ResManager.loadKDString("“%s”为必选人员，不可删除，请重新选择。", "ApprovalPluginNew_31", "bos-wf-formplugin", new Object[0]);;
            tips = String.format(tips, join);
        }

        return tips;
    }

    public List<QFilter> getFilterForPlugin() {
        return null;
    }

    protected boolean isHideYzj() {
        boolean isShowByURL = Boolean.parseBoolean(this.getPageCache().get("isShowByURL"));
        logger.info("isHideYzj isShowByURL:"+isShowByURL);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("isHideYzj customParams:"+customParams);
        
        //通过URL打开且不是从消息中心进入
        if (isShowByURL && !"wf_msg_center".equals(this.getView().getFormShowParameter().getParentFormId())) {
              
        	Object appType = customParams.get("apptype");
        	// The cast assumes apptype is a String when present. This value is matched
        	// case-insensitively, while "dd" and "wxqyh" must match exactly.
        	if(appType != null && "yunzhijiaup".equalsIgnoreCase((String)appType)){
        		logger.info("isHideYzj yzjup");
        		return Boolean.FALSE;
        	}
        	
        	//不是从云之家进入时隐藏
            Object fromYzj = customParams.get("fromyzj");
            logger.info("isHideYzj fromYzj:"+fromYzj);
            // A missing fromyzj hides the page, and any value other than "true" (ignoring case)
            // also hides it.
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
        if(WfUtils.isNotEmptyForMap(customParams)){
            Object appType = customParams.get("apptype");
            return WfUtils.isNotEmptyString(appType)&&"dd".equals(appType);
        }
        return false;
    }

    public boolean isShowPageForView(){

        //关闭按钮,仅关闭了窗口
        if(isExpectValueFromParams("closeType","closeWin")){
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
            Object fromyzj = customParams.get("fromyzj");
            if(WfUtils.isNotEmptyString(fromyzj) && Boolean.parseBoolean(fromyzj.toString() ) ){
                return false;
            }
        }
        return true;
    }

    public void showPageForView(String mToolBarButtonsName){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("onlyView", Boolean.TRUE);
        parameter.setCustomParam("mToolBarButtonsName", mToolBarButtonsName);
        parameter.setCustomParam("showPageForView",true);
        // The type stays "dynApply" so isFromDynApply() still holds after the reload. Any other
        // type becomes "handled".
        if(!"dynApply".equals(parameter.getCustomParam("type")))
            parameter.setCustomParam("type","handled");
        // The model is rebuilt after the custom params are set so the refreshed view picks up
        // onlyView and the new type.
        getModel().createNewData();
        this.getView().updateView();
    }

    /**
     * 从钉钉或企业微信进入时不显示撤回按钮
     */
    public boolean isHideWidthdraw(){
         // WeLink is not part of this check, unlike isHideYzj.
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
        ViewFlowchartUtil.viewFlowChartOnMobile(this.getView(), this.getPageCache().get("processInstanceId"), true);
    }


    /**
     * 平台传递参数公共方法
     * @param openIds 讨论组成员openid
     * @param groupName 讨论组名称
     * @param controlName 讨论组控件
     */
    protected void showDiscussFunc(List openIds, String groupName, String controlName) {
        LinkedHashMap param = this.getParameterForYzjChat(false);
        // openIds must be non-null and mutable. The current user's own openId is removed in place,
        // so the caller's list changes too.
        if (0 != openIds.size()) {
            openIds.remove(RequestContext.get().getUserOpenId());
        }
        param.put("openIds", openIds);
        param.put("groupName", groupName);
        String businessKeyForGroup = null;
        Boolean isYunzhijiaTask = Boolean.valueOf(this.getPageCache().get("isYunzhijiaTask"));
        // Yunzhijia tasks group the discussion under the parent task id, and all other tasks use
        // their own task id.
        if (isYunzhijiaTask) {
            businessKeyForGroup = this.getPageCache().get("parenttaskid");
        } else {
            businessKeyForGroup = this.getPageCache().get("taskid");
        }

        param.put("businesskey", businessKeyForGroup);
        // The requesting user is not made the group owner.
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
        String content = null;
        if (isPC) {
            content = this.getPageCache().get("subject");
        } else {
            content = this.getPageCache().get("subjectformob");
        }
        // Without a subject, the bill number is used as the chat content.
        if(WfUtils.isEmpty(content)){
            content=String.format(ResManager.loadKDString("单据编码：%s", "ApprovalPluginNew_42", "bos-wf-formplugin", new Object[0]) ,  this.getPageCache().get("BILLNO"));//给到单据主题标题
        }
        String title = null;

        String entityName = this.getPageCache().get("entityname");
        String startName = getPageCache().get("startName");
        // A literal "null" string is treated as a missing starter name. Otherwise the title reads
        // "<starter>的<entity>", for example "Alice的Expense".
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
        // The flowassist light app id is taken from the yunzhijia configuration when that is
        // enabled, and from yunzhijiaeco otherwise. It is sent only when non-empty.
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
        UserTask flowElement = context.getFlowElement();
        String type = context.getType();
        // formkey must be at least one character long. For example, "abc1" becomes summary number
        // "abc".
        String billSummaryNumber = formkey.substring(0, formkey.length() - 1);//单据摘要编码为formkey去掉末位字符
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(billSummaryNumber);
        showParameter.setCustomParam("billid", businesskey);
        QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
        DynamicObject dynamicObject = null;
        // A load failure is only logged and is handled like a missing record, which shows the
        // notification below.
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
        // The bill is loaded using the form type configured on the summary, not one derived from
        // formkey.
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

        // The summary opens for editing only when the task is still to be handled and the summary
        // configuration allows edits.
        if ("toHandle".equals(type) && WFBillSummaryUtil.editable(dynamicObject)) {
            showParameter.setStatus(OperationStatus.EDIT);
            // A coordinated task is downgraded to read-only unless its auto-coordinate model
            // allows the field to be modified.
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
            showParameter.setCustomParam("type", "handled");
            showParameter.setStatus(OperationStatus.VIEW);
        }

        String pageId = UUID.randomUUID().toString();
        // The page id is stored so later code on this form can find the summary page it opened.
        this.getPageCache().put("pageid", pageId);
        showParameter.setPageId(pageId);
        showForm(showParameter);

    }

    /**
     * 设置节点中的附加信息，到缓存中
     */
    private void setPageCacheInfoFlowElement(UserTask element,Map<String, String> cacheMap){
        // A null element leaves cacheMap unchanged.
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
        // This flag is set before the suspension check, so it stays set even when the dialog is
        // not opened.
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

        // The callback key must match the name handled in the close callback.
        parameter.setCloseCallBack(new CloseCallBack(this, "showAddSignPageCallBack"));
        this.showForm(parameter);
    }
    /**
     * 会审人员讨论
     */
    protected void showReviewDiscussFunc() {
        List openIds = null;
        String pagecache = this.getPageCache().get("approvalRecordOpenIdsForReview");
        if (WfUtils.isNotEmpty(pagecache)) {
            // The cached list is deserialized fresh each time, so removing the current user in
            // showDiscussFunc never changes the cache.
            openIds = (List) SerializationUtils.fromJsonString(pagecache, List.class);
        } else {
            Long parenttaskid = WfUtils.normalizeId(this.getPageCache().get("parenttaskid"));
            openIds =
                ApprovalPluginUtil.getOpenIdsForApprovalRecordReview(super.getTaskService(), parenttaskid);
            if (WfUtils.isNotEmptyForCollection(openIds)) {
                // An empty result is not cached, so it is queried again on the next click.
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
                // As with the review list, only a non-empty result is cached.
                this.getPageCache().put("approvalRecordItems", SerializationUtils.toJsonString(openIds));
            }
        }
        showDiscussFunc(openIds, ResManager.loadKDString("群组讨论", "ApprovalPluginNew_45", "bos-wf-formplugin", new Object[0]),
            "approvalrecordap");

    }


}
