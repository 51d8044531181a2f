package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;

/**
 * A process model as the designer draws it: its type, its processes and where each element is
 * drawn, read from the designer's graph JSON, which the model keeps so that writing it back loses
 * nothing the classes do not hold.
 */
public class BpmnModel {

    protected String type;
    /**
     * Order matters: index 0 is the main process.
     */
    protected List<Process> processes = new ArrayList<>();
    /**
     * A LinkedHashMap, so iteration follows the order in which elements were first added.
     */
    protected Map<String, GraphicInfo> locationMap = new LinkedHashMap<>();
    /**
     * The source copy() reads from. If it is null, copy() passes null on to the converter, or
     * throws NullPointerException when an org unit is given.
     */
    protected JSONObject graphJson;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void addProcess(Process process) {
        processes.add(process);
    }

    /**
     * The first process of the model, or null.
     */
    public Process getMainProcess() {
        return processes.isEmpty() ? null : processes.get(0);
    }

    /**
     * Makes the process the model's first.
     */
    public void setMainProcess(Process mainProcess) {
        // Removing first keeps the process from being listed twice. remove drops only the first
        // equal entry. A process not yet in the list is simply added in front, and the old main
        // process moves to index 1.
        processes.remove(mainProcess);
        processes.add(0, mainProcess);
    }

    /**
     * Where each element is drawn, by element id.
     */
    public Map<String, GraphicInfo> getLocationMap() {
        return locationMap;
    }

    public GraphicInfo getGraphicInfo(String elementId) {
        return locationMap.get(elementId);
    }

    public void addGraphicInfo(String elementId, GraphicInfo graphicInfo) {
        // Re-adding an id replaces its entry but keeps the entry's original position in the map.
        locationMap.put(elementId, graphicInfo);
    }

    /**
     * The element with the id in any process of the model, or null.
     */
    public FlowElement getFlowElement(String id) {
        // Processes are searched in list order, so the main process wins when two processes hold
        // the same id.
        for (Process process : processes) {
            FlowElement element = process.getFlowElement(id);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * The graph JSON the model was read from.
     */
    public JSONObject getGraphJson() {
        return graphJson;
    }

    public void setGraphJson(JSONObject graphJson) {
        this.graphJson = graphJson;
    }

    /**
     * A copy of the model with a new identity: every text of the graph equal to the old key, name,
     * description or business id becomes the new one, and the process gets the new org unit when
     * one is given.
     */
    public BpmnModel copy(DuplicateModel duplicateModel) {
        // Maps each old value to its new one. For example, old key "leave_old" with new key
        // "leave_new" turns every string equal to "leave_old" into "leave_new", but leaves
        // "leave_old_1" alone. If two old values are equal, the later put wins: description over
        // name over business id over key.
        Map<String, String> replacements = new HashMap<>();
        addReplacement(replacements, duplicateModel.getModelKeyOld(), duplicateModel.getModelKey());
        addReplacement(replacements, duplicateModel.getModelBusinessIdOld(), duplicateModel.getModelBusinessId());
        // Names and descriptions match only by the single value getLocaleValue returns.
        addReplacement(replacements, localeValue(duplicateModel.getModelNameOld()),
                localeValue(duplicateModel.getModelName()));
        addReplacement(replacements, localeValue(duplicateModel.getModelDescriptionOld()),
                localeValue(duplicateModel.getModelDescription()));
        // Builds a new tree, so graphJson itself is unchanged. Only values are replaced, never
        // keys.
        JSONObject graph = (JSONObject) replace(graphJson, replacements);
        if (duplicateModel.getModelOrgunitid() != null) {
            // Writes into the copy. fastjson's getJSONObject returns null when the properties
            // object is missing, which throws here.
            graph.getJSONObject(GraphCodecUtils.PROPERTIES).put(GraphCodecUtils.ORG_UNIT_ID,
                    duplicateModel.getModelOrgunitid());
        }
        // The result is a new model read from the new graph, not a clone of this object's fields.
        return GraphCodecUtils.convertJSONToBpmnModel(graph);
    }

    private static void addReplacement(Map<String, String> replacements, String oldValue, String newValue) {
        // A null or empty old value adds no rule, and neither does a null new value. An empty new
        // value is allowed and blanks every match.
        if (oldValue != null && !oldValue.isEmpty() && newValue != null) {
            replacements.put(oldValue, newValue);
        }
    }

    private static String localeValue(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    private static Object replace(Object value, Map<String, String> replacements) {
        // Matches whole strings only; substrings are left alone.
        if (value instanceof String) {
            String replacement = replacements.get(value);
            return replacement != null ? replacement : value;
        }
        if (value instanceof JSONObject) {
            // JSONObject(true) keeps key order, so the copy lists keys in the same order as the
            // source.
            JSONObject object = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                object.put(e.getKey(), replace(e.getValue(), replacements));
            }
            return object;
        }
        if (value instanceof JSONArray) {
            JSONArray array = new JSONArray();
            for (Object item : (JSONArray) value) {
                array.add(replace(item, replacements));
            }
            return array;
        }
        // Numbers, booleans and nulls pass through unchanged.
        return value;
    }
}
