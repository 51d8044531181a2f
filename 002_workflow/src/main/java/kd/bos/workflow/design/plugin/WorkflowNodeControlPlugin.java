package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ExpireOperationUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;

public class WorkflowNodeControlPlugin extends AbstractWorkflowConfigurePlugin {
	private final static String PROPERTY_ENTITY_NUMBER = "entityNumber";
	private final static String PROPERTY_EXPIRE_MODEL = "expireModel";
	/**
	 * Node property key for the skip condition; SKIPCONDITION below is the form field that shows
	 * its text.
	 */
	private final static String PROPERTY_SKIP_CONDITION = "skipCondition";
	private final static String SKIPCONDITION = "skipcondition";
	// 时限控制
	private static final String EXPIREMODEL_PANEL = "expiremodel_panel";
	/**
	 * Grid column that afterAddRow fills with a generated element id for each new time-control
	 * row.
	 */
	private static final String TIMECONTROLS_ID = "timecontrols_id";
	private static final String SV_TIMECONTROLS_OPERATION = "sv_timecontrols_operation";
	private static final String TIMECONTROLS_OPERATION = "timecontrols_operation";
	private static final String TIMECONTROLS = "timecontrols";
	/**
	 * Page cache key holding the focused grid row while the operation page is open; it is read and
	 * removed in setTimeControlOperation.
	 */
	private static final String TIMECONTROLS_INDEX = "timecontrolsIndex";
	// 时限设置
	private static final String EXPIRETIME_EXPRESSION = "expiretime_expression";
	private static final String EXPIRETIME_PLUGIN = "expiretime_plugin";
	/**
	 * Form field for the numeric part of a fixed time limit; its unit letter goes to TIMEUNIT.
	 */
	private static final String EXPIRETIME_FIXEDVALUE = "expiretime";
	private static final String TIMEUNIT = "timeunit";
	private static final String EXPIRETYPE = "expiretype";
	private static final String TIMECONTROLS_DURATION = "timecontrols_duration";
	private static final String TIMECONTROLS_CONTROLTYPE = "timecontrols_controltype";
	private static final String TIMECONTROLS_TIMETYPE = "timecontrols_timetype";
	// 是否启用时限控制
	private static final String EXPIREBTN = "expirebtn";
	/**
	 * Key inside the expireModel property holding the limit string: a fixed value like "30h", a
	 * "${...}" expression or a plugin value.
	 */
	private static final String EXPIRETIME = "expireTime";
	private static final String EXPRESSIONTYPE = "expressionType";
	// 分发设置
	private static final String FORK = "fork";
	private static final String LEAVEWITHALLNOTJOIN = "leavewithallnotjoin";
	protected static final String JOIN = "join";
	private static final String OUTSET_PANEL = "outset_panel";
	private static final String INSET_PANEL = "inset_panel";
	private static final String LEAVEWHENALLMEET = "leavewhenallmeet";
	// 触发方式容器panel
	private static final String PASSTYPEPANEL = "passtypepanel";
	private static final String OUTSET = "outset";
	// 开启满足条件传阅
	private static final String CIRCULATEWHENMATCH = "circulatewhenmatch";
	// 传阅设置
	private static final String FP_CIRCULATESETTING = "fp_circulatesetting";
	private static final String CIRCULATE = "circulate";
	private static final String SHOWTEXT = "showtext";
	/**
	 * 允许发送待办
	 */
    private static final String ALLOWSENDTODO = "allowsendtodo";
    private static final String ADVCONAP2 = "advconap2";
	
