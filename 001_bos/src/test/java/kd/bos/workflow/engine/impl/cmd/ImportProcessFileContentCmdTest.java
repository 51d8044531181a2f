/*
 * Checks import of a deploy-model XML file from which the command writes a model and its graph
 * resource. modelFile builds that XML with a model key, name and type plus a graph resource named
 * after the key. Importing twice with the same key keeps the model id and overwrites the name. A
 * file whose model type differs from the requested process type fails with a message naming the
 * requested type and with no modelId.
 */
package kd.bos.workflow.engine.impl.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class ImportProcessFileContentCmdTest {

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    /**
     * The graph JSON sits in CDATA, so its quotes and braces pass through the XML unescaped.
     */
    private static String modelFile(String key, String name, String type) {
        return "<DeployModel><Models><wf_model><id>42</id><key>" + key + "</key><name>" + name + "</name><type>" + type
                + "</type></wf_model></Models><Resources><wf_resource><name>" + key + ".graph_json</name><data><![CDATA["
                + "{\"properties\":{\"process_id\":\"" + key + "\"},\"childShapes\":[]}]]></data></wf_resource>"
                + "</Resources></DeployModel>";
    }

    /**
     * Returns the command's result map, which these tests read through the keys success, modelId
     * and message.
     */
    private Map<String, Object> importFile(String content, String processType) {
        return config.getCommandExecutor().execute(new ImportProcessFileContentCmd(content, processType));
    }

    @Test
    void modelFileIsImportedOverTheModelOfTheSameKey() {
        Map<String, Object> first = importFile(modelFile("imp_leave", "Leave", "AuditFlow"), "AuditFlow");
        assertEquals(Boolean.TRUE, first.get("success"));
        Long modelId = (Long) first.get("modelId");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "wf_model");
        assertEquals("imp_leave", model.getString("key"));
        assertTrue(BusinessDataServiceHelper.loadSingle(model.get("bpmnxmlid"), "wf_resource").getString("data")
                .contains("\"process_id\":\"imp_leave\""));

        // Same key with a new name: the result must reuse the first modelId, and the stored name
        // must change to Leave 2.
        Map<String, Object> second = importFile(modelFile("imp_leave", "Leave 2", "AuditFlow"), "AuditFlow");
        assertEquals(modelId, second.get("modelId"));
        assertEquals("Leave 2", BusinessDataServiceHelper.loadSingle(modelId, "wf_model").getString("name"));
    }

    @Test
    void processTypeMismatchIsAFailure() {
        // The file says AuditFlow while BizFlow is requested.
        Map<String, Object> result = importFile(modelFile("imp_flow", "Flow", "AuditFlow"), "BizFlow");
        assertEquals(Boolean.FALSE, result.get("success"));
        assertTrue(((String) result.get("message")).contains("BizFlow"));
        assertFalse(result.containsKey("modelId"));
    }
}
