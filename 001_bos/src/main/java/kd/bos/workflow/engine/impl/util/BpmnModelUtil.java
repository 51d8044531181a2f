package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.ILocaleString;
import java.util.Map;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers for the settings of process models.
 */
public class BpmnModelUtil {

    private BpmnModelUtil() {
    }

    /**
     * The value at a dotted path of nested settings, e.g. "service.entityId"; null when a step of
     * the path is missing or not a map.
     */
    public static Object getProperty(Map<String, Object> properties, String path) {
        Object value = properties;
        for (String name : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(name);
        }
        return value;
    }

    /**
     * Whether a resource's data holds nothing: no text, or an empty JSON object or list.
     */
    public static boolean isEmptyResource(String data) {
        if (data == null) {
            return true;
        }
        String text = data.replaceAll("\\s", "");
        return text.isEmpty() || "{}".equals(text) || "[]".equals(text);
    }

    /**
     * Whether nodes of the kind (the name of a model class, such as "AuditTask") are approval
     * nodes.
     */
    public static boolean instanceofAuditTask(String category) {
        return isOfKind(category, AuditTask.class);
    }

    /**
     * Whether nodes of the kind are handled by people but are not approval nodes.
     */
    public static boolean instanceofUserTaskOnly(String category) {
        return isOfKind(category, UserTask.class) && !isOfKind(category, AuditTask.class);
    }

    private static boolean isOfKind(String category, Class<?> kind) {
        if (WfUtils.isEmpty(category)) {
            return false;
        }
        try {
            return kind.isAssignableFrom(Class.forName(UserTask.class.getPackage().getName() + "." + category));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The text of a model's field for the process instance (by its key, "node.field"): the
     * model's text, which holds every language itself.
     */
    public static ILocaleString getMultiLangFieldValue(Long processInstanceId, String multiKey, ILocaleString value) {
        return value;
    }

    /**
     * Whether the category names a task handled in Yunzhijia.
     */
    public static boolean instanceofYunzhijiaTask(String category) {
        return "YunzhijiaTask".equals(category);
    }
}