	@Override
	public void initialize() {
		super.initialize();
		// Registers the skip-condition field and both expire-time fields with the base class as
		// exclusive properties; node values for these come from the callbacks in this class.
		addExclusiveProperty(SKIPCONDITION,EXPIRETIME_EXPRESSION,EXPIRETIME_PLUGIN);
	}

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// These fields are edited through child pages, so they get click listeners, and click
		// routes each key to its page.
		this.addClickListeners(SKIPCONDITION, SV_TIMECONTROLS_OPERATION, CIRCULATE,EXPIRETIME_EXPRESSION,EXPIRETIME_PLUGIN);
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		// Every init step reads this one snapshot of the node properties; initSkipCondition may
		// move a legacy key inside it before the others run.
		JSONObject properties = getCellProperties();
		initSkipCondition(properties);
		initExpireControl(properties);
		this.initOutSetPanel(properties);
		this.initCirculateSetting(properties);
		this.initAllowSendTodo(properties);
	}

	/**
	 * 初始化允许发送待办
	 * @param properties
	 */
	private void initAllowSendTodo(JSONObject properties) {
	    // Only BillTask nodes in a BizFlowModel are affected: the flag is forced false in the node
	    // properties and in the form, and its container is hidden.
	    if("BizFlowModel".equals(modelType) && "BillTask".equals(stencilType)){
	        setProperty(properties, ALLOWSENDTODO, false);
	        this.getView().setVisible(false, new String[]{ADVCONAP2});
	        this.getModel().setValue(ALLOWSENDTODO, false);
        }
    }

    private void initOutSetPanel(JSONObject properties) {
		// A null or false fork flag keeps the outgoing panel hidden.
		Object enableOutSet = DesignerModelUtil.getProperty(properties, FORK);
		// WorkflowModel hides the leave-with-all-not-join option; every other model type hides
		// leave-when-all-meet and the incoming container instead.
		if ("WorkflowModel".equals(this.modelType)) {
			this.getView().setVisible(false, LEAVEWITHALLNOTJOIN);
		} else {
			this.getView().setVisible(false, LEAVEWHENALLMEET);
			this.getView().setVisible(false, new String[] { "insetcontainer" });
		}
		if (enableOutSet != null && (boolean) enableOutSet) {
			this.getView().setVisible(Boolean.TRUE, OUTSET_PANEL);
			Object outset = DesignerModelUtil.getProperty(properties, OUTSET);
			// The pass-type panel shows only for the leave-when-all-meet outset in a
			// WorkflowModel; the FORK and OUTSET branches of propertyChanged apply the same rule.
			if (LEAVEWHENALLMEET.equals(outset) && ("WorkflowModel".equals(this.modelType))) {
				this.getView().setVisible(Boolean.TRUE, PASSTYPEPANEL);
			} else {
				this.getView().setVisible(Boolean.FALSE, PASSTYPEPANEL);
			}

		} else {
			this.getView().setVisible(Boolean.FALSE, OUTSET_PANEL);
		}
		Object enableInSet = DesignerModelUtil.getProperty(properties, JOIN);
		if (enableInSet != null && (boolean) enableInSet) {
			this.getView().setVisible(Boolean.TRUE, INSET_PANEL);
		} else {
			this.getView().setVisible(Boolean.FALSE, INSET_PANEL);
		}
	}

	private void initSkipCondition(JSONObject properties) {
		// When the top-level skipCondition is missing or empty, a value under the nested key
		// control.skipCondition is moved to the top level and the nested key is deleted. The
		// display text is set only in the else branch, when a non-empty top-level value was found.
		JSONObject skipCondition = (JSONObject) DesignerModelUtil.getProperty(properties, PROPERTY_SKIP_CONDITION);
		if (skipCondition == null || skipCondition.isEmpty()) {
			skipCondition = (JSONObject) DesignerModelUtil.getProperty(properties, "control." + PROPERTY_SKIP_CONDITION);
			if (skipCondition != null) {
				deleteProperties(this.itemId, "control." + PROPERTY_SKIP_CONDITION);
				setProperty(properties, PROPERTY_SKIP_CONDITION, skipCondition);
			}
		} else {
			getModel().setValue(SKIPCONDITION, ConditionalRuleUtil.getShowText(skipCondition));
		}
		// A mandatory node disables the skip-condition field so it cannot be changed here.
		if(isMandatory(properties)){
            this.getView().setEnable(Boolean.FALSE, new String[] { SKIPCONDITION });
        }
	}

    protected boolean isMandatory(JSONObject props) {
        // Only a Boolean TRUE at controlIntensity.mandatory counts; a missing value or any other
        // object gives false.
        return Boolean.TRUE.equals(DesignerModelUtil.getProperty(props, String.format("%s.%s", "controlIntensity", "mandatory")));
    }

	/**
	 * 初始化时限控制信息
	 * 
	 * @param properties
	 */
	private void initExpireControl(JSONObject properties) {
		// Without an expireModel property nothing is filled and the panels keep their defaults.
		JSONObject expireJson = (JSONObject) DesignerModelUtil.getProperty(properties, PROPERTY_EXPIRE_MODEL);
		if (expireJson == null) {
			return;
		}
		// The expire panel's visibility follows the stored enable switch; a missing key reads as
		// false.
		boolean expireBtn = expireJson.getBooleanValue(EXPIREBTN);
		this.getView().setVisible(expireBtn, EXPIREMODEL_PANEL);
		String expireType = expireJson.getString(EXPIRETYPE);
		String expireTime = expireJson.getString(EXPIRETIME);
		// A string of digits followed by d, h or m is taken as a fixed value whatever expireType
		// says. For "30h", index is 2, the unit is "h" and the value is "30".
		if(WfUtils.isNotEmpty(expireTime) && expireTime.matches("[0-9]+[dhm]")) {
		    switchTimeControlMode("fixedValue");
		    int index = expireTime.length() - 1;
		    String unit = expireTime.substring(index);
		    String value = expireTime.substring(0,index);
		    getModel().setValue(TIMEUNIT, unit);
		    getModel().setValue(EXPIRETYPE, "fixedValue");
            getModel().setValue(EXPIRETIME_FIXEDVALUE, value);
		}else{
	        // Any other string is shown according to the stored expireType: an expression is shown
	        // raw, a plugin value is shown formatted, and an empty type clears the expression
	        // field.
	        switchTimeControlMode(expireType);
	        if("expression".equals(expireType)) {
	            getModel().setValue(EXPIRETIME_EXPRESSION, expireTime);
	            
	            String expressionType = expireJson.getString("expressionType");
	            // A non-empty date-typed expression hides the time unit. This runs after
	            // switchTimeControlMode, which has just made the unit visible.
	            if(WfUtils.isNotEmpty(expireTime) && ExpressionPropUtils.isExpressionDateType(expressionType)) {
	                this.getView().setVisible(Boolean.FALSE, TIMEUNIT);
	            }
	        }else if("plugin".equals(expireType)){
	            getModel().setValue(EXPIRETIME_PLUGIN, ExternalInterfaceUtil.getFormattedShowValue(expireTime));
	        }else if("".equals(expireType)){
	            getModel().setValue(EXPIRETIME_EXPRESSION, null);
	        }
		}
		// Rows whose control type is onDuration get their duration and time-type cells disabled,
		// as timeControlTypeChanged does on edit. Array index i is used as the grid row index.
		Object timeControls = expireJson.get("timeControls");
		if (timeControls instanceof JSONArray) {
			JSONArray timeControlArray = (JSONArray) timeControls;
			for (int i = 0; i < timeControlArray.size(); i++) {
				JSONObject timeControl = (JSONObject) timeControlArray.get(i);
				String controltype = (String) timeControl.get("controltype");
				if (WfUtils.isNotEmpty(controltype) && controltype.equals("onDuration")) {
					this.getView().setEnable(Boolean.FALSE, i, TIMECONTROLS_DURATION);
					this.getView().setEnable(Boolean.FALSE, i, TIMECONTROLS_TIMETYPE);
				}
			}
		}
	}

	/**
	 * 初始化传阅设置
	 * 
	 * @param properties
	 */
	private void initCirculateSetting(JSONObject properties) {
		// Both the checkbox value and the circulate panel's visibility come from
		// circulateModel.circulateWhenMatch.
		Boolean circulateWhenMatch = (Boolean) DesignerModelUtil.getProperty(properties, "circulateModel.circulateWhenMatch");
		getModel().setValue(CIRCULATEWHENMATCH, circulateWhenMatch);
		this.getView().setVisible(circulateWhenMatch, FP_CIRCULATESETTING);
		Object circulateObject = DesignerModelUtil.getProperty(properties, "circulateModel.circulate");
		// The circulate showtext is a map keyed by language; the current Lang string picks the
		// entry that is displayed.
		if (!WfUtils.isEmptyString(circulateObject)) {
			JSONObject circulate = (JSONObject) circulateObject;
			getModel().setValue(CIRCULATE, ((JSONObject) circulate.get(SHOWTEXT)).get(Lang.get().toString()));
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		JSONObject properties = getCellProperties();
		String key = ctrl.getKey();
		switch (key) {
		case SKIPCONDITION:
			// Scheme information from the IDE page cache is put on this view's show parameter
			// before the conditional rule page opens. closedCallBack handles the SKIPCONDITION
			// action id through setCloseSkipCondition.
			this.getView().getFormShowParameter().setCustomParam("isDefaultScheme", this.getIdeViewPageCacheData("isDefaultScheme"));
			this.getView().getFormShowParameter().setCustomParam("schemeId", this.getIdeViewPageCacheData("schemeId"));
			DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(), this.getModelJsonString(), itemId,
					ConditionalRuleType.skip,PROPERTY_SKIP_CONDITION, SKIPCONDITION);
			break;
		case SV_TIMECONTROLS_OPERATION:
			this.openTimeControlOperationPage();
			break;
		case CIRCULATE:
			this.openCirculateSettingPage();
			break;
		case EXPIRETIME_PLUGIN:
			// 打开外部插件的设置界面
			showPageForExpiretime(properties, this.getModelJsonString());
			break;
		case EXPIRETIME_EXPRESSION:
			// 打开计算公式界面
			showPageForExpression(properties, this.getModelJsonString());
			break;
		default:
			super.click(evt);
		}
	}
	
	private void showPageForExpression(JSONObject properties,String modelJson) {
	    // For BillTask nodes the expression is built against the source entity rather than the
	    // node's entity, each case with its own message. An empty number shows a tip and opens
	    // nothing.
	    String entityNumber = properties.getString(PROPERTY_ENTITY_NUMBER);
	    String errorInfo = WFMultiLangConstants.getNodeBillNotNull();
	    if("BillTask".equals(stencilType)) {
	        entityNumber = properties.getString("sourceEntityNumber");
	        errorInfo = WFMultiLangConstants.getBillTaskSourceBillNotNull();;
	    }
	    if(WfUtils.isEmpty(entityNumber)) {
	        this.getView().showTipNotification(errorInfo);
	        return ;
	    }
	    Map<String,Object> content = new HashMap<>();
        content.put("bpmnModel", modelJson);
        content.put("entityNumber", entityNumber);
        content.put("ruleType", ConditionalRuleType.skip);
        content.put("fromSubjectModelAndApp", "fromSubjectModelAndApp");
        FormShowParameter parameter = new FormShowParameter();
        // The "expression" action id routes the result to setExpiretime in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "expression"));
        parameter.setFormId("wf_valueexpression");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(content);
        // Passes the filter "number,date" to the expression page.
        parameter.setCustomParam("filter", String.format("%1$s,%2$s", "number", "date"));
        JSONObject expireModel = (JSONObject) properties.get("expireModel");
        Object expireTime = expireModel.get("expireTime");
        if(expireTime != null) {
            String expireTimeStr = (String) expireTime;
            // Removes every "$", "{" and "}" so the page gets the bare expression: "${a.b}"
            // becomes "a.b", undoing the wrapping done in setExpiretime.
            String value = expireTimeStr.replace("$", "").replace("{", "").replace("}", "");
            parameter.setCustomParam("expression", value);
        }
        this.showForm(parameter);
	}

	/**
	 * 展示外部插件的设置界面
	 */
	private void showPageForExpiretime(JSONObject properties, String modelJson) {
		try {
			// Asks for class and script interface types, and passes the current expireTime so the
			// plugin page opens with it.
			String types = ExternalInterfaceUtil.getTypes(new String[] {"class","script"});
			JSONObject expireJson = (JSONObject) DesignerModelUtil.getProperty(properties,PROPERTY_EXPIRE_MODEL);
			String value = (String) DesignerModelUtil.getProperty(expireJson, "expireTime");
			String entityId = properties.getString("entityId");
			DesignerPluginUtil.openExternalInterface(getView(), this, types, entityId, value);
		} catch (Exception e) {
			// Any failure here is logged, and no page is opened.
			log.error(String.format("初始外部接口相关信息出错--模型转换出错！ %s %s", e.getMessage(), WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * 填写时限操作
	 */
	public void openTimeControlOperationPage() {
		JSONObject properties = this.getCellProperties();
		AbstractGrid grid = this.getView().getControl(TIMECONTROLS);
		// The operation belongs to the focused grid row, and a control type must be chosen before
		// the page opens.
		int rowIndex = grid.getEntryState().getFocusRow();
		Object operation = this.getModel().getValue(TIMECONTROLS_OPERATION, rowIndex);
		String controlType = (String) this.getModel().getValue(TIMECONTROLS_CONTROLTYPE, rowIndex);
		if(WfUtils.isEmpty(controlType)){
		    this.getView().showTipNotification(ResManager.loadKDString("请选择控制类型。", "WorkflowNodeControlPlugin_1", "bos-wf-formplugin", new Object[0]),3000);
            return;
        }
		// The row index goes to the page cache as a string because the close callback carries no
		// row information.
		this.getPageCache().put(TIMECONTROLS_INDEX, rowIndex + "");
		Object decisionOptions = DesignerModelUtil.getProperty(properties,"decisionOptions");
		Object entityNumber = DesignerModelUtil.getProperty(properties,PROPERTY_ENTITY_NUMBER);
		Map<String, Object> params = new HashMap<String, Object>();
		// The entity id comes from service.entityId; if that is empty, the process-level
		// entraBillId is used.
		String entityId = (String) BpmnModelUtil.getProperty(properties, "service.entityId");
		if(WfUtils.isEmpty(entityId)) {
		    JSONObject processProps = this.getProcessProperties();
	        entityId = (String) processProps.get("entraBillId");
		}
        params.put("entityId", entityId);
		params.put("modelJson", this.getModelJsonString());
		// BillTask nodes send the source entity number instead of their own and ask the page to
		// hide the auto-audit option.
		if("BillTask".equals(stencilType)) {
            entityNumber = DesignerModelUtil.getProperty(properties,"sourceEntityNumber");
            params.put("hideAutoAudit", true);
        }
		params.put("model_type", this.getModelType());
		params.put(PROPERTY_ENTITY_NUMBER, entityNumber);
		params.put("decisionOptions", decisionOptions);
		params.put("controlType", controlType);
		// The row's stored operation is converted for the page according to stencil type and
		// control type.
		params.put("params", ExpireOperationUtil.getExpireOperation(operation, this.stencilType, controlType));
		params.put("itemId", this.itemId);
		this.showForm(SV_TIMECONTROLS_OPERATION, "wf_expireoperation_edit", params);
	}

	/**
	 * 传阅设置
	 */
	private void openCirculateSettingPage() {
		JSONObject properties = this.getCellProperties();
		Object entityNumber = DesignerModelUtil.getProperty(properties, PROPERTY_ENTITY_NUMBER);
		Map<String, Object> params = new HashMap<>();
		params.put("modelJson", this.getModelJsonString());
		// The whole node property object is passed along, so the circulate page can read the
		// current settings.
		params.put("properties", properties);
		params.put("itemId", this.itemId);
		params.put(PROPERTY_ENTITY_NUMBER, entityNumber);
		params.put("stencilType", this.stencilType);
		params.put("isDefaultScheme", this.getIdeViewPageCacheData("isDefaultScheme"));
		params.put("schemeId", this.getIdeViewPageCacheData("schemeId"));
		params.put("needSourceElement", Boolean.TRUE);
		this.showForm(CIRCULATE, "wf_circulatesetting", params);
	}

	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// Branches that do not call super write their node property themselves or only react in
		// the view. These are skip condition, circulate, the expire switch, the expression/plugin
		// fields and circulate-when-match. TIMECONTROLS_CONTROLTYPE calls super inside its helper.
		switch (propName) {
		case SKIPCONDITION:
			skipConditionChanged(newValue);
			break;
		case CIRCULATE:
			circulateChanged(newValue);
			break;
		case EXPIREBTN:
			switchExpirePanelState(newValue);
			break;
		case EXPIRETIME_EXPRESSION:
		case EXPIRETIME_PLUGIN:
			expireTimeChanged(newValue);
			break;
		case TIMECONTROLS_CONTROLTYPE:
			timeControlTypeChanged(propName, newValue, oldValue, rowIndex);
			break;
		case FORK:
			// The pass-type panel is recomputed only when fork is turned on; turning it off just
			// hides the outgoing panel.
			this.getView().setVisible((Boolean) newValue, OUTSET_PANEL);
			if ((Boolean) newValue) {
				String value = (String) getModel().getValue(OUTSET);
				if (LEAVEWHENALLMEET.equals(value) && "WorkflowModel".equals(this.modelType)) {
					this.getView().setVisible(Boolean.TRUE, PASSTYPEPANEL);
				} else {
					this.getView().setVisible(Boolean.FALSE, PASSTYPEPANEL);
				}
			}
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		case JOIN:
			this.getView().setVisible((Boolean) newValue, INSET_PANEL);
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		case OUTSET:
			// The outset value is read back from the model rather than taken from newValue.
			Object val = (String) getModel().getValue(OUTSET);
			if (LEAVEWHENALLMEET.equals(val) && "WorkflowModel".equals(this.modelType)) {
				this.getView().setVisible(Boolean.TRUE, PASSTYPEPANEL);
			} else {
				this.getView().setVisible(Boolean.FALSE, PASSTYPEPANEL);
			}
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		case CIRCULATEWHENMATCH:
			switchCirculatePanelState(newValue);
			break;
		case EXPIRETYPE:
			switchTimeControlMode(newValue);
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		case SV_TIMECONTROLS_OPERATION:
			// super stores the new display value first; an emptied display also clears the hidden
			// operation JSON in the same row, and that null is passed on to super.
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			if (WfUtils.isEmpty((String) newValue)) {
				getModel().setValue(TIMECONTROLS_OPERATION, null, rowIndex);
				super.propertyChanged(TIMECONTROLS_OPERATION, null, oldValue, rowIndex);
			}
			break;
		default:
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
			break;
		}
	}

	private void circulateChanged(Object newValue) {
		// Only clearing the field (blank or whitespace) changes the node property; non-empty
		// values reach it solely through setCloseBackForCirculate.
		if (newValue == null || "".equals(newValue.toString().trim())) {
			setProperty(CIRCULATE, null);
		}
	}

	private void expireTimeChanged(Object newValue) {
		// Emptying the expression or plugin field clears both the stored expireTime and
		// expressionType, and shows the time unit again.
		if (WfUtils.isEmptyString(newValue)) {
			this.setProperty(EXPIRETIME, newValue);
			this.setProperty(EXPRESSIONTYPE, newValue);
			this.getView().setVisible(Boolean.TRUE, TIMEUNIT);
		}
	}

	/**
	 * Each mode shows one input, hides the other two and clears their values, so switching modes
	 * drops what was entered in the old mode. An unknown value leaves the inputs as they are.
	 */
	private void switchTimeControlMode(Object newValue) {
		if ("plugin".equals(newValue)) {// 通过插件设置
			this.getView().setVisible(Boolean.FALSE, new String[] { EXPIRETIME_EXPRESSION, EXPIRETIME_FIXEDVALUE });
			this.getView().setVisible(Boolean.TRUE, new String[] { EXPIRETIME_PLUGIN });
			getModel().setValue(EXPIRETIME_FIXEDVALUE, null);
			getModel().setValue(EXPIRETIME_EXPRESSION, null);
		} else if ("expression".equals(newValue) || "".equals(newValue)) {// 通过表达式设置
			this.getView().setVisible(Boolean.FALSE, new String[] { EXPIRETIME_PLUGIN, EXPIRETIME_FIXEDVALUE });
			this.getView().setVisible(Boolean.TRUE, new String[] { EXPIRETIME_EXPRESSION });
			getModel().setValue(EXPIRETIME_FIXEDVALUE, null);
			getModel().setValue(EXPIRETIME_PLUGIN, null);
		} else if ("fixedValue".equals(newValue)) {// 固定值
			this.getView().setVisible(Boolean.FALSE, new String[] { EXPIRETIME_PLUGIN, EXPIRETIME_EXPRESSION });
			this.getView().setVisible(Boolean.TRUE, new String[] { EXPIRETIME_FIXEDVALUE });
			getModel().setValue(EXPIRETIME_EXPRESSION, null);
			getModel().setValue(EXPIRETIME_PLUGIN, null);
		}
		// The time unit is always made visible here, so a caller that must hide it has to do so
		// after this call.
		this.getView().setVisible(Boolean.TRUE, TIMEUNIT);
	}

	private void skipConditionChanged(Object newValue) {
		// As with circulate, only clearing the field clears the property; values arrive through
		// setCloseSkipCondition.
		if (newValue == null || "".equals(newValue.toString().trim())) {
			setProperty(SKIPCONDITION, null);
		}
	}

	private void switchExpirePanelState(Object newValue) {
		// Shows or hides the expire panel and stores the switch in the node properties.
		this.getView().setVisible((Boolean) newValue, EXPIREMODEL_PANEL);
		this.setProperty(EXPIREBTN, newValue);
	}

	private void timeControlTypeChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		// The control type is read back from the row. onDuration clears and locks the duration and
		// time-type cells, and any other type unlocks them.
		Object expireControlType = getModel().getValue(TIMECONTROLS_CONTROLTYPE, rowIndex);
		String duration = "onDuration";
		if (!WfUtils.isEmptyString(expireControlType) && duration.equals(expireControlType)) {
			this.getModel().setValue(TIMECONTROLS_DURATION, null, rowIndex);
			this.getView().setEnable(Boolean.FALSE, rowIndex, TIMECONTROLS_DURATION);
			this.getView().setEnable(Boolean.FALSE, rowIndex, TIMECONTROLS_TIMETYPE);
		} else {
			this.getView().setEnable(Boolean.TRUE, rowIndex, TIMECONTROLS_DURATION);
			this.getView().setEnable(Boolean.TRUE, rowIndex, TIMECONTROLS_TIMETYPE);
		}
		Object val = getModel().getValue(SV_TIMECONTROLS_OPERATION, rowIndex);
		// If the row's operation text contains the localized word for send, both the display and
		// the JSON operation columns are emptied, so the operation has to be chosen again for the
		// new control type.
		if (WfUtils.isNotEmptyString(val)
				&& val.toString().contains(ResManager.loadKDString("发送", "WorkflowNodeControlPlugin_2", "bos-wf-formplugin", new Object[0]))) {
			getModel().setValue(SV_TIMECONTROLS_OPERATION, "", rowIndex);
			getModel().setValue(TIMECONTROLS_OPERATION, "", rowIndex);
		}
		super.propertyChanged(propName, newValue, oldValue, rowIndex);
	}

	private void switchCirculatePanelState(Object newValue) {
		this.getView().setVisible((Boolean) newValue, FP_CIRCULATESETTING);
		this.setProperty(CIRCULATEWHENMATCH, newValue);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		// A null result, as from closing a page without confirming, leaves everything unchanged
		// for every action id.
		if (returnData == null) {
			return;
		}
		String actionId = evt.getActionId();
		switch (actionId) {
		case SKIPCONDITION:
			this.setCloseSkipCondition((Map<String, Object>) returnData);
			break;
		case SV_TIMECONTROLS_OPERATION:
			this.setTimeControlOperation(returnData);
			break;
		case CIRCULATE:
			this.setCloseBackForCirculate(returnData);
			break;
		case "externalInterface":
			this.setCloseDataForexpireTimePlugin(returnData);
			break;
		case "expression":
		    this.setExpiretime((Map<String,Object>)returnData);
		    break;
		default:
			super.closedCallBack(evt);
		}
	}

	/**
	 * 处理通过表达式设置的关闭回调事件
	 * @param m
	 */
	private void setExpiretime(Map<String,Object> m) {
	    // Both the expression and a non-empty serialized prop are required; otherwise nothing
	    // changes.
	    if(m == null || WfUtils.isNullObject(m.get("expression")) || !WfUtils.isNotEmptyString(m.get("prop"))) {
	        return ;
	    }
	    // Wraps the returned expression, for example "a.b" into "${a.b}", and stores that string
	    // in both the form field and expireTime.
	    String expression = "${" + m.get("expression") + "}";
	    this.getModel().setValue(EXPIRETIME_EXPRESSION, expression);
	    this.setProperty(EXPIRETIME, expression);
	    
	    // The control type of the deserialized ExpressionProperty is saved as expressionType, and
	    // the date type hides the time unit, as initExpireControl does on load.
	    ExpressionProperty prop = (ExpressionProperty)SerializationUtils.fromJsonString(String.valueOf(m.get("prop")), ExpressionProperty.class);
	    String expressionType = prop.getControlType();
	    this.setProperty(EXPRESSIONTYPE, expressionType);
	    if(ExpressionPropUtils.isExpressionDateType(expressionType)) {
	        this.getView().setVisible(Boolean.FALSE, TIMEUNIT);
	    }else {
	        this.getView().setVisible(Boolean.TRUE, TIMEUNIT);
	    }
    }

    private void setCloseDataForexpireTimePlugin(Object returnData) {
		if (returnData != null) {
			// The raw returned string is stored in expireTime, while the field shows its formatted
			// form.
			this.getModel().setValue(EXPIRETIME_PLUGIN, ExternalInterfaceUtil.getFormattedShowValue((String) returnData));
			setProperty(EXPIRETIME, returnData);
		}
	}

	/**
	 * 处理时限操作
	 * 
	 * @param returnData
	 */
	private void setTimeControlOperation(Object returnData) {
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) returnData;
			// Reads the row saved by openTimeControlOperationPage and removes it; parseInt throws
			// if the key is absent.
			int focus = Integer.parseInt(this.getPageCache().get(TIMECONTROLS_INDEX));
			this.getPageCache().remove(TIMECONTROLS_INDEX);
			// The hidden column keeps the whole operation map as JSON, and the visible column
			// shows its name.
			this.getModel().setValue(TIMECONTROLS_OPERATION, SerializationUtils.toJsonString(m), focus);
			this.getModel().setValue(SV_TIMECONTROLS_OPERATION, m.get("name"), focus);
		}
	}

	/**
	 * 传阅设置
	 * 
	 * @param returnData
	 */
	private void setCloseBackForCirculate(Object returnData) {
		if (returnData instanceof Map) {
			Map<String, Object> circulateData = (Map<String, Object>) returnData;
			// The field shows the text for the current locale, and the full returned map is stored
			// as the node property.
			this.getModel().setValue(CIRCULATE, DesignerPluginUtil.getLocaleValue(circulateData.get(SHOWTEXT)));
			setProperty(CIRCULATE, circulateData);
		}
	}

	@Override
	protected Object getEntryFieldShowValue(String property, Object value) {
		// An operation stored as a map is displayed by its name.
		if ("operation".equals(property) && (value instanceof Map)) {
			Map<String, Object> m = (Map<String, Object>) value;
			return m.get("name");
		}
		return super.getEntryFieldShowValue(property, value);
	}

	@Override
	protected Object getGridCellVal(String name, DynamicObject dynObj) {
		// The operation column holds a JSON string in the entity, which is parsed back into a Map
		// for the grid; null or empty values go to the base class.
		if (TIMECONTROLS_OPERATION.equals(name) && dynObj.get(name) != null && WfUtils.isNotEmpty(dynObj.get(name).toString())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) SerializationUtils.fromJsonString(dynObj.get(name).toString(), Map.class);
			return m;
		}
		return super.getGridCellVal(name, dynObj);
	}

	/**
	 * 处理跳过条件数据
	 * 
	 * @param evtData
	 */
	private void setCloseSkipCondition(Map<String, Object> evtData) {
		// An empty result map means the condition was removed, so both the field and the node
		// property are cleared.
		if (evtData.isEmpty()) {
			this.getModel().setValue(SKIPCONDITION, null);
			setProperty(SKIPCONDITION, null);
			return;
		}
		this.getModel().setValue(SKIPCONDITION, DesignerPluginUtil.getLocaleValue(evtData.get(SHOWTEXT)));
		setProperty(SKIPCONDITION, evtData);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only the first row of the event gets a generated timeControls element id.
		if (TIMECONTROLS.equals(e.getEntryProp().getName())) {
			RowDataEntity data = e.getRowDataEntities()[0];
			data.getDataEntity().set(TIMECONTROLS_ID, BpmnDiffUtil.getListElementId("timeControls"));
		}
		super.afterAddRow(e);
	}

}
