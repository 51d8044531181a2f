package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Helpers of the conditional rules set on cells.
 */
public class ConditionalRuleUtil {

    private ConditionalRuleUtil() {
    }

    /**
     * What a field shows of the rule: its display text ("showtext") in the current language; null
     * for no rule.
     */
    public static String getShowText(JSONObject rule) {
        // A rule without showtext also gives null; a plain text showtext is returned as it is.
        return rule == null ? null : DesignerPluginUtil.getLocaleValue(rule.get("showtext"));
    }
}
