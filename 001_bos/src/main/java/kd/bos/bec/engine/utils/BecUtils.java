package kd.bos.bec.engine.utils;

import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;

/**
 * Helpers of the business event centre.
 */
public class BecUtils {

    private BecUtils() {
    }

    /**
     * The plugin a subscription runs: the "value" of its plugin setting.
     */
    public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
        // A null map or missing "value" gives null; other values become their string form, such as
        // 12 as "12".
        Object value = pluginMap == null ? null : pluginMap.get("value");
        return value == null ? null : String.valueOf(value);
    }
}
