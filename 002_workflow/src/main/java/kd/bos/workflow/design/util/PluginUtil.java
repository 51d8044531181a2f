package kd.bos.workflow.design.util;

import java.util.regex.Pattern;

/**
 * Small helpers of the design pages.
 */
public class PluginUtil {

    private PluginUtil() {
    }

    /**
     * Whether the whole value matches the regular expression.
     */
    public static boolean matchPattern(String regex, String value) {
        return Pattern.compile(regex).matcher(value).matches();
    }
}
