/*
 * Converts a no-code manual (user) task node between low-code JSON and workflow JSON, building on
 * the artificial-task converter. Going forward, the parent builds the base node. convertEntityInfo
 * then resolves the low-code "formId" into entity number, ID and name through the conversion
 * context. billId, refNodeId, inputContent and triggerProcess are then copied through
 * setNoCodePropertyValue. Going back, only the entity number is restored as "formId", and the
 * other four fields are read with getNoCodePropertyValue. The node uses the "UserTask" stencil,
 * and "inputUser" is the participant key it hands to the parent.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.nocode.NoCodeEntityInfo;

/**
 * 人工任务基础节点JSON转换器
 */
public class NoCodeUserTaskJsonConverter extends AbstractNoCodeArtificialTaskJsonConverter {

    /**
     * The entity keys are written into properties directly with put, not through
     * setNoCodePropertyValue. convertToNoCodeJson reads the entity number back the same direct
     * way.
     */
    private static final String KEY_ENTITYID = "entityId";
    private static final String KEY_ENTITYNUMBER = "entityNumber";
    private static final String KEY_ENTITYNAME = "entityName";

    /**
     * 低代码JSON转换成工作流JSON
     * 
     * @param context 转换上下文
     * @param noCodeJson 低代码JSON
     * @return 工作流JSON
     */
    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);

        JSONObject properties = workflowJson.getJSONObject("properties");

        convertEntityInfo(properties, noCodeJson, context);

        String billId = noCodeJson.getString("billId");
        setNoCodePropertyValue(properties, "billId", billId);

        String refNodeId = noCodeJson.getString("refNodeId");
        setNoCodePropertyValue(properties, "refNodeId", refNodeId);

        Object inputContent = noCodeJson.get("inputContent");
        setNoCodePropertyValue(properties, "inputContent", inputContent);

        Object triggerProcess = noCodeJson.get("triggerProcess");
        setNoCodePropertyValue(properties, "triggerProcess", triggerProcess);

        return workflowJson;
    }

    /**
     * The entity number is stored before the try block, so it is kept even when the lookup fails.
     * Any exception from getEntityInfo is logged and swallowed. That includes a
     * NullPointerException when the returned info is null. In that case entityId and entityName
     * are simply absent and the conversion still succeeds.
     */
    private void convertEntityInfo(JSONObject properties, JSONObject noCodeJson,
        NoCodeJsonConvertContext context) {
        String entityNumber = noCodeJson.getString("formId");
        properties.put(KEY_ENTITYNUMBER, entityNumber);
        try {
            NoCodeEntityInfo entityInfo = context.getEntityInfo(entityNumber);
            properties.put(KEY_ENTITYID, entityInfo.getEntityId());
            properties.put(KEY_ENTITYNAME, entityInfo.getEntityName());
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 工作流JSON转换成低代码JSON
     * 
     * @param context 转换上下文
     * @param workflowJson 当前活动节点映射的工作流JSON
     * @return 低代码JSON
     */
    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        // Only the entity number goes back as "formId". The ID and name are not copied to the
        // low-code side; they are looked up again the next time the node is converted forward.
        String entityNumber = properties.getString(KEY_ENTITYNUMBER);
        noCodeJson.put("formId", entityNumber);

        // The String casts require billId and refNodeId to be stored as String or null; another
        // type raises ClassCastException.
        String billId = (String)getNoCodePropertyValue(properties, "billId");
        noCodeJson.put("billId", billId);

        String refNodeId = (String)getNoCodePropertyValue(properties, "refNodeId");
        noCodeJson.put("refNodeId", refNodeId);

        Object inputContent = getNoCodePropertyValue(properties, "inputContent");
        noCodeJson.put("inputContent", inputContent);

        Object triggerProcess = getNoCodePropertyValue(properties, "triggerProcess");
        noCodeJson.put("triggerProcess", triggerProcess);

        return noCodeJson;
    }

    @Override
    protected String getNoCodeParticipantProperty() {
        // Overrides the parent hook with "inputUser" as the low-code participant property key.
        return "inputUser";
    }

    /**
     * 获取工作流节点工具箱类型
     * 
     * @param type 节点类型
     * @return 工具箱类型
     */
    @Override
    protected String getStencilType(String type) {
        // The type argument is ignored, so every node handled here becomes a "UserTask".
        return "UserTask";
    }

    /**
     * 获取工作流节点对应的单据模板ID
     * 
     * @return 单据模板ID
     */
    @Override
    protected Long getTemplateId() {
        // This template ID links the no-code user task to its bill template.
        return NoCodeConverterConstants.TEMPLATEID_NOCODEUSERTASK;
    }

}
