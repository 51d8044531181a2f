/*
 * Drives the full-page approval form for to-do, handled and coordinate tasks, with the task's bill
 * form embedded inside it. Each of the three after-create handlers stores the task context and
 * flow element, embeds the bill page, loads the approval records and builds the toolbar. The
 * toolbar comes either from a button-setting map that other plugins may change through a custom
 * event, or from the configured extend buttons. Toolbar clicks open modal forms (circulation,
 * transfer, coordinate, add-sign) or the flowchart, and the modal results come back through
 * closedCallBack keyed by action id. Most methods read shared page-cache entries such as taskId,
 * processInstanceId and billPageId, and a progress listener switches the page to a read-only
 * handled view once the user can no longer act.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendBtn;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.YzjChat;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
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
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;

/**
 * 已办和待办全页面审批页面基础插件
 */
public class AbstractFullApprovalPageUDPlugin extends ApprovalPageTpl implements ProgresssListener {

    private static final long serialVersionUID = 7706504553567612839L;
    /**
     * Form id of the modal that showCirculationPage opens.
     */
    private static final String WF_TASKCIRCULATION = "wf_taskcirculation";
    /**
     * Close-callback action id for the circulation modal; closedCallBack answers it with a success
     * notification.
     */
    private static final String SHOWCIRCULATIONPAGE = "showCirculationPage";
    // 按钮标识
    protected static final String BTNCOORDINATE = "btncoordinate";
    /**
     * Holds the same key as BTNCO_TRANSFER below, so either constant refers to the one
     * coordinate-transfer button.
     */
    protected static final String BTNCOTRANSFER = "btnco_transfer";

    /**
     * Form id of the modal opened by showCoordinatePage for both coordinating and
     * coordinate-transfer.
     */
    private static final String WF_TASKCOORDINATE = "wf_taskcoordinate";
    /**
     * Callback id used when the page is not a coordinate task; its result goes to
     * setCloseCoordinatePageData.
     */
    private static final String SHOWCOORDINATEPAGE = "showCoordinate";
    /**
     * Callback id used when the page is a coordinate task; its result goes to the same handler as
     * an ordinary transfer.
     */
    private static final String SHOWCOORDINATETRANSFER = "showCoordinateTransfer";

    // 布局标识
    protected final static String FLEXPANEL_QUOTEPAGE = "flexpanel_quotepage";
    /**
     * Default toolbar. addExtendServiceButton adds buttons to it, and addCustomButton hides it by
     * the same literal key.
     */
    protected final static String TOOLBARAP = "toolbarap1";
    protected final static String BTNWORKFLOW = "btnworkflow";
    protected final static String BTNCIRCULATION = "btncirculation";
    protected final static String BTNCIRCULATELOG = "circulatelog";
    protected final static String TASKTRANSFER = "tasktransfer";
    protected final static String BTNCO_TRANSFER = "btnco_transfer";
    protected final static String BTNADDSIGN = "btnaddsign";
    /**
     * Control key of the approval-record component that initApprovalRecords fills.
     */
    private static final String APPROVALRECORDAP = "approvalrecordap";
    /**
     * Panel showing the countersign progress text. initYunZhiJiaprogress shows it, and the
     * coordinate view hides it.
     */
    private static final String PROGRESS_FLEXPANELAP = "progress_flexpanelap";
    private static final String PROCESS_LABLE = "process_lable";
    private static final String POSTDISCUSSIONS = "postdiscussions";
    private static final String RUFLEXPANEL = "ruflexpanel";
    private static final String FLOAT_TILEICON = "float_tileicon";
    private static final String TILE_FLOATICON = "tile_floaticon";

    /**
     * Set by each after-create handler and null until then; the toolbar and record setup read
     * these two fields.
     */
    protected AgentTaskHandleContext context = null;
    protected FlowElement flowElement = null;

    /**
     * initialize registers this plugin on this progress bar, so onProgress runs on its ticks.
     */
    protected static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String BTNEXIT = "btnexit";
    /**
     * Page-cache key holding "true" or "false". Boolean.valueOf treats a missing value as false,
     * which means an ordinary task.
     */
    private static final String IS_TASKCOORDINATE = "is_taskcoordinate";

    /**
     * Resource key for the "任务%s" caption template, shared by the circulation, transfer and
     * coordinate modals.
     */
    private static final String APPROVALPAGEPLUGINNEW_3 = "ApprovalPagePluginNew_3";

    /**
     * Registers click handling for the discussion button and the two tile/float icons. The
     * progress listener is added only when the layout actually contains the progress bar, because
     * getControl can return null.
     */
    @Override
    public void initialize() {
        addClickListeners(POSTDISCUSSIONS, FLOAT_TILEICON, TILE_FLOATICON);
        // 加载进度控件监听
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        if (null != progressBar) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * 待办界面加载完数据触发事件
     * 
     * @param afterCreatNewDataCustomEvent
     */
    @Override
    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent afterCreatNewDataCustomEvent) {
        // The fields must be set before initExtendBtns runs, because the to-do scene builds
        // decision-option buttons from flowElement.
        this.context = afterCreatNewDataCustomEvent.getContext();
        this.flowElement = afterCreatNewDataCustomEvent.getFlowElement();
        initloadBillPage(afterCreatNewDataCustomEvent.getContext());
        initApprovalRecords(afterCreatNewDataCustomEvent.getContext());
        // Does something only for Yunzhijia countersign nodes; for every other node type it
        // returns at once.
        initYunZhiJiaprogress(flowElement);

        // 初始化扩展按钮(增加自定义按钮配置信息)
        initExtendBtns(ApprovalButtonSettingCustomEvent.SCENE_TOHANDLE);
        // Runs after the extend buttons exist, so the visibility rules apply to buttons that were
        // just added.
        initAuditToolBarButtonShowAndHidden(flowElement, afterCreatNewDataCustomEvent.getContext());

        // A manually suspended task hides the processing buttons again, overriding what
        // initAuditToolBarButtonShowAndHidden set just before.
        if (isManualSuspend()) { // 手动挂起
            this.getView().setVisible(Boolean.FALSE, BTNCOORDINATE, BTNCOTRANSFER, TASKTRANSFER, BTNADDSIGN);
        }

        // Only the enabled state changes here. Circulation stays visible but cannot be clicked
        // when the page shows archived data.
        boolean archiveDB = ArchiveFormService.create().isArchiveDBInView(this.getView());
        this.getView().setEnable(!archiveDB, BTNCIRCULATION);
    }

