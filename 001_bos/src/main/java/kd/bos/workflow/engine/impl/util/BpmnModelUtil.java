package kd.bos.workflow.engine.impl.util;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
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
     * Whether a task of the category (its node's kind) is a Yunzhijia countersign task.
     */
    public static boolean instanceofYunzhijiaTask(String category) {
        return "YunzhijiaTask".equals(category);
    }

    /**
     * The key of the text of a node's decision among the process instance's multi-language texts.
     */
    public static String getDecisionNameMultiKey(String nodeId, String decisionId) {
        return String.format("%s.decisionOptions.%s.name", nodeId, decisionId);
    }

    /**
     * The text of the key in every supported language. A model keeps one text of each field
     * (the one given), so every language shows it.
     */
    public static ILocaleString getMultiLangFieldValue(Long processInstanceId, String key, String defaultValue) {
        return WfMultiLangUtils.getMultiLangValue(defaultValue);
    }
}
