package kd.bos.workflow.design.util;

import java.util.regex.Pattern;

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

    /**
     * Whether the whole value matches the regular expression.
     */
    public static boolean matchPattern(String regex, String value) {
        return Pattern.compile(regex).matcher(value).matches();
    }
}
