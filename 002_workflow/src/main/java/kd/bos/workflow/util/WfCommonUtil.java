package kd.bos.workflow.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * Reading settings kept as JSON objects.
 */
public class WfCommonUtil {

    private WfCommonUtil() {
    }

    /**
     * The setting of the key; null when the settings or the key are missing.
     */
    public static Object getValueFromJson(Map<String, Object> json, String key) {
        // Null both when the key is absent and when the key maps to null.
        return json == null ? null : json.get(key);
    }

    /**
     * Whether the setting of the key reads as true.
     */
    public static boolean getBooleanValueFromJson(Map<String, Object> json, String key) {
        Object value = getValueFromJson(json, key);
        // parseBoolean ignores case: "true" and "TRUE" read as true, while "yes" or 1 read as
        // false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * The settings of the JSON object text; empty for no text.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getValueFromMapJson(String json) {
        if (WfUtils.isEmpty(json)) {
            // A new mutable map on each call, so the caller may fill it.
            return new HashMap<>();
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }
}
