/*
 * Drives the mobile page on which a user carries out one workflow task action: approve, reject or
 * force-reject, terminate, transfer, circulation, reminder, coordination request or coordination
 * response. On creation, afterCreateNewData reads the custom parameters, fills the card entry for
 * the chosen action, and leaves visible only the panel and button of that action. Click dispatches
 * each button to a validate-and-submit routine; child forms (user pickers, reject chooser, common
 * comments, sensitive-field prompt) report back through closedCallBack, and confirmation boxes
 * through confirmCallBack. State moves between these calls through page-cache keys such as
 * dataItems, taskid, processDefinitionId, processInstanceId, taskdefinitionkey and auditNumber,
 * which must be cached before the submit and lookup methods read them.
 */
package kd.bos.workflow.taskcenter.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditCommentModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.entity.PreCalculateParam;
import kd.bos.workflow.taskcenter.plugin.udlayout.bus.WFApprovalMobilePageBUS;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * description: 移动端交互页Plugin
 */
public class ApprovalDealPageMobilePluginNew extends ApprovalPageMobilePluginNew implements RowClickEventListener {

    /**
     * Workflow service used by setDefaulAuditText and buildPreCalculateParam to load the BPMN
     * model from the process definition and instance ids held in the page cache; the coordination
     * and circulation submit methods fetch their own instance locally instead.
     */
    WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
    /**
     * Key of the flex panel that wraps each card row of the next-node entry; click treats a tap on
     * it as a participant change, but only for rows flagged as editable.
     */
    private static final String CARDENTRYFLEXPANELAP = "cardentryflexpanelap1";
    private static final String APPROVAL_DEAL_PAGE_MOBILE_PLUGIN_NEW_17 = "ApprovalDealPageMobilePluginNew_17";

    /*属性控件*/
    private static final String FLEXPANELAP_APPROVAL = "flexpanelap_approval";                      //审批类型面板
    private static final String LABELAP_TODO = "labelap_todo";                                      //下一节点待定
    private static final String IMAGEAP_QUESTION = "imageap_question";                              //下一节点问号标志
    private static final String LABELAP_TODO_REJECT = "labelap_todo_reject";                        //回退下一节点非人工审批节点待定
    private static final String IMAGEAP_QUESTION_REJECT = "imageap_question_reject";                //回退下一节点非人工审批节点问号
    private static final String BTN_RECALLMODIFY = "btn_recallmodify";                              //撤消修改按钮
    public static final String ENTRYENTITY_NEXTNODE_MOB = "entryentity_nextnode_mob";               //下个节点
    private static final String PICTUREFIELD_NEXTNODE = "picturefield_nextnode";                    //下一节点的对应人员
    public static final String TEXTFIELD_NEXTNODEVALUE = "textfield_nextnodevalue";                 //下一节点的对应人员的id还有网关值
    private static final String NODENAME = "nodename";                                              //下一节点的对应人员名称
    private static final String IMAGEAP_CHANGEPERSON = "imageap_changeperson";                      //修改下一个节点的人员

    private static final String IMAGEAP_TRANSFERPERSON = "imageap_transferperson";                  //转交人员
    private static final String IMAGEAP_CIRCULATIONPERSON = "imageap_circulationperson";            //传阅人员
    private static final String MSG_APPROVAL = "approvalmsg";                                       //审批意见
    private static final String LABELAP_MSG = "labelap_msg";                                        //转交、传阅、协办内容
    /*功能按钮*/
    private static final String MBARITEMAP_CANCEL = "mbaritemap_cancel";
    private static final String MBARITEMAP_SUBMIT = "mbaritemap_submit";
    private static final String MBARITEMAP_REJECT = "mbaritemap_reject";
    private static final String MBARITEMAP_TRANSFER = "mbaritemap_transfer";                        //转交按钮
    private static final String MBARITEMAP_CIRCULATION = "mbaritemap_circulation";                  //传阅按钮
    private static final String MBARITEMAP_REMINDER = "mbaritemap_reminder";                        //催办按钮
    private static final String MBARITEMAP_COORDINATE = "mbaritemap_coordinate";                    //协办按钮
    private static final String MBARITEMAP_COORDINATERP = "mbaritemap_coordinaterp";                //协办响应

    /*查看审批进度*/
    private static final String FLEXPANELAP_CAMEPROGRESSPANEL = "cameprogresspanel";                //来自云之家待办查看审批进度柔性面板
    private static final String PROGRESSLABEL = "progresslabel";                                    //查看审批进度
    private static final String FLEXPANELAP_SUBSCRIBEPANEL = "subscribepanel";                      //订阅之后重新接收提醒进度柔性面板
    private static final String SUBSCRIBESIGN = "subscribe";                                        //订阅之后重新接收提醒
    private static final String IMAGEAP_PROGRESS = "imageap_progress";                              //查看审批进度
    private static final String WF_APPROVALPROGRESSPAGE = "wf_approvalprogresspage";

    /*退回属性控件*/
    private static final String FLEXPANELAP_REJECT = "flexpanelap_reject";                          //退回下个节点选择面板
    private static final String ENTRYENTITY_REJECT = "entryentity_reject";                          //退回节点列表
    private static final String PICTUREFIELD_REJECT = "picturefield_reject";                        //退回节点列表中的头像
    private static final String NAME_REJECT = "name_reject";                                        //退回节点列表中的名字
    private static final String NODENAME_REJECT = "nodename_reject";                                //退回节点列表中的节点名称
    private static final String NODEVALUE_REJECT = "nodevalue_reject";                              //退回节点列表中的节点值
    private static final String IMAGEAP_REJECT = "imageap_reject";
    private static final String LABELAP_REJECTTITLE = "labelap_rejecttitle";

    /*转交属性控件*/
    private static final String FLEXPANELAP_TRANSFER = "flexpanelap_transfer";                      //转交面板
    private static final String ENTRYENTITY_TRANSFER = "entryentity_transfer";                      //转交列表
    private static final String PICTUREFIELD_TRANSFER = "picturefield_transfer";                    //转交头像
    private static final String USERNAME_TRANSFER = "username_transfer";                            //转交者
    private static final String USERID_TRANSFER = "userid_transfer";                                //转交者userid
    private static final String NODENAME_TRANSFER = "nodename_transfer";                            //转交节点
    private static final String SUBSCRIBE_TRANSFER = "subscribe_transfer";                          //发送转交

    /*传阅属性控件*/
    private static final String FLEXPANELAP_CIRCULATION = "flexpanelap_circulation";                //传阅面板
    private static final String ENTRYENTITY_CIRCULATION = "entryentity_circulation";                //传阅列表
    private static final String PICTUREFIELD_CIRCULATION = "picturefield_circulation";              //传阅头像
    private static final String USERNAME_CIRCULATION = "username_circulation";                      //传阅者
    private static final String USERID_CIRCULATION = "userid_circulation";                          //传阅者userid
    private static final String NODENAME_CIRCULATION = "nodename_circulation";                      //传阅节点

    /*协办属性控件*/
    private static final String FLEXPANELAP_COORDINATE = "flexpanelap_coordinate";                  //协办按钮弹出信息框面板
    private static final String ENTRYENTITY_COORDINATE = "entryentity_coordinate";                  //协办发起界面entrity
    private static final String PICTUREFIELD_COORDINATE = "picturefield_coordinate";                //协办发起头像
    private static final String USERNAME_COORDINATE = "username_coordinate";                        //协办人员名称
    private static final String USERID_COORDINATE = "userid_coordinate";                            //协办人员Id
    private static final String NODENAME_COORDINATE = "nodename_coordinate";                        //协办节点来源
    private static final String IMAGEAP_COORDINATE = "imageap_coordinate";                          //是否可修改的协办信息
    private static final String FLEXPANELAP_ISPUBLIC = "flexpanelap_ispublic";                        //是否公开
    private static final String FLEX_COORDINATEMSG = "flexcoordinate_msg";
    private static final String CONTENT_COORDINATE = "content_coordinate";

    /*协办响应属性控件*/
    private static final String FLEXPANELAP_COORDINATERP = "flexpanelap_coordinaterp";              //协办回复界面面板
    private static final String ENTRYENTITY_COORDINATERP = "entryentity_coordinaterp";              //协办回复界面entrity
    private static final String PICTUREFIELD_COORDINATERP = "picturefield_coordinaterp";            //协办回复头像
    private static final String USERNAME_COORDINATERP = "username_coordinaterp";                    //协办回复人员名称
    private static final String NODENAME_COORDINATERP = "nodename_coordinaterp";                    //协办回复节点来源
    private static final String ATTACHMENT = "attachment";                                          //响应附件
    private static final String FLEXPANELAP_ATTACHMENT = "flexpanelap_attachment";

    /*催办属性控件*/
    private static final String FLEXPANELAP_REMINDER = "flexpanelap_reminder";                      //催办界面面板
    private static final String ENTRYENTITY_REMINDER = "entryentity_reminder";                      //催办界面entrity
    private static final String PICTUREFIELD_REMINDER = "picturefield_reminder";                    //催办头像
    private static final String USERFIELD_REMINDER = "userfield_reminder";                          //催办人员
    private static final String NODENAME_REMINDER = "nodename_reminder";                            //催办节点名称

    private static final String CLICK_SHOW = "show";                                                //提交页面展示
    private static final String CLICK_MODIFY = "modify";
    private static final String BTN_COMMONAUDITCOMMENT ="btn_commonauditcomment";
    /**
     * Every control that showOrHideControls toggles: it hides all 17 keys here that are not in the
     * chosen subset and shows the subset, so a control missing from this list keeps whatever
     * visibility it already had.
     */
    private static final String[] SHOWCONTROLNAME_ALL = {FLEXPANELAP_REJECT, MBARITEMAP_REJECT,
            FLEXPANELAP_APPROVAL, MBARITEMAP_SUBMIT,
            FLEXPANELAP_TRANSFER, MBARITEMAP_TRANSFER,
            FLEXPANELAP_CIRCULATION, MBARITEMAP_CIRCULATION,
            FLEXPANELAP_REMINDER, MBARITEMAP_REMINDER,
            FLEXPANELAP_COORDINATE, MBARITEMAP_COORDINATE, FLEXPANELAP_ISPUBLIC,FLEX_COORDINATEMSG,
            FLEXPANELAP_COORDINATERP, MBARITEMAP_COORDINATERP,
            FLEXPANELAP_ATTACHMENT};