    /**
     *
     * 已办页面加载完数据触发事件
     */
    @Override
    public void afterCreatNewDataForHandledApprovalCustomEvent(AfterCreatNewDataForHandledCustomEvent e) {
        // 如果当前是分组头容器，则直接隐藏分组头，而不隐藏整个容器
        if (getView().getControl("allflexpanelap") != null) {
            // The handled view hides the processing panels. It hides the group-header container
            // when the layout has one, and the tile approval panel otherwise.
            getView().setVisible(Boolean.FALSE, RUFLEXPANEL, "tabpageap_advappscheme", "tabpageap_feedback", "allflexpanelap");
        } else {
            getView().setVisible(Boolean.FALSE, RUFLEXPANEL, "tabpageap_advappscheme", "tabpageap_feedback", "flexpanel_tileapproval");
        }
        // Runs before context and flowElement are assigned. This order is safe only because the
        // handled scene never reads flowElement while building buttons.
        initExtendBtns(ApprovalButtonSettingCustomEvent.SCENE_HANDLED);

        this.context = e.getContext();
        this.flowElement = e.getFlowElement();
        // Defaults to false, so for non-UserTask nodes circulation is both hidden and disabled.
        Boolean isCirculateWhenMatch = Boolean.FALSE;
        if (this.flowElement instanceof UserTask) {
            isCirculateWhenMatch = ApprovalPluginUtil.isAllowCirculate((UserTask)flowElement, context.getTask());
        }
        // 设置工具栏按钮信息
        this.getView().setVisible(Boolean.FALSE, BTNADDSIGN, BTNCOORDINATE, TASKTRANSFER, BTNCOTRANSFER);
        // On handled tasks, circulation depends only on the node's circulate rule. Transfer,
        // coordinate and add-sign are always hidden, one line earlier.
        this.getView().setVisible(isCirculateWhenMatch, BTNCIRCULATION);
        boolean archiveDB = ArchiveFormService.create().isArchiveDBInView(this.getView());
        // Example: circulation is allowed but the view reads the archive database, so the button
        // stays visible and is disabled.
        this.getView().setEnable(isCirculateWhenMatch && !archiveDB, BTNCIRCULATION);
        initloadBillPage(e.getContext());
        initApprovalRecords(e.getContext());
    }

