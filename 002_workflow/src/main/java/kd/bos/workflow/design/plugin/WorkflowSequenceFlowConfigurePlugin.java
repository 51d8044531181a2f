/*
 * Drives the workflow designer's property panel for one sequence flow, the edge between two nodes,
 * and keeps the form fields, panel visibility and the edge's stored JSON cell properties in step.
 * afterCreateNewData reads the cell properties. For business-flow models it first forces them to
 * fit the target node's stencil, then fills the relation-type combo and shows the panels that
 * match the stored relation type. Clicks on the rule, plugin, expression, parameter and filter
 * fields open sub-forms, and closedCallBack writes each result both into the form field and into
 * the cell properties through setProperty. Later field edits come back through propertyChanged,
 * which handles clearing, visibility and the composed cell label, and forwards other keys to the
 * base class.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphItem;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertHelper;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * A key below can play up to three roles: the key of a clicked control, the name of a changed
 * property, and the action id a sub-form returns under. TARGETBILLSFILTERCONFIG is used in all
 * three roles: click opens its form, closedCallBack receives its result, and propertyChanged
 * handles its clearing.
 */
public class WorkflowSequenceFlowConfigurePlugin extends AbstractWorkflowConfigurePlugin {

    private static final String CTRL_CONDITIONALRULE = "conditionalrule";

    /**
     * The same key names the form field that shows the rule's display text and the cell property
     * that holds the rule JSON itself; updateConditionalRule writes both.
     */
    private static final String CONDITIONALRULE = "conditionalrule";
    /**
     * Boolean field; while it is true the conditional rule field is cleared and disabled, and
     * click refuses to open the rule form.
     */
    private static final String DEFAULTFLOW = "defaultflow";

    /**
     * 新版单据转换
     */
    /** 扩展属性面板 */
    private static final String BILLCONV_PANEL = "flexbotp";
    /** 转换模式 */
    private final static String BILLCONV_MODE = "conversionmode";
    /** 选择转换方式 */
    private static final String BILLCONV_TYPE = "conversiontype";
    /** 转换方式下拉框 */
    private final static String BILLCONV_METHOD = "conversionmethod";
    /** 规则生效时机 */
    private final static String BILLCONV_TIME = "conversiontime";
    /** 任务关系变化规则 */
    private static final String TASKCLOSERULE = "taskcloserule";
    private static final String SHOWTEXT = "showtext";
    /** 转换后置操作 */
    private static final String AFTEROPERATION = "afteroperation";

    /**
     * The doubled backslash puts the two characters backslash and n between the name and the mode
     * caption, not a real line break; getFormatShowValue uses it to build the edge label.
     */
    private static final String FORMATSHOWVALUE = "%s\\n%s";
    private static final String ENABLE = "enable";
    private static final String RELATIONTYPE = "relationtype";
    /**
     * Cell property holding the chosen target bill range as comma-separated primary keys.
     * propertyChanged builds it from the selected rows, and initBillRelationType splits it back
     * into an array for the field.
     */
    private static final String TARGETBILLRAGE = "targetbillrage";
    /**
     * Cell property whose JSON carries the relation settings read in this class: relationType,
     * plugin, expression, targetbillrage, the conversion fields, drawParameter and taskCloseRule.
     */
    private static final String BILLRELATIONSHIPMODEL = "billRelationshipModel";
    private static final String FLEXPLUGIN = "flexplugin";
    private static final String PLUGIN = "plugin";
    /**
     * 单据关系扩展
     **/
    private static final String BILLRELARELATIONPANEL = "billrelarelationpanel";

    /**
     * Panel shown only when the relation type is findByExpression.
     */
    private static final String EXPRESSIONPLAN = "expressionplan";
    // 其他方案
    private static final String OTHERPLAN = "otherplan";
    private static final String EXPRESSION = "expression";
    private static final String PARAMETER = "parameter";
    /**
     * Used as the key inside the relationship JSON, as the property written by
     * updateDrawParameter, and as the action id of the draw-parameter form.
     */
    public static final String DRAWPARAMETER = "drawParameter";

    /**
     * Hidden for sameWithPreNode; under BOTP conversion it is shown only when the conversion mode
     * is auto.
     */
    public static final String DATAAGGREGATIONCTRPANEL = "dataaggregationctr";

    public static final String ENABLEAGGREGATION = "enableaggregation";
    public static final String AGGREGATIONPLUGINFLEX = "aggregationpluginflex";
    public static final String AGGREGATIONTYPE = "aggregationtype";
    public static final String EXECUTIONAGGREGATE = "executionAggregate";
    /**
     * Aggregation type value under which the aggregation plugin field is made visible; any other
     * type hides it.
     */
    public static final String PLUGINAGGREGATE = "pluginAggregate";

    public static final String RADIO_BOTPTARGETBILLS = "botptargetbills";
    public static final String RADIO_QUERYBOTPTARGETBILLS = "querybotptargetbills";
    public static final String RADIO_FINDBYEXPRESSION = "findbyexpression";
    public static final String RADIO_FINDBYPLUGIN = "findbyplugin";

    private static final String ENABLETARGETBILLSFILTER = "enabletargetbillsfilter";
    private static final String TARGETBILLSFILTERFLEX = "targetbillsfilterflex";
    private static final String TARGETBILLSFILTERPANEL = "targetbillsfilterpanel";
    private static final String TARGETBILLSFILTERCONFIG = "targetbillsfilterconfig";
    /**
     * Cell property holding the filter condition JSON; its filterConditionShowText entry is what
     * the TARGETBILLSFILTERCONFIG field displays.
     */
    private static final String TARGETBILLSFILTERCONDITION = "targetBillsFilterCondition";
    private static final String FILTERCONDITIONSHOWTEXT = "filterConditionShowText";
    /**
     * Serves as the field key and the sub-form action id; the cell property it is stored under is
     * the camel-case "aggregationPlugin".
     */
    public static final String AGGREGATIONPLUGIN = "aggregationplugin";

