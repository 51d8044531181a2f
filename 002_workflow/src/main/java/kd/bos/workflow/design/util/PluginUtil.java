package kd.bos.workflow.design.util;

import kd.bos.form.IFormView;

/**
 * Small helpers of the workflow's form plugins.
 */
public class PluginUtil {

    private PluginUtil() {
    }

    /**
     * Hides the control of the view.
     */
    public static void setControlInvisible(IFormView view, String key) {
        view.setVisible(Boolean.FALSE, key);
    }
}
