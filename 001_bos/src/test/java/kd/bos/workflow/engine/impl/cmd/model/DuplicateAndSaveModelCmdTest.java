/*
 * Checks copying a saved model into a new one. The source model is published and points at a graph
 * resource. The command takes the source id and a map with the new key, name, description, org and
 * business id. The copy keeps the source type, starts unpublished and gets its own resource named
 * after the new key. Its graph has process_id, name, businessId and each node's procKey replaced,
 * keeps layout such as bounds, and leaves the source resource text unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class DuplicateAndSaveModelCmdTest {

    /**
     * process_id, name, businessId and the node's procKey all hold source values, so each
     * replacement can be seen; bounds is there to show that untouched fields survive.
     */
    static final String GRAPH = "{\"resourceId\":\"1\",\"properties\":{\"process_id\":\"leave\",\"name\":\"Leave\","
            + "\"businessId\":\"b1\"},\"childShapes\":[{\"resourceId\":\"approve\",\"stencil\":{\"id\":\"AuditTask\"},"
            + "\"bounds\":{\"x\":10},\"properties\":{\"name\":\"Approve\",\"procKey\":\"leave\"}}]}";

    /**
     * Wraps text in an OrmLocaleValue, the form in which the name and description entries of the
     * map are passed.
     */
    private static OrmLocaleValue text(String value) {
        OrmLocaleValue text = new OrmLocaleValue();
        text.setLocaleValue(value);
        return text;
    }

    @Test
    void copyIsANewUnpublishedModelWithTheSourceGraph() {
        DynamicObject resource = BusinessDataServiceHelper.newDynamicObject("wf_resource");
        resource.set("name", "leave.graph_json");
        resource.set("data", GRAPH);
        SaveServiceHelper.save(new DynamicObject[] { resource });
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("wf_model");
        model.set("key", "leave");
        model.set("name", new LocaleString("Leave"));
        model.set("type", "AuditFlow");
        model.set("businessid", "b1");
        model.set("orgunitid", 1L);
        // The source is published, and the copy must not take that over.
        model.set("publish", true);
        model.set("bpmnxmlid", resource.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { model });

        // The map has no type, so the copy's AuditFlow can only come from the source model.
        Map<String, Object> props = new HashMap<>();
        props.put("key", "leave_copy");
        props.put("name", text("Leave copy"));
        props.put("description", text("A copy"));
        props.put("orgunitid", 1L);
        props.put("businessid", "b2");
        ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        // Returns the id of the new model.
        Long copyId = config.getCommandExecutor().execute(new DuplicateAndSaveModelCmd((Long) model.getPkValue(), props));

        DynamicObject copy = BusinessDataServiceHelper.loadSingle(copyId, "wf_model");
        assertEquals("leave_copy", copy.getString("key"));
        assertEquals("Leave copy", copy.getString("name"));
        assertEquals("AuditFlow", copy.getString("type"));
        assertFalse(copy.getBoolean("publish"));
        DynamicObject copyResource = BusinessDataServiceHelper.loadSingle(copy.get("bpmnxmlid"), "wf_resource");
        // The resource name follows the key plus .graph_json pattern that the source also uses.
        assertEquals("leave_copy.graph_json", copyResource.getString("name"));
        JSONObject graph = JSON.parseObject(copyResource.getString("data"));
        assertEquals("leave_copy", graph.getJSONObject("properties").getString("process_id"));
        assertEquals("Leave copy", graph.getJSONObject("properties").getString("name"));
        assertEquals("b2", graph.getJSONObject("properties").getString("businessId"));
        JSONObject node = graph.getJSONArray("childShapes").getJSONObject(0);
        // procKey inside a node also changes from leave to leave_copy, not only the process-level
        // fields.
        assertEquals("leave_copy", node.getJSONObject("properties").getString("procKey"));
        assertEquals(10, node.getJSONObject("bounds").getIntValue("x"));
        // the source keeps its graph
        assertEquals(GRAPH, BusinessDataServiceHelper.loadSingle(resource.getPkValue(), "wf_resource").getString("data"));
    }
}
