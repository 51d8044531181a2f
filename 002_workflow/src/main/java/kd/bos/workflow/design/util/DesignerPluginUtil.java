package kd.bos.workflow.design.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * Helpers of the workflow's design and monitor pages.
 */
public class DesignerPluginUtil {

    private DesignerPluginUtil() {
    }

    /**
     * Whether the workflow service runs here; if not, the view tells the user so.
     */
    public static boolean checkWorkflowInService(IFormView view) {
        // Callers go on only on true; on false the user has already been told.
        if (WfConfigurationUtil.canRunWorkflow()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("流程服务不可用，请稍后再试。", "DesignerPluginUtil_1",
                "bos-wf-formplugin", new Object[0]));
        return false;
    }

    /**
     * Shows the form a customized link names ("formId") in a modal window; the link's other
     * parameters go to the form.
     */
    public static void showCustomizedForm(IFormView view, Map<String, String> params) {
        FormShowParameter parameter = new FormShowParameter();
        // A link without "formId" gives a null form id.
        parameter.setFormId(params.get("formId"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Copied, so removing "formId" leaves the caller's map as it was; every other entry goes
        // to the form.
        Map<String, Object> customParams = new HashMap<>(params);
        customParams.remove("formId");
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /** The form a conditional rule is edited in. */
    private static final String CONDITIONAL_RULE_FORM = "wf_conditionalrule";
    /** The form an external interface (a plugin class or script) is set in. */
    private static final String EXTERNAL_INTERFACE_FORM = "wf_externalinterface";
    /** The action id the external interface comes back under by default. */
    private static final String EXTERNAL_INTERFACE = "externalInterface";

    /**
     * The text of a display value in the current language: a text as it is, a map of languages by
     * the current one.
     */
    public static String getLocaleValue(Object value) {
        if (value instanceof Map) {
            // Looked up by the current language's code as Lang gives it; a map without that
            // language gives null, with no fallback to another language.
            Object text = ((Map<?, ?>) value).get(Lang.get().toString());
            return text == null ? null : String.valueOf(text);
        }
        // Anything else, numbers included, gives its String.valueOf text.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Shows the editor of the cell's conditional rule (at the property path of its settings) in a
     * modal window; the rule comes back to the plugin under the action id.
     */
    public static void openConditionalRule(IFormView view, IFormPlugin plugin, JSONObject properties,
            String modelJson, String itemId, ConditionalRuleType ruleType, String propertyPath, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CONDITIONAL_RULE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bpmnModel", modelJson);
        parameter.setCustomParam("itemId", itemId);
        // The rule type goes by its enum name, so ruleType must not be null.
        parameter.setCustomParam("ruleType", ruleType.name());
        // Null settings send a null entity number and a null rule instead of failing.
        parameter.setCustomParam("entityNumber", properties == null ? null : properties.getString("entityNumber"));
        parameter.setCustomParam("rule", DesignerModelUtil.getProperty(properties, propertyPath));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    /**
     * Shows the setting of an external interface of the types for the entity in a modal window;
     * the interface comes back under "externalInterface".
     */
    public static void openExternalInterface(IFormView view, IFormPlugin plugin, String types, String entityId,
            String value) {
        // A process's setting by default, and the answer comes back under "externalInterface".
        openExternalInterface(view, plugin, types, entityId, value, false, EXTERNAL_INTERFACE);
    }

    /**
     * Shows the setting of an external interface of the types for the entity in a modal window,
     * for a bill's setting or a process's; the interface comes back under the action id.
     */
    public static void openExternalInterface(IFormView view, IFormPlugin plugin, String types, String entityId,
            String value, boolean isBillLevel, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EXTERNAL_INTERFACE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("types", types);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("value", value);
        // Tells the form whether the setting is a bill's or a process's.
        parameter.setCustomParam("isBillLevel", isBillLevel);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}
