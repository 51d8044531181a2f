package kd.bos.workflow.engine.impl.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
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
        // Start from the root so the loop treats it like any other step. A null root returns null
        // at once. Example: {"service":{"entityId":"x"}} with "service.entityId" gives "x", while
        // "service.entityId.more" gives null because "x" is not a map.
        Object value = properties;
        // split drops trailing empty parts, so "a.b." reads as "a.b". An empty path looks up the
        // key "".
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
        // Whitespace is removed first, so "{ \n }" and " [ ] " both count as empty.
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
            // The kind is looked up as a class of the model package, e.g. "AuditTask" resolves to
            // AuditTask. A name with no class there counts as neither kind.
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
        // The value comes back unchanged; the instance and key do not affect it. A null literal as
        // the third argument matches both overloads and does not compile, so cast it to pick one.
        return value;
    }

    /**
     * Whether the category names a task handled in Yunzhijia.
     */
    public static boolean instanceofYunzhijiaTask(String category) {
        return "YunzhijiaTask".equals(category);
    }

    /**
     * The nodes a process can reach from the node through its flows (the node itself only when a
     * flow leads back to it), in the order the process holds its elements; empty for an unknown
     * node.
     */
    public static List<FlowElement> getFollowNodes(BpmnModel bpmnModel, String nodeId) {
        // The start node is never put in reached, so it is returned only when a flow leads back to
        // it. reached also keeps a cycle from being walked twice.
        Set<String> reached = new HashSet<>();
        FlowElement start = bpmnModel == null ? null : bpmnModel.getFlowElement(nodeId);
        Deque<FlowElement> pending = new ArrayDeque<>();
        if (start != null) {
            pending.add(start);
        }
        while (!pending.isEmpty()) {
            FlowElement element = pending.poll();
            // A target that is not a flow node still counts as reached, but it has no outgoing
            // flows to follow.
            if (!(element instanceof FlowNode)) {
                continue;
            }
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                FlowElement target = flow.getTargetFlowElement();
                if (target != null && reached.add(target.getId())) {
                    pending.add(target);
                }
            }
        }
        List<FlowElement> ret = new ArrayList<>();
        if (start != null) {
            // The order comes from the main process's element list, not from the walk. A reached
            // element not in that list is left out, and flows are never returned.
            for (FlowElement element : bpmnModel.getMainProcess().getFlowElements()) {
                if (reached.contains(element.getId()) && !(element instanceof SequenceFlow)) {
                    ret.add(element);
                }
            }
        }
        return ret;
    }

    /**
     * The key under which a process instance keeps its own name of a node.
     */
    public static String getActivityNameMultiKey(String elementId) {
        // Example: "n1" gives "n1.name"; a null id gives "null.name".
        return elementId + ".name";
    }

    /**
     * The texts of the process instance's variable of the key, by language (a JSON object of
     * language to text, or one text for the current language); the current language falls back to
     * the default value. Null when the instance has no such variable.
     */
    @SuppressWarnings("unchecked")
    public static ILocaleString getMultiLangFieldValue(Long processInstanceId, String multiKey, String defaultValue) {
        if (processInstanceId == null) {
            return null;
        }
        String value = WfUtils.getWfService().getTaskService().findVariableInstancesByExecutionAndNames(
                processInstanceId, multiKey);
        if (WfUtils.isEmpty(value)) {
            return null;
        }
        LocaleString texts;
        // Text that starts with "{" after trimming is read as a JSON map of language to text, and
        // malformed JSON throws rather than returning null. Any other text is taken as one text
        // for the current language.
        if (value.trim().startsWith("{")) {
            texts = LocaleString.fromMap(JSON.parseObject(value, Map.class));
        } else {
            texts = new LocaleString(value);
        }
        // Only the current language falls back to the default; other languages keep what the
        // variable held.
        if (WfUtils.isEmpty(texts.getLocaleValue())) {
            texts.setLocaleValue(defaultValue);
        }
        return texts;
    }

    /**
     * The key of the text of a node's decision among the process instance's multi-language texts.
     */
    public static String getDecisionNameMultiKey(String nodeId, String decisionId) {
        // Example: ("n1", "d2") gives "n1.decisionOptions.d2.name".
        return String.format("%s.decisionOptions.%s.name", nodeId, decisionId);
    }
}
