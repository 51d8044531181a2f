package kd.bos.workflow.design.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.workflow.engine.WfConfigurationUtil;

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
        parameter.setFormId(params.get("formId"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = new HashMap<>(params);
        customParams.remove("formId");
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /**
     * Lets the user set an external interface (a plugin) of the types on the bill entity; the
     * interface set comes back to the plugin as the closed callback of the id, as JSON text.
     */
    public static void openExternalInterface(IFormView view, IFormPlugin plugin, String types, String entityId,
            String value, boolean isBillPlugin, String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_externalinterface");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("types", types);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("value", value);
        parameter.setCustomParam("isBillPlugin", isBillPlugin);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        view.showForm(parameter);
    }
}