    /**
     * Per-action visibility subsets; each pairs an action's panel with its bottom-bar button, and
     * setDealPageInfo passes exactly one of them to showOrHideControls.
     */
    private static final String [] SHOWCONTROLNAME_TRANSFER = {FLEXPANELAP_TRANSFER,MBARITEMAP_TRANSFER};
    private static final String [] SHOWCONTROLNAME_CIRCULATION =  {FLEXPANELAP_CIRCULATION,MBARITEMAP_CIRCULATION};
    private static final String [] SHOWCONTROLNAME_REMINDER =  {FLEXPANELAP_REMINDER,MBARITEMAP_REMINDER};
    private static final String [] SHOWCONTROLNAME_COORDINATE =  {FLEXPANELAP_COORDINATE,MBARITEMAP_COORDINATE};
    /**
     * Used for a coordination request that is not a task coordination; it differs from
     * SHOWCONTROLNAME_COORDINATE only by also showing the is-public panel.
     */
    private static final String [] SHOWCONTROLNAME_COORDINATE_PUBLIC =  {FLEXPANELAP_COORDINATE,MBARITEMAP_COORDINATE,FLEXPANELAP_ISPUBLIC};
    /**
     * The coordination response also shows the attachment panel and the coordination message
     * panel, both of which every other subset hides.
     */
    private static final String [] SHOWCONTROLNAME_COORDINATERP = {FLEXPANELAP_COORDINATERP,MBARITEMAP_COORDINATERP,FLEXPANELAP_ATTACHMENT,FLEX_COORDINATEMSG};
    private static final String [] SHOWCONTROLNAME_REJECT = {FLEXPANELAP_REJECT,MBARITEMAP_REJECT};
    private static final String [] SHOWCONTROLNAME_APPROVAL = {FLEXPANELAP_APPROVAL,MBARITEMAP_SUBMIT};

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Defaults the app id to "wf" only when the caller left it null, then lets the utility add
        // extra node-template plugins before the form is shown.
        FormShowParameter p = (FormShowParameter)e.getSource();
        if (p.getAppId() == null) {
            p.setAppId("wf");
        }
        ApprovalPluginUtil.addExtraNodeTplApprovalPluginsBeforeShowForm(e.getFormShowParameter());
    }

    @Override
    public void initialize() {
        // Every key listed here reaches click; CARDENTRYFLEXPANELAP and the image keys are
        // containers rather than buttons, which is why click also reads keys from Container
        // sources.
        this.addClickListeners(new String[]{MBARITEMAP_CANCEL, MBARITEMAP_SUBMIT, BTN_RECALLMODIFY,
                IMAGEAP_PROGRESS, IMAGEAP_REJECT, MBARITEMAP_REJECT,MBARITEMAP_TRANSFER,
                MBARITEMAP_CIRCULATION,MBARITEMAP_REMINDER,MBARITEMAP_COORDINATE, MBARITEMAP_COORDINATERP,
                IMAGEAP_CHANGEPERSON, IMAGEAP_TRANSFERPERSON, IMAGEAP_CIRCULATIONPERSON,
                IMAGEAP_COORDINATE,CARDENTRYFLEXPANELAP, CLICK_MODIFY, CLICK_SHOW,BTN_COMMONAUDITCOMMENT});
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Custom params are copied to the page cache by the parent class first, because later
        // steps read processDefinitionId, processInstanceId, taskdefinitionkey and taskid from the
        // cache rather than from params.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        logger.info("ApprovalDealPageMobilePluginNew.afterCreateNewData 接收的参数 params:" + params);
        super.setPageCacheData(params);
        String auditType = (String)params.get("auditType");
        // Terminate needs no entry data: it hides the coordination message, process attachment and
        // user picker, shows only the submit button and fills the default opinion; every other
        // action builds its page in setDealPageInfo.
        if ("terminate".equals(auditType)) {
            this.getView().setVisible(false, new String[]{"flexcoordinate_msg", "flexpanel_procattach", "userf7control"});
            this.getView().setVisible(true, new String[]{"mbaritemap_submit"});
            this.setDefaulAuditText();
        } else {
            this.getView().setVisible(false, new String[]{"userf7control"});
            this.setDealPageInfo(params);
        }
        // The mandatory-input marker for the approval message is hidden when the utility reports
        // that the opinion is not required on this view.
        boolean displayMsgMi = ApprovalPluginUtil.isMustInputForApprovalMsg(this.getView(), "approvalmsg");
        if (!displayMsgMi) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelap_mi"});
        }
    }

    /**
     * Fills the approval message. Priority: a common comment whose decision list contains the
     * audit number, then (if enabled in configuration) the first enabled base-data comment for
     * this decision type, then the node's default audit text when isNeedDefaultAdvice holds. The
     * common-comment button is hidden when no source matched or comment matching is off.
     */
    private void setDefaulAuditText() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String auditType = (String)params.get("auditType");
        String auditNumber = (String)params.get("auditNumber");
        // These cache values are parsed with Long.valueOf, so the page cache must already hold
        // numeric strings for both ids; a missing value makes parsing fail.
        Long processDefinitionId = Long.valueOf((String)this.getPageCache().get("processDefinitionId"));
        Long processInstanceId = Long.valueOf((String)this.getPageCache().get("processInstanceId"));
        String taskdefinitionkey = (String)this.getPageCache().get("taskdefinitionkey");
        BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
        AuditTask auditTask = (AuditTask)bpmnModel.getFlowElement(taskdefinitionkey);
        AuditCommentModel commentModel = auditTask.getAuditCommentModel();
        Boolean ignoreDefaultAdvice = WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
        // Default advice is applied when the ignoredefaultadvice setting is true or the action is
        // plain approve; for example, reject with the setting false or null yields false and the
        // message is left unset.
        Boolean isNeedDefaultAdvice = (ignoreDefaultAdvice != null && ignoreDefaultAdvice) || "approve".equals(auditType);
        if (commentModel != null && commentModel.isAuditCommentWhenMatch()){
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_COMMONAUDITCOMMENT});
            String auditText = "";
            List<AuditComment> comments = commentModel.getAuditComments();
            // Keeps only comments with a non-empty decision that contains the audit number as a
            // substring; the first survivor wins.
            comments = comments.stream().filter((comment) -> {
                return WfUtils.isNotEmpty(comment.getDecision());
            }).filter((comment) -> {
                return comment.getDecision().contains(auditNumber);
            }).collect(Collectors.toList());
            if(!comments.isEmpty()){
                auditText = this.getAuditComment(comments.get(0)).getLocaleValue();
            }else if(WfConfigurationUtil.enableGetCommentFromBasedata()){
                QFilter qDecisionType = new QFilter("decisiontype", "=", auditType);
                QFilter qEnable = new QFilter("enable", "=", true);
                // Loads at most one row, ordered by number, of enabled common comments for this
                // decision type; its name is read in the request language.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_commonauditcommenttree", "name", new QFilter[]{qDecisionType, qEnable}, "number", 1);
                if (dynamicObjects.length > 0) {
                    ILocaleString auditName = dynamicObjects[0].getLocaleString("name");
                    auditText = WfMultiLangUtils.getValueFromLocalString(auditName, RequestContext.get().getLang().toString());
                }else {
                    this.getView().setVisible(false, new String[]{BTN_COMMONAUDITCOMMENT});
                }
            }else {
                this.getView().setVisible(false, new String[]{BTN_COMMONAUDITCOMMENT});
            }
            // An empty result from every comment source falls back to the node's audit text, but
            // only under the default-advice rule; otherwise the possibly empty comment text is
            // written as is.
            if (WfUtils.isEmpty(auditText) && isNeedDefaultAdvice) {
                this.getModel().setValue("approvalmsg", this.getAuditText(auditNumber).getLocaleValue());
            } else {
                this.getModel().setValue("approvalmsg", auditText);
            }
        } else {
            // With no comment model or matching turned off, the button is hidden and, when
            // allowed, the node's audit text is used; only this branch raises the after-create
            // custom event itself.
            this.getView().setVisible(false, new String[]{BTN_COMMONAUDITCOMMENT});
            if (isNeedDefaultAdvice) {
                this.getModel().setValue("approvalmsg", this.getAuditText(auditNumber).getLocaleValue());
            }
            trigAfterCreatNewDataForApprovalCustomEvent();
        }
    }

    /**
     * Builds the page for every action except terminate, and is also re-run with the data the
     * reject chooser returns. Each branch picks a visibility subset, fills its card entry and sets
     * the title and message; approve and reject also set progress and attachment panels. The
     * auditNumber is cached first because later lookups read it from the cache.
     */
    private void setDealPageInfo(Map<String, Object> params) {
        String auditType = (String)params.get("auditType");
        String auditNumber = (String)params.get("auditNumber");
        this.getPageCache().put("auditNumber", auditNumber);

        String[] showControlName = null;
        boolean isShowYunzhijiaPage = false;
        // Process attachments and the common-comment button start hidden; only the approve/reject
        // branch re-enables attachments, and setDefaulAuditText may re-show the button.
        this.getView().setVisible(false, new String[]{"flexpanel_procattach"});
        this.getView().setVisible(false, new String[]{"btn_commonauditcomment"});
        if ("auditType_transfer".equals(auditType)) {                   //转交弹出页面
            showControlName = SHOWCONTROLNAME_TRANSFER;
            this.setEntryEntityForOtherFunc(params, ENTRYENTITY_TRANSFER, auditType);
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
        } else if ("audittype_circulation".equals(auditType)) {       //传阅弹出页面
            showControlName = SHOWCONTROLNAME_CIRCULATION;
            this.setEntryEntityForOtherFunc(params, ENTRYENTITY_CIRCULATION, auditType);
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
            this.getModel().setValue("approvalmsg", ResManager.loadKDString("请参阅。", "ApprovalDealPageMobilePluginNew_3", "bos-wf-formplugin", new Object[0]));
        } else if ("audittype_reminder".equals(auditType)) {
            showControlName = SHOWCONTROLNAME_REMINDER;
            this.setEntryEntityForOtherFunc(params, ENTRYENTITY_REMINDER, auditType);
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
            this.getModel().setValue("approvalmsg", ResManager.loadKDString("您好，事情紧急，请尽快处理，谢谢。", "ApprovalDealPageMobilePluginNew_4", "bos-wf-formplugin", new Object[0]));
        } else if ("audittype_coordinate".equals(auditType)) {
            // The custom parameter is compared with the string "true"; any other value, including
            // null, counts as a public coordination request and adds the is-public panel.
            if ("true".equals(this.getView().getFormShowParameter().getCustomParam("is_taskcoordinate"))) {
                showControlName = SHOWCONTROLNAME_COORDINATE;
            } else {
                showControlName = SHOWCONTROLNAME_COORDINATE_PUBLIC;
            }

            this.setEntryEntityForOtherFunc(params, ENTRYENTITY_COORDINATE, auditType);
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
            // For task coordination the two labels are retitled from the configured transfer name,
            // using the "%s至" and "%s内容" resources.
            if ("true".equals(this.getView().getFormShowParameter().getCustomParam("is_taskcoordinate"))) {
                Label title = (Label)this.getView().getControl("labelap_coordinate");
                title.setText(String.format(ResManager.loadKDString("%s至", "ApprovalDealPageMobilePluginNew_23", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
                Label content = (Label)this.getView().getControl("labelap_msg");
                content.setText(String.format(ResManager.loadKDString("%s内容", "ApprovalDealPageMobilePluginNew_24", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getTransferName()));
            }

            this.getModel().setValue("approvalmsg", WFMultiLangConstants.getTipsForRequestCoordinate());

        } else if ("audittype_coordinaterp".equals(auditType)) {
            showControlName = SHOWCONTROLNAME_COORDINATERP;
            this.setEntryEntityForCoordinaterp(params);
            super.setNextNodeTitle(auditType, LABELAP_MSG, null);
        } else {
            // Approve and reject expect getNextNodeMap in params with isShowHref and
            // nextNodeMapList; a missing map makes this line fail.
            Map<String, Object> getNextNodeMap = (Map)params.get("getNextNodeMap");
            Boolean isShowHref = (Boolean)getNextNodeMap.get("isShowHref");
            List<Map<String, Object>> nextNodeMapList = (List)getNextNodeMap.get("nextNodeMapList");
            isShowYunzhijiaPage = true;
            boolean showStatus = WFApprovalMobilePageBUS.getShowStatus(this.getPageCache());
            // The "show" link is visible only when the show status from the page cache is false;
            // clicking it builds the next-node data on demand.
            this.getView().setVisible(!showStatus, new String[]{CLICK_SHOW});
            // Any action other than reject and forceReject is handled as approval: the next-node
            // entry is filled and the default opinion set.
            if (!"reject".equals(auditType) && !"forceReject".equals(auditType)) {
                showControlName = SHOWCONTROLNAME_APPROVAL;
                logger.info("是否可以修改参与人:" + isShowHref);
                this.setEntryEntityApproval(nextNodeMapList, auditType, isShowHref);
                this.setDefaulAuditText();
            } else {
                showControlName = SHOWCONTROLNAME_REJECT;
                this.setEntryEntityReject(nextNodeMapList);
                // Force reject writes the plain text of the node's audit text only when
                // ignoredefaultadvice is true, and always hides the common-comment button.
                if ("forceReject".equals(auditType)) {
                    ILocaleString auditText = this.getAuditText(auditNumber);
                    Boolean ignoreNextNode = WfConfigurationUtil.ignoreNextNode("ignoredefaultadvice");
                    if (ignoreNextNode != null && ignoreNextNode) {
                        this.getModel().setValue("approvalmsg", auditText.toString());
                    }
                    this.getView().setVisible(false, new String[]{"btn_commonauditcomment"});
                }
                // The change-target image inside the reject entry follows isShowHref.
                ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), ENTRYENTITY_REJECT, isShowHref, IMAGEAP_REJECT);
                // Caches the first reject target under auditNumber plus "_currentrow"; an audit
                // number "R1" gives the key "R1_currentrow". An empty list caches nothing.
                if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                    this.getPageCache().put(auditNumber + "_currentrow", SerializationUtils.toJsonString(nextNodeMapList.get(0)));
                }

                // isYunzhijiaTask is read with toString, so it must be present in params for
                // reject pages.
                super.setNextNodeTitle(auditType, LABELAP_REJECTTITLE, Boolean.valueOf(params.get("isYunzhijiaTask").toString()));
                // The first row is read only when there is at least one target node.
                if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                    // The first row's nextNodeValue is the node id that showRejectBackToNode
                    // receives.
                    String nextNodeId = (String)((Map)nextNodeMapList.get(0)).get("nextNodeValue");
                    super.showRejectBackToNode(auditType, nextNodeId);
                }
            }

            // Process attachments are initialised and the custom after-create event raised only
            // for approve and reject.
            this.initProcessAttachment();
            this.trigAfterCreatNewDataForApprovalCustomEvent();
        }

        // Passes true only from the approve/reject branch, so the progress and subscribe panels
        // follow that flag for every other action.
        super.showYunzhijiaPage(isShowYunzhijiaPage, params, FLEXPANELAP_CAMEPROGRESSPANEL, FLEXPANELAP_SUBSCRIBEPANEL, PROGRESSLABEL);
        logger.info("ApprovalDealPageMobilePluginNew.setDealPageInfo 操作类型:" + auditType + "；操作编码：" + auditNumber);

        // Runs last so visibility set inside the branches is overridden for every key in
        // SHOWCONTROLNAME_ALL.
        this.showOrHideControls(showControlName);
    }

    /**
     * Handles the "show" link: fetches or recalculates next-node data and renders it as approve,
     * with isShowHref read back from the cache; a missing cache value parses as false.
     */
    private void buildApprovalData() {
        List<Map<String, Object>> nextNodeMapList = this.buildDateItem();
        String isShowHrefStr = (String)this.getPageCache().get("isShowHref");

        this.setEntryEntityApproval(nextNodeMapList, "approve", Boolean.valueOf(isShowHrefStr));
    }

    /**
     * 协办响应界面加载
     *
     * @param params 传递给本页面的参数，取其中的节点名称
     */
    private void setEntryEntityForCoordinaterp(Map<String, Object> params) {
        // Fills the coordination response entry with one row per coordination link of the current
        // user on the cached task, then loads the request content, any saved opinion and
        // attachments, and caches the joined owner names. With no links the entry stays empty and
        // nothing else is set.
        IDataModel model = this.getModel();
        String entryName = "entryentity_coordinaterp";
        super.showClearEntryEntity(model, entryName);
        int i = 0;

        // Links are looked up by task id, the current user id and the type "coordinate"; the
        // taskid cache value must be numeric.
        List<IdentityLinkEntity> identityLinkEntities = super.getTaskService().getIdentityLinkEntitiesByTaskIdUserIdType(Long.valueOf(this.getPageCache().get("taskid")), Long.valueOf(RequestContext.get().getUserId()), "coordinate");
        if (null != identityLinkEntities && !identityLinkEntities.isEmpty()) {
            model.batchCreateNewEntryRow(entryName, identityLinkEntities.size());
            Object userName = null;
            StringBuilder nameSb = new StringBuilder();
            String nodeName = (String)params.get("nodetext");

            for (IdentityLinkEntity data : identityLinkEntities) {
                Map<String, Object> userInfo = super.getTaskService().getUserInfosByUserId(data.getOwnerId());
                userName = userInfo.get("username");
                String contxtPath = UrlService.getDomainContextUrl();
                // An owner whose username is "administrator" gets the fixed coordination icon and
                // the link's name formatter; the raw username is restored afterwards so the joined
                // name list still receives it.
                if ("administrator".equals(userName.toString())) {
                    model.setValue("picturefield_coordinaterp", contxtPath + "/icons/pc/other/xieban.png", i);
                    userName = data.getUserNameFormatter();
                    model.setValue("username_coordinaterp", userName, i);
                    userName = userInfo.get("username");
                } else {
                    String avatar = (String)userInfo.get("avatar");
                    if (WfUtils.isEmpty(avatar)) {
                        avatar = contxtPath + "/images/pc/emotion/default_person_82_82.png";
                    }

                    model.setValue("picturefield_coordinaterp", avatar, i);
                    // For other owners the display name comes from the participant record of this
                    // task and owner, falling back to the raw username when the formatter is
                    // empty.
                    QFilter filter1 = new QFilter("taskid", "=", data.getTaskId());
                    QFilter filter2 = new QFilter("userid", "=", data.getOwnerId());
                    QFilter[] filters = new QFilter[]{filter1, filter2};
                    DynamicObject identityLink = QueryServiceHelper.queryOne("wf_participant", "usernameformatter", filters);
                    String userNameFormatter = (String)identityLink.get("usernameformatter");
                    if (WfUtils.isNotEmpty(userNameFormatter)) {
                        model.setValue("username_coordinaterp", userNameFormatter, i);
                    } else {
                        model.setValue("username_coordinaterp", userName, i);
                    }
                }

                model.setValue("nodename_coordinaterp", nodeName, i);
                // Names are joined with a trailing comma, e.g. "a," then "a,b,"; the trailing
                // comma is cut before caching.
                nameSb.append(userName).append(',');
                ++i;
            }
            // The request content shown is the transfer opinion of the first link only.
            model.setValue("content_coordinate", ((IdentityLinkEntity)identityLinkEntities.get(0)).getTransferOpinion());

            // A previously saved opinion, if any, pre-fills the approval message so the user can
            // continue editing it.
            String coordinateMsg = CoordinateRecordUtil.getCoordinateMsg(this.getPageCache().get("taskid"), RequestContext.get().getUserId(), "coordinate");
            if (coordinateMsg != null) {
                model.setValue("approvalmsg", coordinateMsg);
            }

            // Saved attachment ids are set at row index 0 of the attachment field.
            Object[] attIds = CoordinateRecordUtil.getCoordinateAttachments(this.getPageCache().get("taskid"), RequestContext.get().getUserId());
            if (attIds != null) {
                model.setValue("attachment", attIds, 0);
            }
            // The length check guards the substring: with an empty builder, length minus one would
            // be -1.
            if(0 != nameSb.length()){
                this.getPageCache().put("taskCoordinateOwnerName", nameSb.substring(0, nameSb.length() - 1));
            }
        }

    }

    /**
     * Shared filler for transfer, circulation, reminder and coordination. Reads nextNodeMapList
     * from params, writes one row per item into entryName, and caches the whole params map under
     * dataItems; the submit methods later read nextNodeMapList back from that map. An empty list
     * clears the entry but still caches params.
     */
    private void setEntryEntityForOtherFunc(Map<String, Object> params, String entryName, String auditType) {
        IDataModel model = this.getModel();
        super.showClearEntryEntity(model, entryName);
        List<Map<String, Object>> returnDataList = (List)params.get("nextNodeMapList");
        if (0 < returnDataList.size()) {
            model.batchCreateNewEntryRow(entryName, returnDataList.size());
            int i = 0;
            String userId = null;
            Object avatar = null;
            String nodeText = (String)params.get("nodetext");

            for (Map<String, Object> entryData : returnDataList) {
                userId = entryData.get("returnDataUserId").toString();
                avatar = entryData.get("avatar");
                String userName = entryData.get("returnDataUserName").toString();
                // A missing avatar is looked up from the first id of a comma list, so "11,12"
                // loads the avatar of user 11.
                if (null == avatar && WfUtils.isNotEmpty(userId)) {
                    avatar = super.getTaskService().getUserInfosByUserId(Long.valueOf(userId.split(",")[0])).get("avatar");
                }

                if ("auditType_transfer".equals(auditType)) {
                    model.setValue("picturefield_transfer", avatar, i);
                    model.setValue("userid_transfer", userId, i);
                    model.setValue("username_transfer", userName, i);
                    model.setValue("nodename_transfer", nodeText, i);
                } else if ("audittype_circulation".equals(auditType)) {
                    model.setValue("picturefield_circulation", avatar, i);
                    model.setValue("userid_circulation", userId, i);
                    model.setValue("username_circulation", userName, i);
                    model.setValue("nodename_circulation", nodeText, i);
                } else if ("audittype_reminder".equals(auditType)) {
                    // Reminder rows drop the last character of the user-name text before display,
                    // e.g. "abc," becomes "abc".
                    model.setValue("userfield_reminder", userName.substring(0, userName.length() - 1), i);
                    model.setValue("picturefield_reminder", avatar, i);
                    // Reminder rows take their node name from the BPMN element of each item's own
                    // process definition, instance and task key, since items can come from
                    // different nodes.
                    RepositoryService repositoryService = super.getRepositoryService();
                    BpmnModel bpmnModel = repositoryService.getBpmnModel((Long)entryData.get("processDefinitionId"), (Long)entryData.get("processInstanceId"));
                    FlowElement elements = bpmnModel.getFlowElement((String)entryData.get("taskdefinitionkey"));
                    model.setValue("nodename_reminder", elements.getName(), i);
                } else if ("audittype_coordinate".equals(auditType)) {
                    model.setValue("picturefield_coordinate", avatar, i);
                    model.setValue("userid_coordinate", userId, i);
                    model.setValue("username_coordinate", userName, i);
                    model.setValue("nodename_coordinate", String.format(ResManager.loadKDString("%s节点  - ", "ApprovalDealPageMobilePluginNew_8", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()) + nodeText, i);
                }

                ++i;
            }
        }
        // After this call dataItems holds a map, whereas the approval and reject fillers cache a
        // list.
        this.getPageCache().put("dataItems", SerializationUtils.toJsonString(params));
    }

    /**
     * Returns next-node items, preferring the cached list and recalculating only when the cache is
     * absent or empty; a recalculation also caches isShowHref and the new list. The cached value
     * is parsed as a List, so this expects the list form written by the approval or reject
     * fillers.
     */
    public List<Map<String, Object>> buildDateItem() {
        if (this.getPageCache().get("dataItems") != null) {
            List<Map<String, Object>> list = (List)SerializationUtils.fromJsonString((String)this.getPageCache().get("dataItems"), List.class);
            if (list.size() != 0) {
                return list;
            }
        }

        // Recalculation asks the parent for the next user-task nodes using the parameters
        // assembled from the page cache.
        PreCalculateParam param = this.buildPreCalculateParam();
        Map<String, Object> nextUserTaskNode = super.getNextUserTaskNode(param.getAuditType(), param.getAuditNumber(), param.getAuditTask(), param.getBusinessKey(), param.getTaskid(), param.getTaskInfo());
        List<Map<String, Object>> dataItems = (List)nextUserTaskNode.get("dataItems");
        // isShowHref is written with toString, so the recalculated result must contain it.
        this.getPageCache().put("isShowHref", nextUserTaskNode.get("isShowHref").toString());
        this.getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));
        return dataItems;
    }

    /**
     * Assembles the pre-calculation input from page-cache values and the AuditTask element of the
     * current node; taskid and both process ids must be numeric strings in the cache.
     */
    public PreCalculateParam buildPreCalculateParam() {
        PreCalculateParam param = new PreCalculateParam();
        TaskHandleContext context = this.getTaskHandleContext();
        Long processDefinitionId = Long.valueOf((String)this.getPageCache().get("processDefinitionId"));
        Long processInstanceId = Long.valueOf((String)this.getPageCache().get("processInstanceId"));
        String taskdefinitionkey = (String)this.getPageCache().get("taskdefinitionkey");
        BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
        AuditTask auditTask = (AuditTask)bpmnModel.getFlowElement(taskdefinitionkey);
        param.setAuditNumber((String)this.getPageCache().get("auditNumber"));
        param.setAuditType((String)this.getPageCache().get("auditType"));
        param.setTaskid(Long.valueOf((String)this.getPageCache().get("taskid")));
        param.setBusinessKey((String)this.getPageCache().get("businesskey"));
        param.setAuditTask(auditTask);
        // Without a task handle context the task info is passed as null.
        param.setTaskInfo(context == null ? null : context.getTask());
        return param;
    }

    /**
     * 根据控件的名字显示对应的控件，其余控件隐藏
     *
     * @param showControlName 要显示的控件
     */
    private void showOrHideControls(String[] showControlName) {
        // Copies are made because Arrays.asList lists are fixed size and removeAll would fail on
        // them; for the transfer subset, 15 of the 17 keys end up hidden.
        List<String> showControlAll = new ArrayList(Arrays.asList(SHOWCONTROLNAME_ALL));
        List<String> showControl = new ArrayList(Arrays.asList(showControlName));
        showControlAll.removeAll(showControl);

        StringBuilder controlName = new StringBuilder();
        for (String nameHide : showControlAll) {
            controlName.append(nameHide).append(',');
            this.getView().setVisible(false, new String[]{nameHide});
        }

        logger.info("ApprovalDealPageMobilePluginNew.showOrHideControls 隐藏的控件有:" + controlName);
        StringBuilder controlNameshow = new StringBuilder();

        // Shown after hiding, so a key present in both lists ends visible.
        for (String nameShow : showControl) {
            controlNameshow.append(nameShow).append(',');
            this.getView().setVisible(true, new String[]{nameShow});
        }

        logger.info("ApprovalDealPageMobilePluginNew.showOrHideControls 显示的控件有:" + controlNameshow);
    }

    /**
     * reject页面的流程节点的展示
     */
    private void setEntryEntityReject(List<Map<String, Object>> entryData) {
        // Fills the reject-target entry. Real person nodes show avatar, node name and person
        // value; auto nodes, end events and nodes with no person text show only the node text. An
        // empty list hides the entry and shows the "待定" label and question mark instead. The list
        // is then cached as dataItems and the default opinion applied.
        IDataModel model = this.getModel();
        String entryName = "entryentity_reject";
        super.showClearEntryEntity(model, entryName);
        int i = 0;
        String nextdealPersonText = null;
        String nextdealPersonValue = null;
        String nameReject = null;
        boolean isShowLabel = false;
        boolean isShowImageapQuestion = false;
        if (0 < entryData.size()) {
            model.batchCreateNewEntryRow(entryName, entryData.size());
            CardEntry cardEntry = (CardEntry)this.getView().getControl(entryName);

            for (Map<String, Object> data : entryData) {
                // A row counts as a person node only when its value is not "autoNode", isEndEvent
                // is false and the person text is not empty; isEndEvent must be present because it
                // is unboxed.
                if (!"autoNode".equals(data.get("nextNodeValue")) && !(Boolean)data.get("isEndEvent") && !WfUtils.isEmptyString(data.get("nextDealPersonText"))) {
                    nextdealPersonText = data.get("nextDealPersonText").toString();
                    // The last character of the person text is dropped for display, e.g. "Li,"
                    // becomes "Li".
                    nameReject = (String)nextdealPersonText.subSequence(0, nextdealPersonText.length() - 1);
                    model.setValue("picturefield_reject", data.get("avatar"), i);
                    model.setValue("nodename_reject", data.get("nextNodeText"), i);
                    nextdealPersonValue = data.get("nextDealPersonValue").toString();
                    model.setValue("nodevalue_reject", nextdealPersonValue, i);
                } else {
                    nameReject = (String)data.get("nextNodeText");
                    cardEntry.setChildVisible(false, i, new String[]{"picturefield_reject"});
                    cardEntry.setChildVisible(false, i, new String[]{"nodename_reject"});
                }

                model.setValue("name_reject", nameReject, i);
                ++i;
            }
        } else {
            this.getView().setVisible(false, new String[]{entryName});
            Label labelap_todo = (Label)this.getView().getControl("labelap_todo_reject");
            labelap_todo.setText(ResManager.loadKDString("待定","ApprovalPluginNew_1","bos-wf-formplugin"));
            isShowLabel = true;
            isShowImageapQuestion = true;
        }

        this.getView().setVisible(isShowLabel, new String[]{LABELAP_TODO_REJECT});
        this.getView().setVisible(isShowImageapQuestion, new String[]{IMAGEAP_QUESTION_REJECT});
        // The list form of dataItems is cached here, and setDefaulAuditText runs for every reject
        // page, including the empty case.
        this.getPageCache().put("dataItems", SerializationUtils.toJsonString(entryData));
        this.setDefaulAuditText();
    }

    /**
     * Fills the next-node entry for approval. For each row it sets the display name, the person
     * value (kept in textfield_nextnodevalue) and whether the change-person image is shown, and
     * caches that flag per row for click to check. With no rows the entry is hidden and the "待定"
     * label appears only when the show status is true. Callers pass the list to render, and it is
     * cached as dataItems.
     */
    private void setEntryEntityApproval(List<Map<String, Object>> entryData, String auditType, Boolean isShowHref) {
        IDataModel model = this.getModel();
        String entryName = "entryentity_nextnode_mob";
        super.showClearEntryEntity(model, entryName);
        int i = 0;
        boolean isShowImageapQuestion = false;
        String nextdealPersonText = null;
        String nextdealPersonValue = null;
        String userName = null;
        Label labelap_todo = (Label)this.getView().getControl(LABELAP_TODO);
        boolean isShowLabel = false;
        if (0 < entryData.size()) {
            this.getView().setVisible(true, new String[]{entryName});
            model.batchCreateNewEntryRow(entryName, entryData.size());
            CardEntry cardEntry = (CardEntry)this.getView().getControl(entryName);
            boolean isShowHrefFinal = false;
            Map<String, String> cacheMap = new HashMap(entryData.size());

            for (Map<String, Object> data : entryData) {
                // The row flag restarts from the caller's isShowHref each row, so one row's
                // downgrade does not carry over to the next.
                isShowHrefFinal = isShowHref.booleanValue();
                // Same person-node test as in the reject filler; any person node hides the
                // page-level "待定" label.
                if (!"autoNode".equals(data.get("nextNodeValue")) && !(Boolean)data.get("isEndEvent") && !WfUtils.isEmptyString(data.get("nextDealPersonText"))) {
                    this.getView().setVisible(false, new String[]{LABELAP_TODO});
                    model.setValue("picturefield_nextnode", data.get("avatar"), i);
                    nextdealPersonText = data.get("nextDealPersonText").toString();
                    userName = (String)super.getRealValue(nextdealPersonText);
                    model.setValue("nodename", data.get("nextNodeText"), i);
                } else {
                    userName = (String)data.get("nextNodeText");
                    cardEntry.setChildVisible(false, i, new String[]{"picturefield_nextnode"});
                    cardEntry.setChildVisible(false, i, new String[]{"nodename"});
                }

                // A join node never allows a participant change.
                if (data.get("isJoinNode") != null && (Boolean)data.get("isJoinNode")) {
                    isShowHrefFinal = false;
                }

                model.setValue("approval_username", userName, i);
                nextdealPersonValue = data.get("nextDealPersonValue").toString();
                if (WfUtils.isNotEmpty(nextdealPersonValue)) {
                    // The key is the person value from "_and_" to its end, so "A_and_B" gives
                    // "_and_B"; that cache key records whether participants were modified and is
                    // only logged.
                    int personValueIndex = nextdealPersonValue.indexOf("_and_");
                    String nodeValue = nextdealPersonValue.substring(personValueIndex, nextdealPersonValue.length());
                    logger.info("是否修改了参与人:" + Boolean.parseBoolean(this.getPageCache().get(nodeValue)));
                    model.setValue("textfield_nextnodevalue", nextdealPersonValue, i);
                }

                Object nodeType = data.get("nextNodeType");
                // Editing is also refused when the node type is empty or not an audit-type node,
                // so only audit nodes keep the image when isShowHref is true.
                if (isShowHrefFinal && (WfUtils.isEmptyString(nodeType) || !WfUtils.isAuditTypeNode(nodeType.toString()))) {
                    isShowHrefFinal = false;
                }

                cardEntry.setChildVisible(isShowHrefFinal, i, new String[]{"imageap_changeperson"});
                // Key example: row 2 gives "entryentity_nextnode_mobimageap_changeperson2" with
                // "true" or "false"; click reads the same key for the focused row.
                cacheMap.put(entryName + "imageap_changeperson" + i, String.valueOf(isShowHrefFinal));
                ++i;
            }
            // All row flags are written to the cache in one call after the loop.
            this.getPageCache().put(cacheMap);
        } else {
            boolean isShow = WFApprovalMobilePageBUS.getShowStatus(this.getPageCache());
            if (isShow) {
                labelap_todo.setText(ResManager.loadKDString("待定","ApprovalPluginNew_1","bos-wf-formplugin"));
                isShowLabel = true;
                isShowImageapQuestion = true;
            } else {
                isShowLabel = false;
                isShowImageapQuestion = false;
            }
            this.getView().setVisible(false, new String[]{entryName});
        }

        this.getView().setVisible(isShowLabel, new String[]{LABELAP_TODO});
        this.getView().setVisible(isShowImageapQuestion, new String[]{IMAGEAP_QUESTION});
        // The recall-modify button follows the cached isShowRecall value; a missing value parses
        // as false.
        this.getView().setVisible(Boolean.valueOf((String)this.getPageCache().get("isShowRecall")), new String[]{BTN_RECALLMODIFY});
        this.getPageCache().put("dataItems", SerializationUtils.toJsonString(entryData));
    }

    /**
     * Looks up the node's configured audit text for this audit number from the cached instance,
     * definition and node key.
     */
    private ILocaleString getAuditText(String auditNumber) {
        String processInstanceId = (String)this.getPageCache().get("processInstanceId");
        String processDefinitionId = (String)this.getPageCache().get("processDefinitionId");
        String nodeId = (String)this.getPageCache().get("taskdefinitionkey");
        return PluginUtil.getAuditText(auditNumber, Long.valueOf(processInstanceId), Long.valueOf(processDefinitionId), nodeId);
    }

    @Override
    public void click(EventObject evt) {
        Object sourceObj = evt.getSource();
        String sourceKey = null;
        if (sourceObj instanceof Button) {
            // Keys are lower-cased so the switch matches whatever case the control key was defined
            // in.
            sourceKey = ((Button)sourceObj).getKey().toLowerCase();
        } else if (sourceObj instanceof Container) {
            sourceKey = ((Container)sourceObj).getKey().toLowerCase();
        }

        logger.info("ApprovalDealPageMobilePluginNew.click 事件：" + sourceKey);
        if (null != sourceKey) {
            // Transfer and both coordination buttons run only when the parent's wf_participant
            // permission check passes; every other key skips that check.
            if (!MBARITEMAP_TRANSFER.equals(sourceKey) && !MBARITEMAP_COORDINATE.equals(sourceKey) && !MBARITEMAP_COORDINATERP.equals(sourceKey) || super.canDoOperation("wf_participant", true)) {
                CloseCallBack callBack;
                switch(sourceKey) {
                    case "btn_recallmodify":
                        this.showChangePersonRecall();
                        break;
                    case "imageap_progress":
                        this.showProgressPage();
                        break;
                    case "imageap_reject":
                        this.showChooseRejectPage();
                        break;
                    case "mbaritemap_cancel":
                        this.getView().returnDataToParent("cancel");
                        this.showClosePage();
                        break;
                    case "mbaritemap_submit":
                    case "mbaritemap_reject":
                        this.beforeShowSubmitFunc();
                        break;
                    case "mbaritemap_transfer":
                        this.showSubmitTransferFunc();
                        break;
                    case "mbaritemap_circulation":
                        this.showSubmitCirculationFunc();
                        break;
                    case "mbaritemap_reminder":
                        this.showSubmitReminderFunc();
                        break;
                    case "mbaritemap_coordinate":
                        this.showSubmitCoordinateRequestFunc();
                        break;
                    case "mbaritemap_coordinaterp":
                        this.showSubmitCoordinateResponseFunc();
                        break;
                    case "cardentryflexpanelap1":
                        // 只有该行允许修改参与人时，才继续走修改参与人的逻辑
                        AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity_nextnode_mob");
                        // Without the grid, or when the focused row is not flagged editable in the
                        // cache, the tap is ignored; otherwise control falls through into the
                        // change-person case below.
                        if (null == grid) {
                            return;
                        }
                        int row = grid.getEntryState().getFocusRow();
                        if (!Boolean.parseBoolean((String)this.getPageCache().get("entryentity_nextnode_mob" + "imageap_changeperson" + row))) {
                            return;
                        }
                    case "imageap_changeperson":
                        // All four picker cases share one callback id, so closedCallBack routes
                        // every picker result to showDealDataFromUserF7, which tells them apart by
                        // the cached showPageType.
                        callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                        // Only the participant change passes the currently selected values, so the
                        // picker opens with them and the cached person range is refreshed first.
                        this.showUserF7PageByType("approve", "", "showUserF7PageFromDetail", this.getSelectedPersonValues(), callBack);
                        break;
                    case "imageap_transferperson":
                        callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                        this.showUserF7PageByType("auditType_transfer", WfConfigurationUtil.getTransferName(), "showUserF7PageFromDetail", (List)null, callBack);
                        break;
                    case "imageap_circulationperson":
                        callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                        this.showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(), "showUserF7PageFromDetail", (List)null, callBack);
                        break;
                    case "imageap_coordinate":
                        callBack = new CloseCallBack(this, "showUserF7PageFromDetail");
                        this.showUserF7PageByType("audittype_coordinate", WfConfigurationUtil.getCoordinateName(), "showUserF7PageFromDetail", (List)null, callBack);
                        break;
                    case "show":
                        // The "show" link is hidden once the data is rendered, so it works once
                        // per display.
                        this.buildApprovalData();
                        this.getView().setVisible(false, new String[]{CLICK_SHOW});
                        break;
                    case "btn_commonauditcomment":
                        this.openCommonAuditCommentPullup();
                }

            }
        }
    }

    /**
     * 打开常用审批意见选择的pullup
     */
    private void openCommonAuditCommentPullup(){
        // Opens the common-comment picker as a modal form, passing this page's custom params plus
        // the form id; the chosen comment comes back through closedCallBack under
        // BTN_COMMONAUDITCOMMENT.
        Map<String, Object> para = new HashMap<>();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if(parameter != null){
            para = parameter.getCustomParams();
        }
        if(null == para){
            para = new HashMap<>();
        }
        para.put("formId", "wf_mob_commonauditcomment");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_COMMONAUDITCOMMENT);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 提交之前的校验，校验通过后再提交
     */
    private void beforeShowSubmitFunc() {
        String auditType = (String)this.getView().getFormShowParameter().getCustomParam("auditType");
        // Terminate requires a non-blank opinion in the current language, then hands it to the
        // terminal custom event, which may close the page; none of the later checks apply to it.
        if ("terminate".equals(auditType)) {
            ILocaleString approvalMsg = (ILocaleString)this.getModel().getValue("approvalmsg");
            if (StringUtils.isBlank(approvalMsg) || StringUtils.isBlank(approvalMsg.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“审批意见”。", "ApprovalDealPageMobilePluginNew_28", "bos-wf-formplugin", new Object[0]));
                return;
            }

            this.trigTerminalBeforeSubmitCustomEventOrClose(approvalMsg.getLocaleValue());
        } else {
            Long processInstanceId;
            // For reject and force reject, a node inside a fork cannot reject while another branch
            // has already rejected; the check is skipped when the instance id normalizes to empty.
            if ("reject".equalsIgnoreCase(auditType) || "forceReject".equalsIgnoreCase(auditType)) {
                processInstanceId = WfUtils.normalizeId((String)this.getPageCache().get("processInstanceId"));
                if (WfUtils.isNotEmpty(processInstanceId)) {
                    String taskdefinitionkey = (String)this.getPageCache().get("taskdefinitionkey");
                    boolean removeReject = false;
                    removeReject = this.getTaskService().judgeForkTaskCanReject(processInstanceId, taskdefinitionkey);
                    if (removeReject) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回。", "ApprovalPagePluginNew_22", "bos-wf-formplugin", new Object[0]), 3000);
                        return;
                    }
                }
            }

            String taskId = (String)this.getView().getFormShowParameter().getCustomParam("taskid");
            // The current user must be a participant of the task; an empty taskid is passed as
            // null.
            boolean isParticipant = CoordinateRecordUtil.isParticipant(WfUtils.isEmpty(taskId) ? null : Long.valueOf(taskId), RequestContext.get().getUserId(), "participant");
            if (!isParticipant) {
                this.getView().showErrorNotification(WFMultiLangConstants.getIsNotTaskParticipant());
                return;
            }

            // Unhandled coordination records ask for confirmation first, and the OK answer returns
            // through confirmCallBack to showSubmitFunc; otherwise a suspended task blocks
            // submission and any other case submits at once.
            boolean isExistUndoCoordinateRecord = CoordinateRecordUtil.getIsExistUndoCoordinateRecord(taskId);
            if (isExistUndoCoordinateRecord) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("当前任务包含未处理的%s任务，是否继续提交？", "ApprovalDealPageMobilePluginNew_16", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callBack_isContainUndoCoordinate"));
            } else if (TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
                this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能提交，请稍后再试或联系管理员解决。", "ApprovalDealPageMobilePluginNew_27", "bos-wf-formplugin", new Object[0]));
            } else {
                this.showSubmitFunc();
            }
        }

    }

    /**
     * 协办响应提交按钮
     */
    private void showSubmitCoordinateResponseFunc() {
        // Checks run in order: the task row exists, the coordination record exists, the task is
        // not suspended, and the opinion is not empty; the first failing check shows its message
        // and stops.
        String taskid = (String)this.getPageCache().get("taskid");
        boolean exists = WfUtils.exist("wf_task", taskid);
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
        } else {
            exists = CoordinateRecordUtil.coordinateRecoredIsExist(Long.valueOf(taskid));
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
            } else if (WfUtils.isNotEmpty(taskid) && TaskUtils.isTaskSuspended(Long.valueOf(taskid))){
                this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能协办，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_44", "bos-wf-formplugin", new Object[0]));
            } else {
                ILocaleString taskCoordinateOpinion = (ILocaleString)this.getModel().getValue("approvalmsg");
                if (WfUtils.isEmpty(taskCoordinateOpinion)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请输入“%s”意见。", "ApprovalPluginNew_4", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()));

                } else {
                    // The parent submits the response with the attachment field key; the success
                    // page shows the message built by getTaskCoordinaterpSucMsg.
                    Boolean isSuccess = super.showSubmitTaskCoordinate(taskid, taskCoordinateOpinion, ATTACHMENT);
                    if (isSuccess.booleanValue()) {
                        String result = this.getTaskCoordinaterpSucMsg();
                        ApprovalPluginUtil.showApprovalMobSuccessPage(String.format(ResManager.loadKDString("进行%s", "ApprovalPageMobilePluginNew_14", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName()), result, this.getView());
                    }
                }
            }
        }
    }

    /**
     * 协办请求提交按钮
     */
    private void showSubmitCoordinateRequestFunc() {
        // The chosen users come from the cached user_ids as a comma list, e.g. "5,6" gives [5, 6];
        // the validator runs first so an empty value is never split.
        String userIdsFromCache = (String)this.getPageCache().get("user_ids");
        ILocaleString coordinateMsg = (ILocaleString)this.getModel().getValue(MSG_APPROVAL);
        Boolean isValSucForCoordinate = this.showIsValSucForCoordinate(userIdsFromCache, coordinateMsg);
        if (isValSucForCoordinate.booleanValue()) {
            String[] userIdsArray = userIdsFromCache.split(",");
            List<Long> userIds = new ArrayList(userIdsArray.length);

            for (String userId : userIdsArray) {
                userIds.add(Long.valueOf(userId));
            }

            // The task must still exist, and for task coordination its coordination record as
            // well; otherwise the user is told the task may already be handled.
            Long taskId = Long.valueOf(this.getPageCache().get("taskid"));
            boolean exists = QueryServiceHelper.exists("wf_task", taskId);
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
                return;
            }

            WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
            TaskService taskService = wfService.getTaskService();
            Boolean isTaskCoodinate = Boolean.valueOf((String)this.getView().getFormShowParameter().getCustomParam("is_taskcoordinate"));
            if (isTaskCoodinate) {
                exists = CoordinateRecordUtil.coordinateRecoredIsExist(taskId);
                if (!exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalDealPageMobilePluginNew_17", "bos-wf-formplugin", new Object[0]));
                    return;
                }
            }

            if (TaskUtils.isTaskSuspended(taskId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能协办，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_44", "bos-wf-formplugin", new Object[0]));
            } else {
                // The request client is switched to the view's terminal way for the engine call
                // and restored in finally, so later code on this request sees the original client.
                Boolean isPublic = (Boolean)this.getModel().getValue("ispublic");
                RequestContext requestContext = RequestContext.get();
                String client = requestContext.getClient();
                requestContext.setClient(ApprovalPluginUtil.getTerminalWay(this.getView(), "mobile"));

                try {
                    // Engine errors show their own message; any other exception shows the stack
                    // trace under a generic system error title.
                    String result = taskService.taskCoordinateRequest(taskId, isTaskCoodinate, userIds, coordinateMsg, Long.valueOf(RequestContext.get().getUserId()), isPublic);
                    ApprovalPluginUtil.showApprovalMobSuccessPage(result, this.getView());
                } catch (Exception e) {
                    if (e instanceof WFEngineException) {
                        this.getView().showErrorNotification(e.getMessage());
                    } else {
                        this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。", "ApprovalDealPageMobilePluginNew_9", "bos-wf-formplugin", new Object[0]));
                    }
                } finally {
                    RequestContext rc = RequestContext.get();
                    rc.setClient(client);
                }
            }
        }

    }

    /**
     * 验证协办请求之前的操作是否合法
     *
     * @param userIds       选择的人员id，逗号分隔
     * @param coordinateMsg 协办内容
     * @return 是否校验通过
     */
    private Boolean showIsValSucForCoordinate(String userIds, ILocaleString coordinateMsg) {
        // Runs every check without stopping, so several error notifications can appear at once;
        // any failure yields false.
        boolean isSuccess = true;
        if (WfUtils.isEmpty(userIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择人员。", "ApprovalDealPageMobilePluginNew_6", "bos-wf-formplugin", new Object[0]));
            isSuccess = false;
        }
        Boolean isTaskCoodinate = Boolean.valueOf((String)this.getView().getFormShowParameter().getCustomParam("is_taskcoordinate"));
        // Task coordination accepts exactly one user, so "5,6" fails here with the coordinate and
        // transfer names in the message.
        if (isTaskCoodinate && WfUtils.isNotEmpty(userIds) && userIds.split(",").length > 1) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s%2$s只能选择一个人。", "ApprovalDealPageMobilePluginNew_26", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
            isSuccess = false;
        }

        if (WfUtils.isEmpty(coordinateMsg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入内容。", "ApprovalDealPageMobilePluginNew_7", "bos-wf-formplugin", new Object[0]));
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Takes the node part after "_and_" from the selected row's value, e.g. "A_and_B" gives "B",
     * and caches it as the person range before the parent collects the selected person values;
     * with no row or no marker the range is set from null.
     */
    private List<Object> getSelectedPersonValues() {
        String nodeValue = null;
        DynamicObject rowData = super.getSelectRowData("entryentity_nextnode_mob");
        String[] nextNodeValues;
        if (null != rowData) {
            Object nextNodeValueObj = rowData.get("textfield_nextnodevalue");
            if (null != nextNodeValueObj) {
                nextNodeValues = nextNodeValueObj.toString().split("_and_");
                if (null != nextNodeValues && nextNodeValues.length > 1) {
                    nodeValue = nextNodeValues[1];
                }
            }
        }

        this.setPageCacheForPersonRange(nodeValue);
        return super.getSelectedPersonValues("entryentity_nextnode_mob", "textfield_nextnodevalue");
    }

    private void showSubmitReminderFunc() {
        // An empty reminder message stops with an error naming the configured urge label;
        // otherwise the reminder is sent for the execution id in the custom params, which must be
        // a Long.
        ILocaleString reminderMsg = (ILocaleString)this.getModel().getValue("approvalmsg");
        if (WfUtils.isEmpty(reminderMsg)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请输入%s意见！", "ApprovalDealPageMobilePluginNew_5", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getUrgeName()));
        } else {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            Long executionId = (Long)params.get("executionid");
            Map<String, Object> returnInfo = ApprovalPluginUtil.showTaskReminderResult(executionId, reminderMsg, "submit");
            ApprovalPluginUtil.showApprovalMobSuccessPage(WfConfigurationUtil.getUrgeName(), (String)returnInfo.get("showMsg"), this.getView());
        }
    }

    public void showSubmitCirculationFunc() {
        // Expects dataItems in its map form with nextNodeMapList, and uses only the first item's
        // returnDataUserId, which may hold several comma-separated ids.
        Object customParam = SerializationUtils.fromJsonString((String)this.getPageCache().get("dataItems"), Map.class);
        List<Map<String, Object>> returnDataList  = (List<Map<String, Object>>) ((Map) customParam).get("nextNodeMapList");
        Map<String, Object> returnData = returnDataList.get(0);
        String circulationId = returnData.get("returnDataUserId").toString();
        if (WfUtils.isEmpty(circulationId)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%s人。", "ApprovalDealPageMobilePluginNew_1", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCirculationName()));
        } else {
            ILocaleString circulationMsg = (ILocaleString)this.getModel().getValue("approvalmsg");
            if (WfUtils.isEmpty(circulationMsg)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请输入%s内容。", "ApprovalDealPageMobilePluginNew_2", "bos-wf-formplugin", new Object[0]), WfConfigurationUtil.getCirculationName()));
            } else {
                List<Long> userIds = new ArrayList();
                // "7,8" gives [7, 8] and "7" gives [7]; each part must parse as a long.
                if (circulationId.contains(",")) {
                    String[] userIdsFromCache = circulationId.split(",");

                    for (String userId : userIdsFromCache) {
                        userIds.add(Long.valueOf(userId));
                    }
                } else {
                    userIds.add(Long.valueOf(circulationId));
                }

                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Long taskId = Long.valueOf(customParams.get("taskid").toString());
                Long senderUserId = Long.valueOf(RequestContext.get().getUserId());
                WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
                TaskService taskService = wfService.getTaskService();
                RequestContext requestContext = RequestContext.get();
                String client = requestContext.getClient();
                // Swaps the client for the engine call and restores it in finally; a failed result
                // shows the engine's message, and an exception shows the stack trace.
                requestContext.setClient(ApprovalPluginUtil.getTerminalWay(this.getView(), "mobile"));

                try {
                    Map<String, Object> result = taskService.taskCirculation(taskId, userIds, circulationMsg, senderUserId);
                    Boolean isSuccess = (Boolean)result.get("issuccess");
                    if (!isSuccess) {
                        this.getView().showErrorNotification(result.get("message").toString());
                    } else {
                        ApprovalPluginUtil.showApprovalMobSuccessPage(WfConfigurationUtil.getCirculationName(), (String)null, this.getView());
                    }
                } catch (Exception e) {
                    this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("云之家消息发送失败。", "ApprovalDealPageMobilePluginNew_12", "bos-wf-formplugin", new Object[0]));
                } finally {
                    RequestContext rc = RequestContext.get();
                    rc.setClient(client);
                }
            }

        }
    }

    public void showSubmitTransferFunc() {
        //先拿下dataItems计算出来的节点用户数据
        Object customParam =  SerializationUtils.fromJsonString((String)this.getPageCache().get("dataItems"), Map.class);
        List<Map<String, Object>> returnDataList = (List<Map<String, Object>>) ((Map) customParam).get("nextNodeMapList");
        Map<String, Object> returnData = returnDataList.get(0);

        // The task id comes from the cached params map; a suspended task is refused before the
        // client is switched.
        String taskid = (String)((Map)customParam).get("taskid");
        if(WfUtils.isNotEmpty(taskid) && TaskUtils.isTaskSuspended(Long.valueOf(taskid))){
            this.getView().showErrorNotification(ResManager.loadKDString("该任务为挂起状态，不能转交，请稍后再试或联系管理员解决。", "ApprovalPageMobilePluginNew_43", "bos-wf-formplugin", new Object[0]));
            return;
        }

        ILocaleString transferopinion = (ILocaleString)this.getModel().getValue("approvalmsg");
        Boolean transferSubscribe = (Boolean)this.getModel().getValue(SUBSCRIBE_TRANSFER);
        RequestContext requestContext = RequestContext.get();
        String client = requestContext.getClient();
        requestContext.setClient(ApprovalPluginUtil.getTerminalWay(this.getView(), "mobile"));
        try {
            // A null name from the parent means no success page is shown.
            String transfererName = super.showSubmitTransfer(returnData, taskid, transferopinion, transferSubscribe);
            if(null != transfererName) {
                ApprovalPluginUtil.showApprovalMobSuccessPage(String.format(ResManager.loadKDString("转交成功。", "AbstractFullApprovalPageUDPlugin_11", "bos-wf-formplugin"), WfConfigurationUtil.getTransferName(), transfererName), this.getView());
            }
        } finally {
            RequestContext rc = RequestContext.get();
            rc.setClient(client);
        }
    }

    private void showChooseRejectPage() {
        // Flags the custom params as coming from this page and removes the targets already
        // displayed from the offered dataItems, so the chooser lists only alternatives; the chosen
        // params come back through closedCallBack under IMAGEAP_REJECT.
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        customParam.put("isFromApprovalDealPage", Boolean.TRUE);
        Map<String, Object> getNextNodeMap = (Map)customParam.get("getNextNodeMap");
        if (null != getNextNodeMap) {
            JSONArray dataItems = (JSONArray)getNextNodeMap.get("dataItems");
            if (WfUtils.isNotEmptyForCollection(dataItems)) {
                String dateItemsStr = (String)this.getPageCache().get("dataItems");
                if (WfUtils.isNotEmpty(dateItemsStr)) {
                    List<Map<String, Object>> nextNodeMapList = (List)SerializationUtils.fromJsonString(dateItemsStr, List.class);
                    if (WfUtils.isNotEmptyForCollection(nextNodeMapList)) {
                        dataItems.removeAll(nextNodeMapList);
                        customParam.put("dataItems", dataItems);
                    }
                }
            }
        }

        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Modal, "wf_approvalrejectmobile", customParam, "", this.getPluginName(), IMAGEAP_REJECT, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Routes child-form results by action id: picker results are applied, reject-chooser
        // results rebuild the page, circulation and reminder results close the page, submit-type
        // results are returned to the parent before closing, the sensitive-field prompt may
        // resubmit, and a common comment replaces the approval message.
        if ("showUserF7PageFromDetail".equalsIgnoreCase(actionId)) {
            this.showDealDataFromUserF7(e);
        } else if (IMAGEAP_REJECT.equalsIgnoreCase(actionId)) {
            Map<String, Object> params = (Map)e.getReturnData();
            if (params != null) {
                this.setDealPageInfo(params);
            }
        } else if (!"mbaritemap_circulation".equals(actionId) && !"mbaritemap_reminder".equals(actionId)) {
            if (!"mbaritemap_transfer".equals(actionId) && !"mbaritemap_submit".equals(actionId) && !"mbaritemap_reject".equals(actionId)) {
                if ("WfSensitiveCallBackFlag".equals(actionId)) {
                    Map<String, Object> params = (Map)e.getReturnData();
                    // The utility stores the sensitive-field result in the page cache and reports
                    // whether the user confirmed; only then is submission repeated.
                    boolean isConfirm = ApprovalPluginUtil.setCloseSensitiveFieldPageData(params, this.getPageCache());
                    if (isConfirm) {
                        this.showSubmitFunc();
                    }
                }else if (BTN_COMMONAUDITCOMMENT.equals(actionId)){
                    Object data = e.getReturnData();
                    if(data != null){
                        this.getModel().setValue(MSG_APPROVAL, data);
                    }
                }

            } else {
                this.getView().returnDataToParent(e.getReturnData());
                this.showClosePage();
            }
        } else {
            this.showClosePage();
        }

    }

    @Override
    protected void showDealDataFromUserF7(ClosedCallBackEvent e) {
        // The picker type is read before the cache entries are removed; only a
        // ListSelectedRowCollection result is handled, so any other return value leaves the cache
        // untouched.
        String type = (String)this.getPageCache().get("showPageType");
        ListSelectedRowCollection returnDatas = null;
        Object returnData = e.getReturnData();
        if (returnData instanceof ListSelectedRowCollection) {
            returnDatas = (ListSelectedRowCollection) returnData;
        }

        if (null != returnDatas) {
            this.getPageCache().remove("showPageType");
            this.getPageCache().remove("showPageTitle");
            int valueLength = returnDatas.size();
            // An empty selection changes nothing, and more than 90 people are refused with a tip.
            if (0 == valueLength) {
                return;
            }

            if (valueLength > 90) {
                this.getView().showTipNotification(ResManager.loadKDString("当前设置“参与人”过多，最多可设置90人。", "PartAssistPlugin_19", "bos-wf-formplugin",  new Object[0]));
                return;
            }

            List<Object> returnUserIds = new ArrayList(returnDatas.size());

            for (ListSelectedRow selectedRow : returnDatas) {
                returnUserIds.add(selectedRow.getPrimaryKeyValue());
            }

            logger.info("showUserF7PageByType--endSelectEventListener--t.getData():          " + returnData);
            logger.info("showUserF7PageByType--endSelectEventListener--returnUIds:          " + returnUserIds);
            logger.info("kd.bos.workflow.taskcenter.plugin.ApprovalDealPageMobilePluginNew.showDealDataFromUserF7 type：" + type + "，dataItems：" + (String)this.getPageCache().get("dataItems"));
            Object customParam = null;
            // With no cached type, the map form of dataItems is tried; if parsing throws, the
            // selection is treated as a participant change.
            if (null == type) {
                try {
                    customParam = (Map) SerializationUtils.fromJsonString((String)this.getPageCache().get("dataItems"), Map.class);
                } catch (Exception e1) {
                    type = "approve";
                }
            }

            List<Map<String, Object>> returnDataList = this.getReturnDataListFromUserF7(returnUserIds, type);
            String entryName;
            // A participant change shows any tip from the parent and stops; otherwise the edited
            // items are cached and the entry re-rendered with editing allowed.
            if ("approve".equals(type)) {//修改参与人
                String showTips = super.getTipsForModifyPerson(returnDataList);
                if (WfUtils.isNotEmpty(showTips)) {
                    this.getView().showTipNotification(showTips, 5000);
                    return;
                }

                List<Map<String, Object>> dataItems = this.setCloseModifyPageDataItems(ENTRYENTITY_NEXTNODE_MOB, TEXTFIELD_NEXTNODEVALUE, returnDataList);
                this.getPageCache().put("dataItems", SerializationUtils.toJsonString(dataItems));
                this.setEntryEntityApproval(dataItems, type, Boolean.TRUE);
            } else {
                // Other types map to their entry; coordination must also pass the parent's
                // assignment check before anything is stored.
                entryName = null;
                if ("auditType_transfer".equals(type)) {//转交
                    entryName = ENTRYENTITY_TRANSFER;
                } else if ("audittype_circulation".equals(type)) {//传阅
                    entryName = ENTRYENTITY_CIRCULATION;
                } else if ("audittype_coordinate".equals(type)) {//协办
                    entryName = ENTRYENTITY_COORDINATE;
                    boolean iSAssignSuc = this.showValidateCoordinate(returnDataList);
                    if (!iSAssignSuc) {
                        return;
                    }
                }

                // The picked users replace nextNodeMapList in the map form of dataItems, which is
                // cached again before the entry is refilled from it.
                if (null == customParam) {
                    customParam = (Map)SerializationUtils.fromJsonString((String)this.getPageCache().get("dataItems"), Map.class);
                }

                ((Map)customParam).put("nextNodeMapList", returnDataList);
                this.getPageCache().put("dataItems", SerializationUtils.toJsonString(customParam));
                this.setEntryEntityForOtherFunc((Map)customParam, entryName, type);
            }

        }
    }

    /**
     * 显示审批进度页面
     */
    public void showProgressPage() {
        // Opens the progress form floating, with this page's custom params and a fixed title.
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        ApprovalPluginUtil.showMobileFormByClickEvent(ShowType.Floating, WF_APPROVALPROGRESSPAGE, customParam, ResManager.loadKDString("会审进度", "ApprovalDealPageMobilePluginNew_14", "bos-wf-formplugin", new Object[0]), (String)null, (String)null, this.getView());
    }

    /**
     * 撤消对参与人的修改并重新展示下一节点
     */
    private void showChangePersonRecall() {
        // The parent restores the original next-node items, and they are rendered again as approve
        // with editing allowed.
        List<Map<String, Object>> dataItems = super.setChangePersonRecall();
        this.setEntryEntityApproval(dataItems, "approve", Boolean.TRUE);
    }
    public void showSubmitFunc() {
        // Requires decision, isBackToBackVote, isYunzhijiaTask and isPCShow in the custom params,
        // and copies taskid, executionid, businesskey and isPCShow into the page cache before
        // submitting.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String checkedValue = params.get("decision").toString();
        ILocaleString approvalMsg = (ILocaleString)this.getModel().getValue("approvalmsg");
        this.getPageCache().put("taskid", (String)params.get("taskid"));
        this.getPageCache().put("executionid", (String)params.get("executionid"));
        this.getPageCache().put("businesskey", (String)params.get("businesskey"));
        this.getPageCache().put("isPCShow", (String)params.get("isPCShow"));
        boolean subscribeSign = false;
        boolean isBackToBackVote = Boolean.parseBoolean(params.get("isBackToBackVote").toString());
        boolean isYunzhijiaTask = Boolean.parseBoolean(params.get("isYunzhijiaTask").toString());
        // The subscribe checkbox is read only for a task flagged by isYunzhijiaTask that is not a
        // back-to-back vote; otherwise subscription stays false.
        if (!isBackToBackVote && isYunzhijiaTask) {
            subscribeSign = (Boolean)this.getModel().getValue(SUBSCRIBESIGN);
        }
        String nodeType = isYunzhijiaTask ? "YunzhijiaTask" : "AuditTask";
        // When the utility opens a sensitive-field prompt this call ends; the prompt's callback
        // re-enters showSubmitFunc once confirmed.
        boolean isTipOrCloseField = ApprovalPluginUtil.senstiveFieldChangeShowForm(this.getView(), this, this.getTaskService(), this.getAuditType(checkedValue), "mob",nodeType);
        if (!isTipOrCloseField) {
            // The parent builds the submit payload from the opinion, subscribe flag, page id,
            // decision and cached dataItems; the terminal, app type and mandatory-opinion flags
            // are added before submitting.
            JSONObject arg = super.showSubmitApprovalData(approvalMsg, subscribeSign, this.getView().getPageId(), checkedValue, this.getPageCache().get("dataItems"));
            String isPCShow = params.get("isPCShow").toString();
            arg.put("isPCShow", isPCShow);
            if (params.get("apptype") != null) {
                arg.put("apptype", params.get("apptype").toString());
            }
            arg.put("mustInputForApprovalMsg", ApprovalPluginUtil.isMustInputForApprovalMsg(this.getView(), "approvalmsg"));
            Boolean isSubmitSuccess = super.submitData(arg);
            if (isSubmitSuccess.booleanValue()) {
                String preTitle = ResManager.loadKDString("操作", "ApprovalDealPageMobilePluginNew_15", "bos-wf-formplugin", new Object[0]);
                ApprovalPluginUtil.showApprovalMobSuccessPage(preTitle, (String)null, this.getView());
            }
        }

    }

    /**
     * Counts as unchanged when both lists have the same size and the current selection contains
     * every returned id, e.g. [1,2] and [2,1].
     */
    protected boolean isCancel(List<Object> returnOpenIds) {
        List<Object> selectedPersonValues = this.getSelectedPersonValues();
        return selectedPersonValues.size() == returnOpenIds.size() && selectedPersonValues.containsAll(returnOpenIds);
    }

    private void showClosePage() {
        // The model is marked unchanged before closing, so closing does not raise a data-changed
        // prompt.
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes and OK both count as confirmation; any other answer does nothing beyond the parent's
        // handling.
        Boolean callBackSure = MessageBoxResult.Yes.equals(callBackResult) || MessageBoxResult.OK.equals(callBackResult);
        if (null != callBackSure && callBackSure.booleanValue()) {
            // Validator confirmation stores a "true" flag keyed by the cached operation name, then
            // resubmits; the no-next-person and unhandled-coordination confirmations also
            // resubmit.
            if (callBackId.equals("confirmCallBackIdForValidator")) {
                String operation = (String)this.getPageCache().get("confirmCallBackIdForValidator");
                this.getPageCache().put("confirmCallBackIdForValidator" + operation, String.valueOf(true));
                this.showSubmitFunc();
            } else if (callBackId.equals("isSubmitWhenNoNextPerson")) {
                this.getPageCache().put(callBackId, callBackSure.toString());
                this.showSubmitFunc();
            } else if (callBackId.equals("callBack_isContainUndoCoordinate")) {
                this.showSubmitFunc();
            }

        }
    }

    /**
     * 根据常用审批意见id获取常用审批意见本地化字符串类型的值
     * @param audit 审批意见实体类
     * @return 本地化字符串类型审批意见
     */
    private ILocaleString getAuditComment(AuditComment audit) {
        // Returns an empty LocaleString when no comment is given or its base-data record is not
        // found in the cache; otherwise returns the record's localized name.
        ILocaleString approvalMessage = new LocaleString("");
        if (null == audit) {
            return approvalMessage;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(audit.getBasedataid(), "wf_commonauditcommenttree", "name");
            if (null == dynamicObject) {
                return approvalMessage;
            } else {
                return (ILocaleString)dynamicObject.getLocaleString("name");
            }
        }
    }
}
