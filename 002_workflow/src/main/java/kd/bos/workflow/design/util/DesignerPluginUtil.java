package kd.bos.workflow.design.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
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
}