    /**
     * 协办任务加载完数据触发事件
     * 
     * @param afterCreatNewDataCustomEvent
     */
    @Override
    public void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent afterCreatNewDataCustomEvent) {
        // 给 context 和 flowElement 赋值
        this.context = afterCreatNewDataCustomEvent.getContext();
        this.flowElement = afterCreatNewDataCustomEvent.getFlowElement();
        // The coordinate scene adds the coordinate-transfer setting; the remaining page setup is
        // delegated to initCoordinateData.
        initExtendBtns(ApprovalButtonSettingCustomEvent.SCENE_COORDINATED);
        initCoordinateData(afterCreatNewDataCustomEvent);
    }

    /**
     * 初始化用户自定义按钮信息，现场代码、或者系统页面全按钮配置方案
     */
    private void initExtendBtns(String scene) {
        // When any listener changed the fired event (isModified), its map replaces the default
        // toolbar. Otherwise the plain extend buttons are appended to toolbarap1.
        ApprovalButtonSettingCustomEvent approvalButtonSettingCustomEvent = initCustomButtonSettingCustomEvent(scene);
        boolean isCustomButton = approvalButtonSettingCustomEvent.isModified();
        if (isCustomButton) {
            addCustomButton(approvalButtonSettingCustomEvent);
        } else {
            addExtendServiceButton();
        }
    }

    /**
     * 添加用户或者系统自定义按钮
     * 
     * @param approvalButtonSettingCustomEvent
     */
    private void addCustomButton(ApprovalButtonSettingCustomEvent approvalButtonSettingCustomEvent) {
        // Custom buttons replace the default toolbar entirely. They go into whatever toolbars the
        // map keys name.
        this.getView().setVisible(false, "toolbarap1");
        Map<String, List<ApprovalButtonSetting>> buttonSettingMap = approvalButtonSettingCustomEvent.getButtonSettingMap();
        Set<Map.Entry<String, List<ApprovalButtonSetting>>> buttonSettingEntrySets = buttonSettingMap.entrySet();
        // Each map key is treated as a control key; a key that does not resolve to a Toolbar on
        // this form is skipped without error.
        for (Map.Entry<String, List<ApprovalButtonSetting>> buttonSetting : buttonSettingEntrySets) {
            String key = buttonSetting.getKey();
            if (!(this.getControl(key) instanceof Toolbar)) {// 获取control为ToolBar
                continue;
            }
            List<ApprovalButtonSetting> buttonSettingList = buttonSetting.getValue();
            // Sorts the caller's list in place, ascending by seq, using o1.seq minus o2.seq. For
            // example, seqs 3 and 1 give a positive result, so 1 comes first.
            Collections.sort(buttonSettingList, new Comparator<ApprovalButtonSetting>() {
                @Override
                public int compare(ApprovalButtonSetting o1, ApprovalButtonSetting o2) {
                    return o1.getSeq() - o2.getSeq();
                }
            });
            // 分组
            Map<String, List<ApprovalButtonSetting>> sonButtonMap = new HashMap<>((buttonSettingList.size()));
            // Settings with an empty parent key become top-level buttons. The rest are grouped by
            // parent key and become that button's dropdown items. For example, circulatelog, whose
            // parent is btncirculation, appears inside the circulation dropdown.
            List<ApprovalButtonSetting> parentButtonList = new ArrayList<>(buttonSettingList.size());
            for (ApprovalButtonSetting approvalButtonSetting : buttonSettingList) {
                String parientKey = approvalButtonSetting.getParentKey();
                if (WfUtils.isEmpty(parientKey)) {
                    parentButtonList.add(approvalButtonSetting);
                    continue;
                }

                // Looks up the child list for this parent key, creating it on first use, so
                // children keep their sorted order.
                List<ApprovalButtonSetting> sonButtonList = sonButtonMap.get(parientKey) == null ? new ArrayList<>() : sonButtonMap.get(parientKey);
                sonButtonList.add(approvalButtonSetting);
                sonButtonMap.put(parientKey, sonButtonList);
            }

            // Children are only ever read under a top-level button's key. A child whose parent key
            // matches no top-level setting therefore produces no control.
            List<Map<String, Object>> items = new ArrayList<>(parentButtonList.size());
            for (ApprovalButtonSetting parentButton : parentButtonList) {
                String parentKey = parentButton.getKey();
                // The setting key is passed twice to getBarItemAp, as in addExitBtn. itemClick
                // later receives this key, so it must match the switch cases or reach the
                // extend-button default.
                BarItemAp itemAp = getBarItemAp(parentButton.getTitle().toString(), parentKey, parentKey);
                itemAp.setHeight(parentButton.getHeight());
                itemAp.setButtonStyle(parentButton.getBtnStyle());
                itemAp.setRadius(parentButton.getRadius());
                itemAp.setBackColor(parentButton.getBackColor());
                itemAp.setForeColor(parentButton.getForeColor());
                itemAp.setOperationStyle(parentButton.getOperationStyle());

                // A top-level button without children keeps an empty dropdown.
                List<ApprovalButtonSetting> sonButtonList = sonButtonMap.get(parentKey);
                if (sonButtonList != null && !sonButtonList.isEmpty()) {
                    for (ApprovalButtonSetting sonButton : sonButtonList) {
                        DropdownItem item = new DropdownItem();
                        item.setKey(sonButton.getKey());
                        item.setTitle(sonButton.getTitle());
                        itemAp.getDropdownItems().add(item);
                    }
                }
                // createControl turns the configured item into the control description that
                // Toolbar.addControls accepts.
                items.add(itemAp.createControl());
            }

            Toolbar toolbar = (Toolbar)this.getControl(key);
            toolbar.addControls(items);
        }
    }

    /**
     * Puts the default settings under the PC map key and fires them as a custom event through the
     * form's plugin proxy, so other plugins can rewrite the map or mark the event modified. The
     * same event object is returned so the caller can read its possibly changed map.
     */
    private ApprovalButtonSettingCustomEvent initCustomButtonSettingCustomEvent(String scene) {
        // Builds the settings for the scene: to-do, handled or coordinated.
        List<ApprovalButtonSetting> buttonInfos = getAllButtonInfoByType(scene);
        Map<String, List<ApprovalButtonSetting>> buttonSettingMap = new HashMap<>();
        buttonSettingMap.put(ApprovalButtonSettingCustomEvent.KEY_PC_FORBUTTONSETTINGMAP, buttonInfos);
        ApprovalButtonSettingCustomEvent approvalButtonSettingCustomEvent =
            new ApprovalButtonSettingCustomEvent(this.getView(), "approvalbuttonsettingcustomevent", "approvalbuttonsettingcustomevent", null, scene,
                buttonSettingMap);
        FormViewPluginProxy proxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(approvalButtonSettingCustomEvent);
        return approvalButtonSettingCustomEvent;
    }

    /**
     * Builds the settings in this order: decision options (to-do only), flowchart, circulation
     * with the circulation log as its child, then scene buttons (transfer, coordinate and add-sign
     * for to-do; coordinate transfer for coordinated), then extend buttons. For the handled scene
     * this leaves only flowchart, circulation, the log and the extend buttons.
     */
    private List<ApprovalButtonSetting> getAllButtonInfoByType(String scene) {
        List<ApprovalButtonSetting> buttonInfos = new ArrayList<>();
        if (ApprovalButtonSettingCustomEvent.SCENE_TOHANDLE.equals(scene)) {
            buttonInfos = getToDoTaskButtonInfos();
        }
        ApprovalButtonSetting viewFlowChartButtonSetting = new ApprovalButtonSetting();
        viewFlowChartButtonSetting.setKey(BTNWORKFLOW);
        viewFlowChartButtonSetting.setTitle(ResManager.getLocaleString("查看流程图", "AbstractFullApprovalPageUDPlugin_3", "bos-wf-formplugin"));
        buttonInfos.add(viewFlowChartButtonSetting);
        ApprovalButtonSetting circulationButtonSetting = new ApprovalButtonSetting();
        circulationButtonSetting.setKey(BTNCIRCULATION);
        circulationButtonSetting.setTitle(ResManager.getLocaleString("传阅", "AbstractFullApprovalPageUDPlugin_4", "bos-wf-formplugin"));
        circulationButtonSetting.setOperationStyle(1);
        buttonInfos.add(circulationButtonSetting);
        ApprovalButtonSetting circulateLogButtonSetting = new ApprovalButtonSetting();
        circulateLogButtonSetting.setKey(BTNCIRCULATELOG);
        circulateLogButtonSetting.setTitle(ResManager.getLocaleString("查询传阅记录", "AbstractFullApprovalPageUDPlugin_5", "bos-wf-formplugin"));
        // The parent key makes addCustomButton show the log as a dropdown item under circulation
        // instead of as its own button.
        circulateLogButtonSetting.setParentKey(BTNCIRCULATION);
        buttonInfos.add(circulateLogButtonSetting);
        if (ApprovalButtonSettingCustomEvent.SCENE_TOHANDLE.equals(scene)) {
            ApprovalButtonSetting tasktransferButtonSetting = new ApprovalButtonSetting();
            tasktransferButtonSetting.setKey(TASKTRANSFER);
            tasktransferButtonSetting.setTitle(ResManager.getLocaleString("转交", "AbstractFullApprovalPageUDPlugin_6", "bos-wf-formplugin"));
            buttonInfos.add(tasktransferButtonSetting);
            ApprovalButtonSetting coordinateButtonSetting = new ApprovalButtonSetting();
            coordinateButtonSetting.setKey(BTNCOORDINATE);
            coordinateButtonSetting.setTitle(ResManager.getLocaleString("协办", "AbstractFullApprovalPageUDPlugin_7", "bos-wf-formplugin"));
            buttonInfos.add(coordinateButtonSetting);
            ApprovalButtonSetting addSignButtonSetting = new ApprovalButtonSetting();
            addSignButtonSetting.setKey(BTNADDSIGN);
            addSignButtonSetting.setTitle(ResManager.getLocaleString("加签", "AbstractFullApprovalPageUDPlugin_9", "bos-wf-formplugin"));
            buttonInfos.add(addSignButtonSetting);
        }
        if (ApprovalButtonSettingCustomEvent.SCENE_COORDINATED.equals(scene)) {
            ApprovalButtonSetting btncoTransferButtonSetting = new ApprovalButtonSetting();
            btncoTransferButtonSetting.setKey(BTNCOTRANSFER);
            btncoTransferButtonSetting.setTitle(ResManager.getLocaleString("协办转交", "AbstractFullApprovalPageUDPlugin_8", "bos-wf-formplugin"));
            buttonInfos.add(btncoTransferButtonSetting);
        }
        // The extend button number becomes the key, so clicking it reaches showExtenBtns through
        // the default branch of itemClick.
        List<ExtendBtn> extendBtns = this.getExtendBtns();
        if (extendBtns != null && !extendBtns.isEmpty()) {
            for (ExtendBtn extendBtn : extendBtns) {
                ApprovalButtonSetting approvalButtonSetting = new ApprovalButtonSetting();
                approvalButtonSetting.setKey(extendBtn.getBtnNumber());
                approvalButtonSetting.setTitle(new LocaleString(extendBtn.getBtnName()));
                buttonInfos.add(approvalButtonSetting);
            }
        }
        return buttonInfos;
    }

    /**
     * Returns an empty list when no flow element has been assigned yet. Otherwise each decision
     * option becomes a button keyed by its option number.
     */
    private List<ApprovalButtonSetting> getToDoTaskButtonInfos() {
        List<ApprovalButtonSetting> toDoTaskButtonInfos = new ArrayList<>();
        if (flowElement == null) {
            return toDoTaskButtonInfos;
        }
        List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
        if (decisionOptions != null && !decisionOptions.isEmpty()) {
            for (DecisionOption decisionOption : decisionOptions) {
                ApprovalButtonSetting approvalButtonSetting = new ApprovalButtonSetting();
                approvalButtonSetting.setKey(decisionOption.getNumber());
                // The lookup key combines the node id and the option id, so each option's title is
                // found per node within the process instance.
                String multiKey = BpmnModelUtil.getDecisionNameMultiKey(flowElement.getId(), decisionOption.getId());
                // Reparsed for every option. Long.valueOf throws NumberFormatException if the
                // cache has no processInstanceId.
                Long processInstanceId = Long.valueOf(getPageCache().get("processInstanceId"));
                ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, decisionOption.getName());
                approvalButtonSetting.setTitle((LocaleString)decisionName);
                toDoTaskButtonInfos.add(approvalButtonSetting);
            }
        }

        return toDoTaskButtonInfos;
    }

    /**
     * 添加配置的扩展按钮到工具栏
     */
    private void addExtendServiceButton() {
        // 不执行增加按钮操作，如果在添加后还动态刷页面，这样会造成重复增加按钮
        boolean isAddItems = true;
        // The loadAgain custom parameter controls whether buttons are added; onProgress sets it to
        // "true" before recreating the data.
        FormShowParameter parameter = (FormShowParameter)getView().getFormShowParameter();
        if (null != parameter) {
            Object loadAgain = parameter.getCustomParam("loadAgain");
            // Buttons are added when loadAgain is absent or is not "true". For example, after
            // onProgress reloads the page, loadAgain is "true" and no second copy of the buttons
            // is appended.
            isAddItems = WfUtils.isEmptyString(loadAgain) || !Boolean.parseBoolean((String)loadAgain);
        }
        if (isAddItems) {
            // This local list only ever receives the exit button; the extend buttons are added by
            // the addExtendBtns call on the next line.
            ArrayList toolbars = new ArrayList();
            addExtendBtns(TOOLBARAP);
            // 以新标签页打开，增加退出按钮
            OpenStyle openStyle = getView().getFormShowParameter().getOpenStyle();
            // The exit button appears only when the page was opened as a new tab in the
            // "_submaintab_" target.
            if (null != openStyle && ShowType.NewTabPage.equals(openStyle.getShowType())
                && "_submaintab_".equals(openStyle.getTargetKey())) {
                addExitBtn(toolbars);
            }
            // addControls is still called when the list is empty, that is, when no exit button
            // applies.
            Toolbar toolbar = (Toolbar)this.getControl(TOOLBARAP);
            toolbar.addControls(toolbars);
        }
    }

    /**
     * 添加退出按钮
     *
     * @param toolbarap
     */
    private void addExitBtn(ArrayList toolbarap) {
        // 退出按钮
        BarItemAp itemAp = null;
        // Key and id are both BTNEXIT, which itemClick routes to showClosePageNormal.
        itemAp = getBarItemAp(
            ResManager.loadKDString("退出", "ApprovalPagePluginNew_10", "bos-wf-formplugin", new Object[] {}),
            BTNEXIT, BTNEXIT);
        toolbarap.add(itemAp.createControl());
    }


    /**
     * Hides the progress and right-hand panels, then embeds the bill page, applies the toolbar
     * rules and loads the approval records, all with the coordinate event's context.
     */
    private void initCoordinateData(AfterCreatNewDataForCoordinateCustomEvent afterCreatNewDataCustomEventArgs) {
        getView().setVisible(false, PROGRESS_FLEXPANELAP, RUFLEXPANEL);
        initloadBillPage(afterCreatNewDataCustomEventArgs.getContext());
        initAuditToolBarButtonShowAndHidden(flowElement, afterCreatNewDataCustomEventArgs.getContext());
        initApprovalRecords(afterCreatNewDataCustomEventArgs.getContext());
        
    }

    /**
     * 设置工具栏按钮的显示和隐藏
     */
    private void initAuditToolBarButtonShowAndHidden(FlowElement flowElement, AgentTaskHandleContext agentTaskHandleContext) {
        // The toolbar rules combine four inputs: whether the page is a coordinate task, whether
        // the current user holds the task as a delegate, the node's transfer, coordinate and
        // circulate settings, and countersigning.
        String isTaskcoordinateStr = getPageCache().get(IS_TASKCOORDINATE);

        // Parses the cached taskId and asks whether the current request user holds this task
        // through delegation.
        Long taskId = Long.valueOf(getPageCache().get("taskId"));
        Boolean isDelegateTask = TaskDelegateUtil.isDelegateTask(taskId, Long.valueOf(RequestContext.get().getUserId()));

        Boolean isTaskcoordinate = Boolean.valueOf(isTaskcoordinateStr);
        Boolean isAllowTransfer = Boolean.FALSE;
        Boolean isCirculateWhenMatch = Boolean.FALSE;
        Boolean isAllowCoordinate = Boolean.FALSE;
        Boolean isCountersigned = Boolean.FALSE;
        // Transfer, coordinate and circulate flags come only from UserTask nodes; for other node
        // types they stay false.
        if (flowElement instanceof UserTask) {
            UserTask userTask = (UserTask)flowElement;
            isAllowCoordinate = userTask.isAllowCoordinate();
            isAllowTransfer = ApprovalPluginUtil.isAllowTransfer(userTask, agentTaskHandleContext.getTask());
            isCirculateWhenMatch = ApprovalPluginUtil.isAllowCirculate((UserTask)flowElement, agentTaskHandleContext.getTask());
        }
        // Add-sign depends on the countersign flag, which is read only for AuditTask nodes that
        // are not coordinate tasks.
        if (flowElement instanceof AuditTask && !isTaskcoordinate) {
            AuditTask auditTask = (AuditTask)flowElement;
            isCountersigned = auditTask.isCountersigned();
        }
        // 设置工具栏按钮信息
        // 转交和加签功能、当流程配置不允许转交，同时委托的情况下，隐藏转交和加签；转交任务显示开放，查询当前任务是否被委托过；协办任务不显示加签
        this.getView().setVisible(!isTaskcoordinate && isCountersigned && (!isDelegateTask), BTNADDSIGN);
        this.getView().setVisible(!isTaskcoordinate && isAllowCoordinate && (!isDelegateTask), BTNCOORDINATE);
        this.getView().setVisible(!isTaskcoordinate && isAllowTransfer && (!isDelegateTask), TASKTRANSFER);
        // Coordinate transfer is the only button tied to coordinate tasks, and it ignores
        // delegation.
        this.getView().setVisible(isTaskcoordinate && isAllowTransfer, BTNCOTRANSFER);
        this.getView().setVisible(isCirculateWhenMatch, BTNCIRCULATION);
        // Circulation is hidden unless the circulate rule matches, and it is disabled for archived
        // data even when it is visible.
        boolean archiveDB = ArchiveFormService.create().isArchiveDBInView(this.getView());
        this.getView().setEnable(isCirculateWhenMatch && !archiveDB, BTNCIRCULATION);
    }

    /**
     * Applies only to Yunzhijia countersign nodes that are not back-to-back votes. For those it
     * shows the discussion button when Yunzhijia is enabled and writes the countersign progress
     * into the progress label.
     */
    private void initYunZhiJiaprogress(FlowElement flowElement) {
        if (!(flowElement instanceof YunzhijiaTask)) {
            return;
        }
        YunzhijiaTask yzjTask = (YunzhijiaTask)flowElement;
        if (yzjTask.getBackToBackVote()) {
            return;
        }
        getView().setVisible(WfConfigurationUtil.isYunzhijiaEnable(), POSTDISCUSSIONS);
        getView().setVisible(true, PROGRESS_FLEXPANELAP, RUFLEXPANEL);
        Label label = this.getControl(PROCESS_LABLE);
        String taskIdString = this.getPageCache().get("taskId");
        // Stays 0 when no taskId is cached; otherwise it is the parent task of the current one,
        // whose sign counts are looked up.
        Long parentTaskId = 0L;
        if (WfUtils.isNotEmpty(taskIdString)) {
            Task task = getTaskService().getTask(Long.valueOf(taskIdString));
            parentTaskId = task.getParentTaskId();
        }
        // The counts are fetched before the label check, so this service call runs even when the
        // layout has no label.
        Map<String, Integer> participantAndApproverCount = getTaskService().getSignParticipantAndApproverCount(parentTaskId);
        if (label == null) {
            return;
        }
        // Zero approvers shows the "first approver" text. Otherwise, for example, 2 approvers of 5
        // participants give "会审进度：2/5".
        int approvaledUserCount = participantAndApproverCount.get("approver");
        if (approvaledUserCount == 0) {
            label.setText(ResManager.loadKDString("您是第一个审批的人", "ApprovalPluginNew_23", "bos-wf-formplugin", new Object[] {}));
        } else {
            int yzjParticipantCount = participantAndApproverCount.get("participant");
            String approvalPluginNew_24 = ResManager.loadKDString("会审进度：%1$s/%2$s", "ApprovalPluginNew_24", "bos-wf-formplugin", new Object[] {});
            String text = String.format(approvalPluginNew_24, approvaledUserCount, yzjParticipantCount);
            label.setText(text);
        }
    }

    /**
     * 按钮点击事件处理
     *
     * @param evt
     *            按钮对象
     */
    @Override
    public void click(EventObject evt) {
        //判断当前节点参与人是否被删除
        if (!canDoOperation("wf_participant",false)) {
            return;
        }
        // Only the discussion button has an action here. The two icon controls pass the
        // participant check and then do nothing. The check passes false, whereas itemClick passes
        // true for transfer, add-sign and coordinate.
        String key = ((Control)evt.getSource()).getKey();
        if (POSTDISCUSSIONS.equals(key)) {
            postDiscussions();
        }
    }

    /**
     * 创建会审讨论组
     */
    private void postDiscussions() {
        // Opens a Yunzhijia group chat with the other historic participants of the parent task, or
        // shows a 3-second tip when none remain.
        String businesskey = this.getPageCache().get("businesskey");
        Long taskid = WfUtils.normalizeId(this.getPageCache().get("taskId"));
        YzjChat yzjChat = this.getControl("yzjchatap");
        yzjChat.setYzjParameter(businesskey, String.valueOf(taskid), "wf_taskCenter");
        // Kept as a Long, so the remove call further down removes this value from the list rather
        // than an element at an index.
        Long currentId = Long.parseLong(RequestContext.get().getUserId());
        // parentTaskId is read from the page cache and parsed with parseLong, so it must be
        // present and numeric.
        List<HistoricIdentityLinkEntity> entitys =
            this.getTaskService().getHiParticipantByParentTaskId(Long.parseLong(this.getPageCache().get("parentTaskId")));
        boolean canPostDiscussions = false;
        if (WfUtils.isNotEmptyForCollection(entitys)) {
            List<Long> userIds = new ArrayList<>(entitys.size());
            for (HistoricIdentityLinkEntity entity : entitys) {
                userIds.add(entity.getUserId());
            }
            // Example: participants are the current user and one other user; after the current
            // user is removed, only the other user's open id is sent to the chat.
            if (userIds.contains(currentId)) {
                userIds.remove(currentId);
            }
            if (!userIds.isEmpty()) {
                // Users without an open id are not in the result; if none of them has one, the tip
                // is shown below.
                List<String> openIdsList = getTaskService().getUserOpenIdsByIds(userIds);
                if (openIdsList != null && !openIdsList.isEmpty()) {
                    canPostDiscussions = true;
                    yzjChat.openChat(openIdsList.toArray(new String[openIdsList.size()]),
                        ResManager.loadKDString("会审讨论组", "ApprovalPagePluginNew_11", "bos-wf-formplugin", new Object[] {}));
                }
            }
        }
        if (!canPostDiscussions) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前节点参与人只有本人，不能创建讨论组。", "ApprovalPagePluginNew_12", "bos-wf-formplugin", new Object[] {}),
                3000);
        }

    }

    /**
     * 菜单点击事件处理
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Built-in keys dispatch here. Every other key, including decision-option numbers and
        // extend-button numbers, falls to showExtenBtns.
        switch (key) {
            case BTNWORKFLOW:
                this.showViewFlowchart();
                break;
            case BTNCIRCULATION:
                this.showCirculationPage();
                break;
            case BTNCIRCULATELOG:
                showCirculateLog();
                break;
            case TASKTRANSFER:
                // Transfer, add-sign and coordinate check that the participant is still allowed to
                // act before opening their form; flowchart, circulation, log and exit do not.
                if (!canDoOperation("wf_participant",true)) {
                    return;
                }
                this.showTaskTransfer();
                break;
            case BTNADDSIGN:
                if (!canDoOperation("wf_participant",true)) {
                    return;
                }
                this.showAddSignPage("addsign");
                break;
            case BTNCOORDINATE:
            // Both the coordinate and the coordinate-transfer buttons open the same form;
            // showCoordinatePage picks the caption and callback from is_taskcoordinate.
            case BTNCOTRANSFER:
                if (!canDoOperation("wf_participant",true)) {
                    return;
                }
                this.showCoordinatePage();
                break;
            case BTNEXIT:
                this.showClosePageNormal(null);
                break;
            default:
                this.showExtenBtns(key);
                break;
        }
    }

    /**
     * Runs the bill operation named by the clicked key against the embedded bill page. Any failure
     * is logged and shown as a business-operation error.
     */
    private void showExtenBtns(String operation) {// 扩展按钮
        try {
            String billPageId = (String)getPageCache().get("billPageId");
            if (WfUtils.isEmpty(billPageId)) {
                // When the embedded bill page id is missing, the summary page id cached for extend
                // buttons is used; when both are missing, the user gets an error and nothing runs.
                billPageId = (String)getPageCache().get("billSummmaryForExtendBtn");
                if (WfUtils.isEmpty(billPageId)) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("缺少pageID，请确保该单据或基础资料存在“移动表单”。", "ApprovalPluginNew_53", "bos-wf-formplugin", new Object[] {}));
                    return;
                }
            }
            // 46 is the character code of '.', so only the text after the last dot is used. For
            // example, "x.submit" gives "submit", and a key without a dot is used whole.
            invokeBillOperationForExtenBtns(operation.substring(operation.lastIndexOf(46) + 1), billPageId, null);
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            // The error message carries the localized operation name for the cached entity and the
            // original exception message.
            Exception bizOperationException =
                new WFBizOperationException(e, WFErrorCode.businessOperationError(), new Object[] {
                    WfUtils.getOperationLocaleName((String)getPageCache().get("entityNumber"), operation).getLocaleValue(), e.getMessage()});
            dealWithException(bizOperationException, null);
        }
    }

    /**
     * 显示流程图
     */
    public void showViewFlowchart() {
        // Puts the process instance id on this page's show parameter before the helper opens the
        // flowchart for this page id.
        getView().getFormShowParameter().setCustomParam("procInstId", getPageCache().get("processInstanceId"));
        WorkflowServiceHelper.viewFlowchartWithEntityNumber(getView().getPageId(), getPageCache().get("entityNumber"), this.getPageCache().get("businesskey"));
    }

    /**
     * 点击传阅
     */
    public void showCirculationPage() {
        // Opens the circulation modal for the cached task, parsed to a long. Its caption fills the
        // configured circulation name into the shared template.
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", Long.parseLong(this.getPageCache().get("taskId")));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId(WF_TASKCIRCULATION);
        para.setCaption(
            String.format(ResManager.loadKDString("任务%s", APPROVALPAGEPLUGINNEW_3, "bos-wf-formplugin", new Object[] {}), WfConfigurationUtil.getCirculationName()));
        para.setCustomParams(customParams);
        // When closed with return data, closedCallBack shows the circulation success message.
        para.setCloseCallBack(new CloseCallBack(this, SHOWCIRCULATIONPAGE));//传阅
        this.showForm(para);
    }

    /**
     * 点击转交事件处理方法
     */
    protected void showTaskTransfer() {
        // The transfer form takes a list of task ids; this page always sends one element.
        List<Long> taskIds = new ArrayList<Long>();
        taskIds.add(Long.parseLong(this.getPageCache().get("taskId")));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_transfertohandletask");
        parameter.setCaption(String.format(ResManager.loadKDString("任务%s", APPROVALPAGEPLUGINNEW_3, "bos-wf-formplugin", new Object[] {}),
            WfConfigurationUtil.getTransferName()));
        parameter.setCustomParam("taskIds", taskIds);
        // The result is checked by setCloseTransferPageData, which either shows the failure
        // details or closes this page.
        parameter.setCloseCallBack(new CloseCallBack(this, "tasktransfercallback"));
        showForm(parameter);
    }

    /**
     * 点击协办
     */
    public void showCoordinatePage() {
        // The taskId is parsed before the existence check, so a missing cache entry fails here,
        // before any tip can be shown.
        Long taskId = Long.valueOf(this.getPageCache().get("taskId"));
        // 校验task是否存在
        boolean exists = WfUtils.exist("wf_task", this.getPageCache().get("taskId"));
        if (!exists) {
            getView().showTipNotification(
                ResManager.loadKDString("当前任务不存在，可能已被处理。", "ApprovalPagePluginNew_18", "bos-wf-formplugin", new Object[] {}));
            return;
        }
        // 在点击协办或转交时，后台验证是否任务被挂起。
        if (TaskUtils.isTaskSuspended(taskId)) {
            // The suspension message fills in the coordinate name twice and the transfer name
            // once, matching its three placeholders.
            this.getView().showErrorNotification(
                String.format(
                    ResManager.loadKDString("该任务为挂起状态，不能%1$s或%2$s%3$s，请稍后再试或联系管理员解决。", "ApprovalPagePluginNew_26", "bos-wf-formplugin", new Object[] {}),
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
            return;
        }
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("taskid", taskId);
        // Passes the raw cached string, which may be null, so the coordinate form knows which mode
        // it serves.
        customParams.put("is_taskcoordinate", this.getPageCache().get("is_taskcoordinate"));
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId(WF_TASKCOORDINATE);
        // A coordinate task gets the coordinate-transfer caption and callback; an ordinary task
        // gets the plain coordinate caption and callback.
        if (Boolean.parseBoolean(this.getPageCache().get("is_taskcoordinate"))) {
            para.setCaption(
                String.format(
                    ResManager.loadKDString("%1$s任务%2$s", "ApprovalPagePluginNew_23", "bos-wf-formplugin", new Object[] {}),
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getTransferName()));
            para.setCloseCallBack(new CloseCallBack(this, SHOWCOORDINATETRANSFER));
        } else {
            para.setCaption(String.format(ResManager.loadKDString("任务%s", APPROVALPAGEPLUGINNEW_3, "bos-wf-formplugin", new Object[] {}),
                WfConfigurationUtil.getCoordinateName()));
            para.setCloseCallBack(new CloseCallBack(this, SHOWCOORDINATEPAGE));
        }
        para.setCustomParams(customParams);
        // Copies the archive routing of this view onto the modal, so it reads from the same
        // database.
        ArchiveFormService.create().setArchiveRouteInfo(getView(), para);
        this.showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing a modal without return data triggers nothing. Each action id is matched to the
        // handler of the modal that set it.
        if (closedCallBackEvent.getReturnData() != null) {
            Object returnData = closedCallBackEvent.getReturnData();
            switch (closedCallBackEvent.getActionId()) {
                case "tasktransfercallback":
                // Coordinate transfer and ordinary transfer return the same shape, so they share
                // one handler.
                case SHOWCOORDINATETRANSFER:
                    setCloseTransferPageData(returnData);
                    break;
                case SHOWCIRCULATIONPAGE:
                    String ok = ResManager.loadKDString("传阅成功。", "AbstractFullApprovalPageUDPlugin_10", "bos-wf-formplugin");
                    this.getView().showSuccessNotification(ok);
                    break;
                case SHOWCOORDINATEPAGE:
                    this.setCloseCoordinatePageData(returnData);
                    break;
                // Matches the action id passed to showAddSignPage in itemClick; no further branch
                // runs after it.
                case "addsign":
                    this.getAddSignPageCallBack(closedCallBackEvent, null);
                default:
                    break;
            }
        }
    }

    /**
     * 协办页面关闭后显示返回的提示信息
     *
     * @param returnData
     *            返回的数据
     */
    private void setCloseCoordinatePageData(Object returnData) {
        // Any other return type is ignored; a JSONObject's retmsg is shown as a success
        // notification.
        if (returnData instanceof JSONObject) {
            JSONObject ret = (JSONObject)returnData;// 返回的提示信息
            this.getView().showSuccessNotification(ret.getString("retmsg"));
        }
    }

    /**
     * 获取转交页回传的数据，并根据数据中的内容进行下一步选择
     *
     * @param returnData
     *            返回的数据
     */
    private void setCloseTransferPageData(Object returnData) {
        // A non-blank details entry means the transfer failed and is shown as an error. A blank or
        // missing entry closes this approval page. Non-Map data is ignored.
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnDataMap = (Map<String, String>)returnData;
            // details 有值表明返回的转交结果为失败，需要显示返回的错误信息
            // 无值则关闭页面
            String details = returnDataMap.get("details");
            if (StringUtils.isNotBlank(details)) {
                this.getView().showErrorNotification(details);
            } else {
                showClosePage(null);
            }
        }
    }

    /**
     * 可以在PreOpenFormEvent中进行加工，用了处理 手机端和PC端加签的功能区分。
     *
     * @param e
     *            当前事件的参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Always passes TRUE, because this page is the PC variant.
        setPreOpenForm(e, Boolean.TRUE);
    }

    /**
     * 为了支持PC和手机端的加签功能的区分。
     *
     * @param e
     *            事件参数
     * @param isPCShow
     *            是否为PC端处理
     */
    public void setPreOpenForm(PreOpenFormEventArgs e, Boolean isPCShow) {
        // Fills in the caption, entity number and control of the form about to open. Missing
        // values are taken from the task's handle context, and then all approval plugins are
        // attached.
        FormShowParameter parameter = (FormShowParameter)e.getSource();
        Map<String, Object> customParams = parameter.getCustomParams();
        if (WfUtils.isEmptyForMap(customParams)) {
            customParams = new HashMap<>();
        }
        // A parameter without an app id is assigned to the "wf" app.
        if (parameter.getAppId() == null) {
            parameter.setAppId("wf");
        }
        String entityNumber = (String)customParams.get("entityNumber");
        String controlValue = (String)customParams.get("control");
        String pcaption = (String)customParams.get("pCaption");
        // If any one of the three values is missing, all three are resolved again from the task.
        if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(controlValue) || WfUtils.isEmpty(pcaption)) {
            customParams.put("queryScene", "getCaptain");
            TashHandleParam param = getTaskHandleParam(customParams);
            // This local context shadows the field and is used only here.
            AgentTaskHandleContext context = getTaskInfo(param);
            // The context is placed in the parameters only for the caption lookup and removed
            // right afterwards.
            customParams.put("taskHandleContext", context);
            ILocaleString captain = getCaptainForInitialCopy(customParams, isPCShow);
            // The resolved caption is used only when it has a non-empty locale value; otherwise
            // the caption passed in is kept.
            if (captain != null && !WfUtils.isEmpty(captain.getLocaleValue())) {
                pcaption = captain.getLocaleValue();
            }
            customParams.remove("taskHandleContext");
            // Without a task the method returns early, so no caption, entity number or plugins are
            // applied.
            if (context == null || context.getTask() == null) {
                return;
            }
            TaskInfo taskInfo = context.getTask();
            entityNumber = taskInfo.getEntityNumber();
            controlValue = taskInfo.getControl();
        }
        parameter.setCaption(pcaption);
        customParams.put("entityNumber", entityNumber);
        customParams.put("control", controlValue);

        // Runs last, after the caption and the entity number and control values are settled.
        ApprovalPluginUtil.addAllApprovalPluginsBeforeShowForm(parameter);
    }

    /**
     * 初始化单据页面
     *
     * @param context
     *            任务处理上下文
     */
    public void initloadBillPage(AgentTaskHandleContext context) {

        // Embeds the bill form in VIEW status inside the quote panel and hides the "no bill"
        // label. Any failure while building the parameter becomes a WFTaskException carrying the
        // bill-load error code.
        FormShowParameter paraBase = new FormShowParameter();
        try {
            paraBase = getEmbeddedPageParameter();
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            ErrorCode errorCode =
                new ErrorCode("bos.wf.AbstractFullApprovalPageUDPlugin", ResManager.loadKDString("单据加载失败。", "AbstractFullApprovalPageUDPlugin_1", "bos-wf-formplugin"));
            throw new WFTaskException(e, errorCode, new Object[] {e.getMessage()});
        }
        // The embedded bill receives the task id as a custom parameter.
        paraBase.setCustomParam("taskid", context.getTaskId());
        paraBase.setStatus(OperationStatus.VIEW);
        paraBase.getOpenStyle().setShowType(ShowType.InContainer);
        paraBase.getOpenStyle().setTargetKey(FLEXPANEL_QUOTEPAGE);
        this.getView().setVisible(false, "nobilllabelap");
        this.showForm(paraBase);
    }

    /**
     * 初始化审批记录
     *
     * @param context
     *            任务处理上下文
     */
    public void initApprovalRecords(AgentTaskHandleContext context) {
        // When the task does not exist, only a tip is shown and the record control is left empty.
        if (!context.getTaskExist()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请检查审批记录任务是否存在。", "AbstractFullApprovalPageUDPlugin_2", "bos-wf-formplugin"));
            return;
        }
        TaskInfo taskInfo = context.getTask();

        Long processInstanceId = taskInfo.getProcessInstanceId();
        String businesskey = taskInfo.getBusinessKey();
        String curTaskId = String.valueOf(context.getTaskId());
        // Passes false as the last argument, the same value given to approvalIsNew below.
        List<IApprovalRecordGroup> approvalRecordItems = ApprovalPluginUtil.getApprovalRecordItems(getTaskService(), processInstanceId, businesskey, curTaskId, false);
        ApprovalRecord approvalRecord = this.getControl(APPROVALRECORDAP);
        approvalRecord.setYzjParameter(businesskey, String.valueOf(processInstanceId), "wf_taskCenter");
        Map<String, Object> parameters = new HashMap<>();
        // The bill page id comes from the page cache and is handed to the record control as
        // pageId.
        String billPageId = this.getPageCache().get("billPageId");
        parameters.put("pageId", billPageId);
        parameters.put("procInstId", processInstanceId);
        // isPC is passed as the string "true", not as a boolean.
        parameters.put("approvalIsNew", false);
        parameters.put("isPC", "true");
        approvalRecord.setParameters(parameters);
        approvalRecord.setArData(approvalRecordItems);
    }

    /**
     * Progress监听
     */
    @Override
    public void onProgress(ProgressEvent event) {
        // On each tick, if a task is cached and the participant check fails, the page switches to
        // the handled view: the bar stops, the cached success message is shown, and the page is
        // rebuilt read-only.
        String taskId = this.getPageCache().get("taskId");
        if (WfUtils.isNotEmpty(taskId) && !canDoOperation("wf_participant", false)) {
            ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
            if (null != progressBar) {
                progressBar.stop();
            }
            FormShowParameter parameter = (FormShowParameter)getView().getFormShowParameter();
            getView().showSuccessNotification(this.getPageCache().get("successMsg"));
            parameter.setCustomParam("onlyView", Boolean.TRUE);
            // loadAgain "true" stops addExtendServiceButton from adding the extend buttons a
            // second time during the rebuild that follows.
            parameter.setCustomParam("loadAgain", "true");
            parameter.setCustomParam("type", "handled");
            // createNewData fires the after-create events again, now with type "handled" and
            // onlyView set.
            getModel().createNewData();
            getView().updateView();
        }
    }

    @Override
    public String getApprovalPageId() {
        return this.getView().getPageId();
    }

    @Override
    public String getBillPageId() {
        return this.getPageCache().get("billPageId");
    }

    /**
     * Always true, because this page is the PC variant.
     */
    @Override
    public boolean isPCShow() {
        return true;
    }

    protected void showCirculateLog() {
        // Opens the circulation log for the cached task with this view's archive routing, so the
        // log reads the same database.
        Long taskId = Long.valueOf(this.getPageCache().get("taskId"));
        FormShowParameter para = WorkflowTCDataPluginUtil.getCirculateLogParameter(taskId);
        ArchiveFormService.create().setArchiveRouteInfo(getView(), para);
        this.getView().showForm(para);
    }
    
    
}