    @Override
    public void initialize() {
        super.initialize();
        addExclusiveProperty(CONDITIONALRULE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(RELATIONTYPE);
        // Only keys registered here reach click(); a field left out of this list would never open
        // its sub-form.
        this.addClickListeners(new String[]{CONDITIONALRULE, TASKCLOSERULE, PLUGIN,EXPRESSION,PARAMETER,ENABLEAGGREGATION,TARGETBILLSFILTERCONFIG,AGGREGATIONPLUGIN, ENABLETARGETBILLSFILTER});
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // The rule form opens only for a non-default flow, because a default flow carries no
        // condition of its own.
        if (CONDITIONALRULE.equals(key) && !(Boolean) getModel().getValue(DEFAULTFLOW)) {
            JSONObject properties = getCellProperties();
            String modelJson = getModelJsonString();
            // The scheme flags cached on the IDE page are copied into this view's show parameters
            // before the rule form is opened.
            getView().getFormShowParameter().setCustomParam("isDefaultScheme", getIdeViewPageCacheData("isDefaultScheme"));
            getView().getFormShowParameter().setCustomParam("schemeId", getIdeViewPageCacheData("schemeId"));
            // The action id "condition" is the one closedCallBack routes to updateConditionalRule.
            DesignerPluginUtil.openConditionalRule(getView(), this, properties, modelJson, itemId,
                    ConditionalRuleType.sequenceFlow, CONDITIONALRULE, "condition");
        } else if (TASKCLOSERULE.equals(key)) {
            // The rule is addressed by the nested path inside the relationship JSON, and its
            // result returns under the TASKCLOSERULE action id.
            DesignerPluginUtil.openConditionalRule(getView(), this, getCellProperties(), getModelJsonString(), itemId,
                    ConditionalRuleType.taskCloseRule, "billRelationshipModel.taskCloseRule", TASKCLOSERULE);
        } else if (PLUGIN.equals(key)) {
            //打开插件
        	openPluginPage("");
        }else if (EXPRESSION.equals(key)) {
        	openExpression();
        }else if (PARAMETER.equals(key)) {
        	openParameter();  //打开参数配置界面
        }else if(TARGETBILLSFILTERCONFIG.equals(key)) {
            openTargetBillsFilterConfig();
        }else if(AGGREGATIONPLUGIN.equals(key)){
            openPluginPage(AGGREGATIONPLUGIN);
        }
        else{
            // Any other key, including RELATIONTYPE, is left to the base plugin's click handling.
            super.click(evt);
        }
    }

    private void openTargetBillsFilterConfig() {
        // Gathers the target entity number and the current filter condition, then opens the filter
        // form; its result returns under TARGETBILLSFILTERCONFIG.
        Map<String, Object> params = new HashMap<>();

        String modelJson = this.getModelJsonString();
        BpmnModel bpmnModel = null;
        try{
            bpmnModel = DesignerModelUtil.getBpmnModel(modelJson);
        }catch (Exception e){
            // If the model JSON cannot be parsed, the failure is logged and the form is not opened
            // at all.
            logger.error("get BpmnModel from json failed! " + WfUtils.getExceptionStacktrace(e));
            return;
        }

        // The entity number is required only for a BizFlow process whose itemId resolves to a
        // sequence flow. In other cases the form opens without it.
        if(bpmnModel != null && ProcessType.BizFlow.name().equals(bpmnModel.getMainProcess().getProcessType())){
            if(WfUtils.isNotEmpty(itemId)){
                FlowElement flowElement = bpmnModel.getFlowElement(itemId);
                if(flowElement instanceof SequenceFlow){
                    String entityNumber = getTargetEntityNumber(bpmnModel.getMainProcess(),(SequenceFlow) flowElement);
                    if(WfUtils.isEmpty(entityNumber)){
                        // When the target node has no bill entity, a tip is shown and the form is
                        // not opened.
                        this.getView().showTipNotification(ResManager.loadKDString("请先检查目标节点是否配置单据实体。","WorkflowSequenceFlowConfigurePlugin_5","bos-wf-formplugin"));
                        return;
                    }
                    params.put("entityNumber",entityNumber);
                }
            }
        }

        JSONObject properties =  getCellProperties();
        JSONObject targetBillsFilterCondition = (JSONObject)DesignerModelUtil.getProperty(properties, TARGETBILLSFILTERCONDITION);
        // The stored condition is passed even when it is null, so the form can start empty.
        params.put(TARGETBILLSFILTERCONDITION,targetBillsFilterCondition);

        this.showForm(TARGETBILLSFILTERCONFIG,"bpm_targetbills_filter",params);
    }

    /**
     * Resolves the bill entity of the flow's target node. BillTask, UserTask and CallActivity
     * carry the entity number directly, while AutoTask and EventSupportTask carry an entity id
     * that MetadataDao turns into a number. A null argument or any other target type yields "".
     */
    private String getTargetEntityNumber(kd.bos.workflow.bpmn.model.Process process,SequenceFlow sequenceFlow){
        if(process == null || sequenceFlow == null){
            return "";
        }
        FlowElement targetElement = process.getFlowElement(sequenceFlow.getTargetRef());
        if(targetElement instanceof BillTask){
            return ((BillTask)targetElement).getEntityNumber();
        }else if(targetElement instanceof UserTask){
            return ((UserTask)targetElement).getEntityNumber();
        }else if(targetElement instanceof CallActivity){
            return ((CallActivity)targetElement).getEntityNumber();
        }else if(targetElement instanceof AutoTask){
            String entityId = ((AutoTask)targetElement).getEntityId();
            return MetadataDao.getNumberById(entityId);
        }else if(targetElement instanceof EventSupportTask){
            String entityId = ((EventSupportTask)targetElement).getEntityId();
            return MetadataDao.getNumberById(entityId);
        }
        return "";
    }

    private void openParameter() {
		// Sends the current draw parameter from the relationship JSON to the parameter form; the
		// result returns under DRAWPARAMETER and goes through updateDrawParameter.
		Map<String, Object> params = new HashMap<>();
		JSONObject properties = getCellProperties();
		JSONObject billRelationInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
		params.put(DRAWPARAMETER, billRelationInfo.get(DRAWPARAMETER));
		this.showForm(DRAWPARAMETER,"bpm_drawparameter",params);
	}
    
    
	/**
     * 打开表达式设置
     */
    protected void openExpression() {
        // The whole model JSON is passed so the expression form can offer the model's data; the
        // current field value seeds the editor, and the result returns as "openExpression".
        String modelJson = getModelJsonString();
    	Map<String, Object> content = new HashMap<>();
        content.put("bpmnModel", modelJson);
        content.put("ruleType", ConditionalRuleType.sequenceFlow);
        content.put(EXPRESSION, this.getModel().getValue(EXPRESSION));
        this.showForm("openExpression", "wf_valueexpression", content);
    }
    
    // 打开插件
	private void openPluginPage(String actionId) {
        try{
            String types = ExternalInterfaceUtil.getTypes(new String[]{"class", "script"});
            JSONObject properties = getCellProperties();
            String value = null;
            if(AGGREGATIONPLUGIN.equals(actionId)){
                value = (String) DesignerModelUtil.getProperty(properties, "aggregationPlugin");
            }else{
                JSONObject relation = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
                if(relation != null){
                    value = relation.getString(PLUGIN);
                }
            }

            String entityId = null;
            // The plugin picker is scoped to the target node's entity, so the entityId property of
            // the target cell is looked up first.
            GraphItem target = getGraphCell().getTarget();
            if(target!=null){
                GraphCell targetCell = getGraphCell(target.getResourceId());
                if(targetCell != null){
                    Map<String, Object> targetProperties = targetCell.getProperties();
                    entityId = (String) targetProperties.get("entityId");
                }
            }
            // With no target node, or a target without an entity, a tip is shown and nothing
            // opens.
            if(WfUtils.isEmpty(entityId)){
                getView().showTipNotification(ResManager.loadKDString("请先配置出现线-单据节点-目标单据","WorkflowSequenceFlowConfigurePlugin_4", "bos-wf-formplugin"));
                return;
            }
            // A non-empty id is passed through to the picker so its result returns under that
            // action id; an empty id uses the shorter overload.
            if(WfUtils.isNotEmpty(actionId)){
                DesignerPluginUtil.openExternalInterface(getView(), this, types, entityId,value,false,actionId);
            }else{
                DesignerPluginUtil.openExternalInterface(getView(), this, types, entityId,value);
            }

        }catch (Exception e){
            // Any failure while preparing the picker is only logged, so the click has no visible
            // effect.
            log.error(String.format("初始外部接口相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The manual-draw option is trimmed only in business-flow models.
        if ("BizFlowModel".equals(modelType)) {
            hideManualdraw();
        }
    }

    /**
     * 隐藏“手工画参”选项
     */
    private void hideManualdraw(){
        // When configuration hides unused controls, the conversion mode combo is rebuilt with just
        // auto and manualpush, dropping the manualdraw option.
        if(WfConfigurationUtil.isHideUnUseControls()){
            List<ComboItem> items = new ArrayList<>(2);
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setValue("auto");
            comboItem1.setCaption(new LocaleString(WFMultiLangConstants.getAutoConvert()));
            items.add(comboItem1);
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue("manualpush");
            comboItem2.setCaption(new LocaleString(WFMultiLangConstants.getManualPush()));
            items.add(comboItem2);
            ComboEdit conversionMode = (ComboEdit) getControl(BILLCONV_MODE);
            conversionMode.setComboItems(items);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // beginInit and initComplete bracket the whole setup. initComplete sits in finally so
            // the init state is closed even when setup throws and the error is shown through
            // showInitErrorMessage.
            beginInit();
            super.afterCreateNewData(e);
            JSONObject properties = getCellProperties();
            if ("BizFlowModel".equals(modelType)) {
                // The cell properties are corrected for the target stencil before any flag is
                // read, so the values forced to false there are the ones the view reflects.
                correctSequenceFlowProperties(properties);

                // All three panels are shown first; initBillRelationType and enableBillRelationAdv
                // then hide the ones the relation type or target node rules out.
                getView().setVisible(Boolean.TRUE,new String[]{BILLRELARELATIONPANEL});
                getView().setVisible(Boolean.TRUE,new String[]{TARGETBILLSFILTERPANEL});
                getView().setVisible(Boolean.TRUE,new String[]{DATAAGGREGATIONCTRPANEL});

                // These casts unbox directly. The cell properties must hold boolean values for
                // "enableAggregation" and "enableTargetBillsFilter", or the unboxing throws into the
                // catch block.
                boolean enableAggregation = (boolean) DesignerModelUtil.getProperty(properties, "enableAggregation");
                String aggregationPlugin = (String) DesignerModelUtil.getProperty(properties, "aggregationPlugin");
                if(WfUtils.isNotEmpty(aggregationPlugin)){
                    // The stored aggregation plugin is a JSON string; only its "value" entry is
                    // shown in the field.
                    JSONObject aggregationPluginData = (JSONObject) JSONObject.parse(aggregationPlugin);
                    this.getModel().setValue(AGGREGATIONPLUGIN, aggregationPluginData.get("value"));
                }

                String aggregationType = (String) DesignerModelUtil.getProperty(properties, "aggregationType");
                // The plugin field is shown only for the pluginAggregate type, and its whole flex
                // area is shown only while aggregation is enabled.
                this.getView().setVisible(PLUGINAGGREGATE.equals(aggregationType),new String[]{AGGREGATIONPLUGIN});
                this.getView().setVisible(enableAggregation,new String[]{AGGREGATIONPLUGINFLEX});

                boolean enableTargetBillsFilter = (boolean) DesignerModelUtil.getProperty(properties, "enableTargetBillsFilter");
                JSONObject targetBillsFilterCondition = (JSONObject)DesignerModelUtil.getProperty(properties, TARGETBILLSFILTERCONDITION);
                if(targetBillsFilterCondition != null){
                    this.getModel().setValue(TARGETBILLSFILTERCONFIG,targetBillsFilterCondition.getString(FILTERCONDITIONSHOWTEXT));
                }

                this.getView().setVisible(enableTargetBillsFilter,new String[]{TARGETBILLSFILTERFLEX});

                initBillRelationType(properties);
            }
            // The condition rule text is set for every model type, not only business flows.
            JSONObject conditionRule = (JSONObject) DesignerModelUtil.getProperty(properties, CONDITIONALRULE);
            getModel().setValue(CONDITIONALRULE, ConditionalRuleUtil.getShowText(conditionRule));
            // 如果是默认流转，设置，转换规则不可用
            Boolean isDefaultFlow = (Boolean) getModel().getValue(DEFAULTFLOW);
            // Boolean.TRUE.equals keeps the rule field enabled when the default-flow value is
            // null.
            getView().setEnable(!Boolean.TRUE.equals(isDefaultFlow),new String[]{CONDITIONALRULE});
        } catch (Exception ex) {
            showInitErrorMessage(ex);
        } finally {
            initComplete(WorkflowSequenceFlowConfigurePlugin.class);
        }
    }

    /**
     * Edits the given properties JSON in place: for target stencils that BpmnJsonConverterUtil
     * reports as not allowing advanced relations, it resets the relation type to sameWithPreNode,
     * turns aggregation and the target filter off and blanks any filter condition. With no target
     * node, or no cell for it, nothing changes.
     */
    private void correctSequenceFlowProperties(JSONObject properties){
        GraphItem target = getGraphCell().getTarget();
        if(target == null){
            return;
        }
        GraphCell targetCell = getGraphCell(target.getResourceId());
        if(targetCell == null){
            return;
        }
        String stencilId = targetCell.getStencil().getId();
        if(BpmnJsonConverterUtil.incomingFlowDisableBillRelationAdv(stencilId)){
            JSONObject billRelationInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
            if(billRelationInfo != null){
                billRelationInfo.put("relationType","sameWithPreNode");
            }
            properties.put("enableAggregation", false);
            properties.put("enableTargetBillsFilter", false);
            // The condition is set to null only when the key already exists, so no new key is
            // added.
            if(properties.containsKey(TARGETBILLSFILTERCONDITION)){
                properties.put(TARGETBILLSFILTERCONDITION,null);
            }

        }
    }

    /**
     * The relation-type combo is rebuilt first, then enableBillRelationAdv chooses between the
     * advanced scheme, which has five relation types, and the plain scheme, which covers only
     * expression and same-as-previous. enableBillRelationAdv also hides panels as a side effect.
     */
    private void initBillRelationType(JSONObject properties){
        JSONObject billRelationInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
        initRelationTypeCombo();
        if(enableBillRelationAdv()){
            // 新方案
            if(billRelationInfo != null){
                String relationType = billRelationInfo.getString("relationType");
                getModel().setValue(RELATIONTYPE, relationType);
                if("findByPlugin".equals(relationType)){
                    String plugin = billRelationInfo.getString(PLUGIN);
                    if(WfUtils.isNotEmpty(plugin)){
                        // The plugin is stored as a JSON string; parsing it and taking "value"
                        // gives the text the field shows.
                        JSONObject data = (JSONObject) JSONObject.parse(plugin);
                        getModel().setValue(PLUGIN, data.getString("value"));
                    }
                    getView().setVisible(Boolean.TRUE,new String[]{FLEXPLUGIN});
                    getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
                    getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
                }else if("queryBotpTargetBills".equals(relationType)){
                    String rage = billRelationInfo.getString(TARGETBILLRAGE);
                    if(WfUtils.isNotEmpty(rage)){
                        // The stored range is split on commas into an array for the multi-select
                        // field, so "11,12" becomes the two keys 11 and 12.
                        getModel().setValue(TARGETBILLRAGE,rage.split("\\,"));
                    }
                    getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
                    getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
                    getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
                }else if("botpTargetBills".equals(relationType)){
                    getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
                    getView().setVisible(Boolean.TRUE,new String[]{BILLCONV_PANEL});
                    getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
                    // BOTP conversion is the only relation type that loads the conversion settings
                    // into the form.
                    initBillConverter(billRelationInfo);
                }else if("findByExpression".equals(relationType)){
                	getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
                    getView().setVisible(Boolean.TRUE,new String[]{EXPRESSIONPLAN});
                    getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
                }else {
                    // Any unrecognised relation type is reset to sameWithPreNode in the field, and
                    // the aggregation and filter panels are hidden.
                    getModel().setValue(RELATIONTYPE, "sameWithPreNode");
                    getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
                    getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
                    getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
                    this.getView().setVisible(Boolean.FALSE,new String[]{DATAAGGREGATIONCTRPANEL});
                    this.getView().setVisible(Boolean.FALSE,new String[]{TARGETBILLSFILTERPANEL});
                }
            }else{
                // 默认值,目标单与源单相同
                getModel().setValue(RELATIONTYPE, "sameWithPreNode");
                this.getView().setVisible(Boolean.FALSE,new String[]{DATAAGGREGATIONCTRPANEL});
                getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
                getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
            }
        }else{
            // 老方案
            if(billRelationInfo != null){
                String relationType = billRelationInfo.getString("relationType");
                getModel().setValue(RELATIONTYPE, relationType);
                // In the plain scheme only findByExpression restores a stored value, the
                // expression text; the aggregation panel is shown for every type except
                // sameWithPreNode.
                if("findByExpression".equals(relationType)){
                	getModel().setValue(EXPRESSION, billRelationInfo.getString(EXPRESSION));
                	getView().setVisible(Boolean.TRUE,new String[]{EXPRESSIONPLAN});
                }else{
                	getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
                }
                this.getView().setVisible("sameWithPreNode".equals(relationType)?Boolean.FALSE:Boolean.TRUE,new String[]{DATAAGGREGATIONCTRPANEL});
            }else{
                // 默认值,目标单与源单相同
                getModel().setValue(RELATIONTYPE, "sameWithPreNode");
            }
            // The plain scheme never shows the plugin or BOTP conversion panels, whatever type is
            // stored.
            getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
            getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
        }
    }

    /**
     * Returns false, and hides the other-plan area, when there is no target node or the target is
     * an AutoTask, UserTask or CallActivity; those targets also lose the filter panel. Every other
     * stencil returns true, but a stencil other than BillTask also hides the relation and filter
     * panels.
     */
    private boolean enableBillRelationAdv(){
        GraphItem target = getGraphCell().getTarget();
        if(target == null){
            // 未配置目标节点
            getView().setVisible(Boolean.FALSE,new String[]{OTHERPLAN});
            return false;
        }
        GraphCell targetCell = getGraphCell(target.getResourceId());
        if(targetCell == null){
            // 未配置目标节点
            getView().setVisible(Boolean.FALSE,new String[]{OTHERPLAN});
            return false;
        }
        String stencilId = targetCell.getStencil().getId();
        switch (stencilId) {
            case "AutoTask":
            case "UserTask":
            case "CallActivity":
                getView().setVisible(Boolean.FALSE,new String[]{OTHERPLAN});
                getView().setVisible(Boolean.FALSE,new String[]{TARGETBILLSFILTERPANEL});
                return false;
            default:
                if(!"BillTask".equals(targetCell.getStencil().getId())){
                    getView().setVisible(Boolean.FALSE,new String[]{BILLRELARELATIONPANEL});
                    getView().setVisible(Boolean.FALSE,new String[]{TARGETBILLSFILTERPANEL});
                }
                return true;
        }
    }

    private void initBillConverter(JSONObject billConvInfo) {
        // A missing relationship JSON leaves the conversion fields untouched.
        if (billConvInfo == null) {
            return;
        }
        getView().setVisible(true, new String[] { BILLCONV_PANEL });
        String convType = billConvInfo.getString("conversionType");

        ComboEdit billConvMethod = (ComboEdit) getView().getControl(BILLCONV_METHOD);
        // The method combo is rebuilt before its value is set at the end, so the stored method can
        // be among the listed rules.
        List<ComboItem> modleItems = initConversionMethod();
        billConvMethod.setComboItems(modleItems);
        getModel().setValue(AFTEROPERATION, billConvInfo.get(AFTEROPERATION));
        String conversionMode = (String) billConvInfo.get("conversionMode");
        // The method, after-operation, aggregation and filter controls are shown only for the auto
        // conversion mode.
        boolean isView = "auto".equals(conversionMode);
        getView().setVisible(isView, new String[] { BILLCONV_METHOD });
        getView().setVisible(isView, new String[] { AFTEROPERATION });
        getView().setVisible(isView, new String[] { DATAAGGREGATIONCTRPANEL });
        getView().setVisible(isView, new String[] { TARGETBILLSFILTERPANEL });
        // 画参
        getModel().setValue(PARAMETER, billConvInfo.get(DRAWPARAMETER));
        // The draw parameter field is shown only for manualdraw, and this is decided from the
        // stored mode before the mode field itself is set.
        this.setVisiableParameter(conversionMode);
        getModel().setValue(BILLCONV_MODE, conversionMode);
        getModel().setValue(BILLCONV_TYPE, convType);
        getModel().setValue(BILLCONV_METHOD, billConvInfo.get("conversionMethod"));
        getModel().setValue(BILLCONV_TIME, billConvInfo.get("conversionTime"));
        Object taskCloseRule = DesignerModelUtil.getProperty(billConvInfo, "taskCloseRule");
        // The task close rule text is filled only when the stored rule is a JSON object; otherwise
        // the field keeps its current value.
        if (taskCloseRule instanceof JSONObject) {
            getModel().setValue(TASKCLOSERULE, ConditionalRuleUtil.getShowText((JSONObject) taskCloseRule));
        }

    }

	/**
	 * 设置画参
	 */
	private void setVisiableParameter(String conversionMode) {
		// 设置画参是否显示
		if ("manualdraw".equals(conversionMode)) {
			// Only the manualdraw conversion mode shows the draw parameter field; any other mode,
			// including null, hides it.
			getView().setVisible(Boolean.TRUE, new String[] { PARAMETER });
		}else {
			getView().setVisible(Boolean.FALSE, new String[] { PARAMETER });
		}
		
	}

    /**
     * The list always starts with automatch. Rules from BillConvertHelper are appended, keyed by
     * rule id and captioned by name, only when the target cell holds both an entityNumber and a
     * sourceEntityNumber. Two rules between those entities give three items.
     */
    private List<ComboItem> initConversionMethod() {
        List<ComboItem> modleItems = new ArrayList<>();
        String sourceEntityNumber = "";
        String targetEntityNumber = "";
        GraphItem targetItem = getGraphCell().getTarget();
        if (targetItem != null) {
            GraphCell targetCell = getGraphCell(targetItem.getResourceId());
            targetEntityNumber = ((String) targetCell.getProperties().get("entityNumber"));
            sourceEntityNumber = ((String) targetCell.getProperties().get("sourceEntityNumber"));
        }
        modleItems.add(new ComboItem(
                new LocaleString(ResManager.loadKDString("自动匹配", "WorkflowSequenceFlowConfigurePlugin_3", "bos-wf-formplugin")),
                "automatch"));
        if (WfUtils.isNotEmpty(sourceEntityNumber) && WfUtils.isNotEmpty(targetEntityNumber)) {
            Map<String, LocaleString> rules = BillConvertHelper.loadRules(sourceEntityNumber, targetEntityNumber);
            for (Map.Entry<String, LocaleString> entry : rules.entrySet()) {
                modleItems.add(new ComboItem(entry.getValue(), entry.getKey()));
            }
        }
        return modleItems;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id tells which sub-form closed; each branch stores the result in the cell
        // properties and refreshes the matching field.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if ("condition".equals(actionId)) {
            updateConditionalRule(returnData);
        } else if (TASKCLOSERULE.equals(actionId)) {
            updateTaskCloseRule(returnData);
        }else if("openExpression".equals(actionId)) {
        	Map<String,Object> m = (Map<String,Object>) returnData;
        	if (m != null) {
        		// Only the field is updated here; a null result, for example from a cancelled
        		// form, changes nothing.
        		getModel().setValue(EXPRESSION, m.get(EXPRESSION));
        	}
        } else if ("externalInterface".equals(actionId)) {
        	this.updatePlugin(returnData);
        }else if (DRAWPARAMETER.equals(actionId)) {
        	this.updateDrawParameter(returnData);
        }else if(TARGETBILLSFILTERCONFIG.equals(actionId)){
            // A null result leaves the filter as it was.
            if(returnData == null){
                return;
            }
            // An empty string clears both the stored condition and its display text; a JSON object
            // replaces them, and any other type is ignored.
            if("".equals(returnData)){
                this.setProperty(TARGETBILLSFILTERCONDITION,null);
                this.getModel().setValue(TARGETBILLSFILTERCONFIG,null);
            }else if(returnData instanceof JSONObject){
                this.setProperty(TARGETBILLSFILTERCONDITION,returnData);
                this.getModel().setValue(TARGETBILLSFILTERCONFIG,((JSONObject)returnData).get(FILTERCONDITIONSHOWTEXT));
            }
        }else if(AGGREGATIONPLUGIN.equals(actionId)){
            if(returnData == null){
                return;
            }
            // The raw JSON string is stored as is, and only its parsed "value" is shown; a
            // non-string value is converted through castObjectToJSON for display.
            this.setProperty("aggregationPlugin",returnData);
            JSONObject data = (JSONObject) JSONObject.parse((String) returnData);
            if(data != null){
                Object val = data.get("value");
                if(val instanceof String){
                    this.getModel().setValue(AGGREGATIONPLUGIN, val);
                }else if(val != null){
                    this.getModel().setValue(AGGREGATIONPLUGIN, ExternalInterfaceUtil.castObjectToJSON(val));
                }
            }
        }
    }

	@SuppressWarnings("unchecked")
	private void updateDrawParameter(Object returnData) {
		if (returnData != null) {
			if ("".equals(returnData)) {
				returnData = null;
			}
			this.setProperties(DRAWPARAMETER, returnData);
			getModel().setValue(PARAMETER, returnData);
		}
		
	}
    
    
    private void updatePlugin(Object returnData) {
    	// The plugin property keeps the full JSON string returned by the picker, while the field
    	// shows only its "value".
    	if (returnData != null) {
			this.setProperty(PLUGIN, returnData);
			JSONObject data = (JSONObject) JSONObject.parse((String) returnData);
			Object val = data.get("value");
			if(val instanceof String){
			    this.getModel().setValue(PLUGIN, val);
            }else if(val != null){
                this.getModel().setValue(PLUGIN, ExternalInterfaceUtil.castObjectToJSON(val));
            }
		}
    }
    
    @SuppressWarnings("unchecked")
    private void updateTaskCloseRule(Object returnData) {
        // Results other than a Map are ignored. An empty map clears both the field and the
        // property. Otherwise the localised show text fills the field and the whole map is stored
        // as the rule.
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (data.isEmpty()) {
                getModel().setValue(TASKCLOSERULE, null);
                setProperty(TASKCLOSERULE, null);
                return;
            }
            Object value = data.get(SHOWTEXT);
            String showText = DesignerPluginUtil.getLocaleValue(value);
            getModel().setValue(TASKCLOSERULE, showText);
            setProperty(TASKCLOSERULE, data);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateConditionalRule(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (data.isEmpty()) {
                getModel().setValue(CONDITIONALRULE, null);
                setProperty(CONDITIONALRULE, null);
                return;
            }
            Object value = data.get(SHOWTEXT);
            String showText =  DesignerPluginUtil.getLocaleValue(value);
            getModel().setValue(CONDITIONALRULE, showText);
            setProperty(CONDITIONALRULE, data);
            if(WfUtils.isEmptyString(getModel().getValue("name"))){
                setProperty("name", showText);
                getModel().setValue("name", showText);
            }
        }
    }

    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        switch (propName) {
            case DEFAULTFLOW:
                defaultFlowChanged(propName, newValue, oldValue, rowIndex);
                break;
            case BILLCONV_MODE:
                changeConversionMode(propName, newValue);
                break;
            case CONDITIONALRULE:
                conditionalRuleChanged(newValue);
                break;
            // Each selected row holds its base data under fbasedataid. The primary keys are joined
            // with commas and the trailing comma is dropped, so rows with keys 11 and 12 give
            // "11,12". An empty selection or a non-collection value stores "".
            case "targetbillrage":
                if(newValue instanceof DynamicObjectCollection){
                    DynamicObjectCollection tmp = (DynamicObjectCollection) newValue;
                    DynamicObject obj;
                    StringBuilder sb = new StringBuilder();
                    for(Object o : tmp){
                        obj = (DynamicObject) o;
                        obj = (DynamicObject)obj.get("fbasedataid");
                        sb.append(obj.getPkValue()).append(',');
                    }
                    if(sb.length() > 0){
                        setProperty("targetbillrage",sb.substring(0,sb.length()-1));
                    }else{
                        setProperty("targetbillrage","");
                    }
                }else{
                    setProperty("targetbillrage","");
                }
                break;
            case RELATIONTYPE:
                updateRelationTypeChange(propName, newValue);
                break;
            case TASKCLOSERULE:
                if(newValue == null || "".equals(newValue.toString().trim())){
                    setProperty(TASKCLOSERULE,null);
                }
                break;
            case ENABLEAGGREGATION:
                // The value is unboxed directly, so a null value here would throw.
                this.getView().setVisible((boolean) newValue,new String[]{AGGREGATIONPLUGINFLEX});
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case PLUGIN:
            case AGGREGATIONPLUGIN:
                // Only a cleared value is forwarded. A non-empty value is the display text, while
                // the property keeps the JSON string stored by the callback.
                if(WfUtils.isEmptyString(newValue)){
                    super.propertyChanged(propName,newValue,oldValue,rowIndex);
                }
                break;
            case TARGETBILLSFILTERCONFIG:
                // Clearing the display text also removes the stored filter condition.
                if(WfUtils.isEmptyString(newValue)){
                    super.propertyChanged(propName,newValue,oldValue,rowIndex);
                    this.setProperty(TARGETBILLSFILTERCONDITION,null);
                }
                break;
            case AGGREGATIONTYPE:
                this.getView().setVisible(PLUGINAGGREGATE.equals(newValue),new String[]{AGGREGATIONPLUGIN});
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case PARAMETER:
            	// Direct edits go through the same path as the form result, so an empty text also
            	// removes the stored parameter.
            	updateDrawParameter(newValue);
            	break;
            case ENABLETARGETBILLSFILTER:
                this.getView().setVisible((boolean) newValue,new String[]{TARGETBILLSFILTERFLEX});
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
        }
    }

    /**
     * Sets panel visibility and the ENABLE flag for the new relation type, then stores the type.
     * ENABLE is true only for findByPlugin and queryBotpTargetBills. The aggregation panel is
     * hidden only for sameWithPreNode.
     */
    private void updateRelationTypeChange(String propName, Object newValue) {
        this.getView().setVisible("sameWithPreNode".equals(newValue)?Boolean.FALSE:Boolean.TRUE,new String[]{DATAAGGREGATIONCTRPANEL});
        this.getView().setVisible("botpTargetBills".equals(newValue)?Boolean.FALSE:Boolean.TRUE,new String[]{TARGETBILLSFILTERPANEL});
        if("botpTargetBills".equals(newValue)){
            // 选中BOTP单据转换
            getView().setVisible(Boolean.TRUE,new String[]{BILLCONV_PANEL});
            getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
            getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
            // Under BOTP conversion the aggregation and filter panels hidden or shown above are
            // set again by the conversion mode: only auto shows them.
            boolean isauto = ("auto").equals(getModel().getValue(BILLCONV_MODE));
            getView().setVisible(isauto,new String[]{DATAAGGREGATIONCTRPANEL});
            getView().setVisible(isauto,new String[]{TARGETBILLSFILTERPANEL});
            getView().setVisible(isauto,new String[]{BILLCONV_METHOD});
            getView().setVisible(isauto,new String[]{AFTEROPERATION});
            // A method value of "0" is replaced by automatch so the combo never keeps that value
            // once BOTP is chosen.
            if ("0".equals(getModel().getValue(BILLCONV_METHOD))) {
                getModel().setValue(BILLCONV_METHOD, "automatch");
            }
            // 初始化后台数据
            JSONObject properties = getCellProperties();
            JSONObject billRelationInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
            // The stored conversion settings are reloaded into the form, and this also rebuilds
            // the method combo for the current target.
            initBillConverter(billRelationInfo);
            // 若是手工画参方式，支持选择参数
            getView().setVisible(("manualdraw".equals(getModel().getValue(BILLCONV_MODE))),new String[] { PARAMETER });
            setProperty(ENABLE, false);
        }else if("findByPlugin".equals(newValue)){
            // 插件取目标单
            getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
            getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
            getView().setVisible(Boolean.TRUE,new String[]{FLEXPLUGIN});
            setProperty(ENABLE, true);
        }else if("queryBotpTargetBills".equals(newValue)){
            // 通过BOTP关系取目标单
            setProperty(ENABLE, true);
            getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
            getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
            getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
        }else if("findByExpression".equals(newValue)){
        	setProperty(ENABLE, false);
            getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
            getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
            getView().setVisible(Boolean.TRUE,new String[]{EXPRESSIONPLAN});
        }else{
            setProperty(ENABLE, false);
            getView().setVisible(Boolean.FALSE,new String[]{BILLCONV_PANEL});
            getView().setVisible(Boolean.FALSE,new String[]{EXPRESSIONPLAN});
            getView().setVisible(Boolean.FALSE,new String[]{FLEXPLUGIN});
            getView().setVisible(Boolean.FALSE,new String[]{TARGETBILLSFILTERPANEL});
        }
        // The relation type itself is stored last, after the visibility and ENABLE updates.
        setProperty(propName, newValue);
    }

    private void changeConversionMode(String propName, Object newValue) {
        // Only the auto mode shows the method, after-operation, aggregation and filter controls.
        // The draw parameter field follows setVisiableParameter, so it shows only for manualdraw.
        boolean isView = ("auto").equals(newValue);
        getView().setVisible(isView, new String[] { BILLCONV_METHOD });
        getView().setVisible(isView, new String[] { AFTEROPERATION });
        getView().setVisible(isView, new String[] { DATAAGGREGATIONCTRPANEL });
        getView().setVisible(isView, new String[] { TARGETBILLSFILTERPANEL });
        if ("0".equals(getModel().getValue(BILLCONV_METHOD))) {
            getModel().setValue(BILLCONV_METHOD, "automatch");
        }
        setVisiableParameter(newValue.toString());
        setProperty(propName, newValue);
    }

    /**
     * 条件规则变空时，需删除存在于规则属性内的条件内容
     */
    private void conditionalRuleChanged(Object newValue) {
        // Only clearing is handled here; a non-empty rule reaches the property through
        // updateConditionalRule.
        if (newValue == null || "".equals(newValue.toString().trim())) {
            setProperty(CONDITIONALRULE, null);
        }
    }

    /**
     * “默认流转”影响到“流转条件”，当流转条件改为不可用时，从“规则”属性中清除“流转条件”。“流转条件”在可用状态时，在“流转条件变化”处理。
     */
    private void defaultFlowChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Turning the default flow on clears and disables the rule field, deletes the stored rule,
        // and names an unnamed edge with the localised default text. The change is always
        // forwarded to the base class.
        if ((boolean) newValue) {
            getModel().setValue(CONDITIONALRULE, null);
            getView().setEnable(Boolean.FALSE,new String[]{CONDITIONALRULE});
            deleteProperty(CONDITIONALRULE);
            if(WfUtils.isEmptyString(getModel().getValue("name"))){
                setProperty("name", ResManager.loadKDString("其他", "WorkflowSequenceFlowConfigurePlugin_2", "bos-wf-formplugin"));
                getModel().setValue("name", ResManager.loadKDString("其他", "WorkflowSequenceFlowConfigurePlugin_2", "bos-wf-formplugin"));
            }
        } else {
            getView().setEnable(Boolean.TRUE,new String[]{CONDITIONALRULE});
        }
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
    }

    @Override
    protected void updateCellNameForPage(String name, Object value) {
        // Only the name, conversion mode, conversion method and relation type affect the label.
        // For the three non-name keys the current name field is used, so the label is rebuilt from
        // the name plus the mode caption. Other keys do not update the label.
        if (BILLCONV_MODE.equals(name) || "name".equals(name)
                || BILLCONV_METHOD.equals(name) || RELATIONTYPE.equals(name)) {
            if (!"name".equals(name)) {
                value = getModel().getValue("name");
            }
            String showValue = getFormatShowValue((String) value);
            super.updateCellNameForPage("name", showValue);
        }
    }

    /**
     * Builds the edge label. It appends the caption of the current conversion mode only when the
     * stored relation type is botpTargetBills. For a name "Approve" in auto mode it gives
     * "Approve", backslash, n, then the auto-convert caption; an empty name gives the caption
     * alone, and an unknown mode keeps the name unchanged.
     */
    private String getFormatShowValue(String value) {
        JSONObject properties = getCellProperties();
        JSONObject billConvInfo = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
        if(billConvInfo == null || !"botpTargetBills".equals(billConvInfo.getString("relationType"))){
            return value;
        }
        String conversionMode = (String) getModel().getValue(BILLCONV_MODE);
        if ("manualpush".equals(conversionMode)) {
            if (WfUtils.isNotEmpty(value)) {
                value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getManualPush());
            } else {
                value = WFMultiLangConstants.getManualPush();
            }
        }else if ("manualdraw".equals(conversionMode)) {
            if (WfUtils.isNotEmpty(value)) {
                value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getManualDraw());
            } else {
                value = WFMultiLangConstants.getManualDraw();
            }
        } else if ("auto".equals(conversionMode)) {
            if (WfUtils.isNotEmpty(value)) {
                value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getAutoConvert());
            } else {
                value = WFMultiLangConstants.getAutoConvert();
            }
        }
        return value;
    }

    /**
     * Rebuilds the relation-type combo for the target node. sameWithPreNode, queryBotpTargetBills,
     * findByExpression and findByPlugin are always listed. botpTargetBills is added only when the
     * stencil is none of CallActivity, AutoTask or UserTask, compared ignoring case. With no
     * target the combo is left unchanged and a warning is logged.
     */
    private void initRelationTypeCombo(){
        GraphItem target = getGraphCell().getTarget();
        if(target == null){
            logger.warn("target is empty");
            return;
        }
        GraphCell targetCell = getGraphCell(target.getResourceId());
        if(targetCell == null){
            logger.warn("targetCell is empty");
            return;
        }
        List<ComboItem> items = new ArrayList<>(2);
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setValue("sameWithPreNode");
        comboItem1.setCaption(new LocaleString(ResManager.loadKDString("目标单与源单相同",
                "WorkflowSequenceFlowConfigurePlugin_6", "bos-wf-formplugin")));
        items.add(comboItem1);
        String stencilId = targetCell.getStencil().getId();
        if (!"CallActivity".equalsIgnoreCase(stencilId) && !"AutoTask".equalsIgnoreCase(stencilId)  && !"UserTask".equalsIgnoreCase(stencilId)) {
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue("botpTargetBills");
            comboItem2.setCaption(new LocaleString(ResManager.loadKDString("通过BOTP转换服务生成目标单",
                    "WorkflowSequenceFlowConfigurePlugin_7", "bos-wf-formplugin")));
            items.add(comboItem2);
        }


        ComboItem comboItem3 = new ComboItem();
        comboItem3.setValue("queryBotpTargetBills");
        comboItem3.setCaption(new LocaleString(ResManager.loadKDString("通过自定义单据关系获取目标单",
                "WorkflowSequenceFlowConfigurePlugin_8","bos-wf-formplugin")));
        items.add(comboItem3);
        ComboItem comboItem4 = new ComboItem();
        comboItem4.setValue("findByExpression");
        comboItem4.setCaption(new LocaleString(ResManager.loadKDString("通过表达式获取目标单",
                "WorkflowSequenceFlowConfigurePlugin_9", "bos-wf-formplugin")));
        items.add(comboItem4);
        ComboItem comboItem5 = new ComboItem();
        comboItem5.setValue("findByPlugin");
        comboItem5.setCaption(new LocaleString(ResManager.loadKDString("通过插件获取目标单",
                "WorkflowSequenceFlowConfigurePlugin_10", "bos-wf-formplugin")));
        items.add(comboItem5);
        ComboEdit combEditDown = (ComboEdit) getControl(RELATIONTYPE);
        combEditDown.setComboItems(items);
    }
}
