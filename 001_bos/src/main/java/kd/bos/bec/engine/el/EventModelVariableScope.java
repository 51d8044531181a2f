/*
 * Lets subscription conditions read a custom event's JSON. The JSON is parsed once in the
 * constructor, and top-level fields resolve by name, while "model" gives the whole object.
 * Transient variables set during evaluation shadow both kinds.
 */
package kd.bos.bec.engine.el;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * The variables of a custom event's JSON: its top-level fields, and "model" for the whole object.
 */
public class EventModelVariableScope implements VariableScope {

    private final JSONObject model;
    private final Map<String, Object> transientVariables = new HashMap<>();

    public EventModelVariableScope(String json) {
        // A null string, or JSON whose top level is not an object (an array or a scalar), leaves
        // an empty model, so every field lookup returns null.
        Object parsed = json == null ? null : JSON.parse(json);
        this.model = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
    }

    @Override
    public Object getVariable(String variableName) {
        // containsKey is used, so a transient variable set to null still hides the model field of
        // the same name.
        if (transientVariables.containsKey(variableName)) {
            return transientVariables.get(variableName);
        }
        // With json {"amount":5}, "amount" gives 5 and "model" gives the whole object. A top-level
        // field named "model" cannot be reached by name.
        return "model".equals(variableName) ? model : model.get(variableName);
    }

    @Override
    public void setTransientVariable(String variableName, Object variableValue) {
        transientVariables.put(variableName, variableValue);
    }

    @Override
    public void removeTransientVariable(String variableName) {
        transientVariables.remove(variableName);
    }
}
