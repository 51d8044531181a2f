package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Converts one node between the no-code designer's JSON ({@code id}, {@code type}, {@code name}
 * and the node's fields) and the workflow model's node JSON ({@code resourceId}, {@code stencil}
 * and {@code properties}).
 */
public abstract class AbstractNoCodeJsonConverter {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * The no-code "id" becomes both the shape's resourceId and its itemId property. The no-code
     * type is handed to the subclass to choose the stencil.
     */
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = new JSONObject();
        workflowJson.put("resourceId", noCodeJson.getString("id"));
        JSONObject stencil = new JSONObject();
        stencil.put("id", getStencilType(noCodeJson.getString("type")));
        workflowJson.put("stencil", stencil);
        JSONObject properties = new JSONObject();
        properties.put("itemId", noCodeJson.getString("id"));
        properties.put("name", noCodeJson.getString("name"));
        properties.put("templateId", getTemplateId());
        workflowJson.put("properties", properties);
        return workflowJson;
    }

    /**
     * Only id and name are read back; stencil, itemId and templateId are not. The workflow node
     * must have "properties".
     */
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject properties = workflowJson.getJSONObject("properties");
        JSONObject noCodeJson = new JSONObject();
        noCodeJson.put("id", workflowJson.getString("resourceId"));
        noCodeJson.put("name", properties.getString("name"));
        return noCodeJson;
    }

    /**
     * Keeps a text only when it is not empty.
     */
    protected void setNoCodePropertyValue(JSONObject properties, String key, String value) {
        if (value != null && !value.isEmpty()) {
            properties.put(key, value);
        }
    }

    protected void setNoCodePropertyValue(JSONObject properties, String key, Boolean value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /**
     * Overloads are chosen by the argument's static type. An empty string passed as Object lands
     * here and is kept.
     */
    protected void setNoCodePropertyValue(JSONObject properties, String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /**
     * Null both when the key is absent and when it holds null.
     */
    protected Object getNoCodePropertyValue(JSONObject properties, String key) {
        return properties.get(key);
    }

    /**
     * The stencil of the workflow node for a no-code node type.
     */
    protected abstract String getStencilType(String type);

    /**
     * The id of the bill template of the workflow node.
     */
    protected abstract Long getTemplateId();
}
