/*
 * Checks how a dynamic config scheme yields its process JSON. The default scheme stores the full
 * graph in its resource and returns it as is. A custom scheme stores a JSON Patch list that is
 * applied to its parent's graph, and the test expects a childShapes path segment to name a node by
 * resourceId. A state the scheme does not have gives null, and a patch whose path misses the graph
 * raises a business error naming the scheme's number.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class GetConfigSchemeBpmnJsonStringCmdTest {

    /**
     * Two nodes, so the patch can change the second while the first is checked to stay unchanged.
     */
    static final String GRAPH = "{\"properties\":{\"process_id\":\"leave\"},\"childShapes\":["
            + "{\"resourceId\":\"n1\",\"properties\":{\"name\":\"Apply\"}},"
            + "{\"resourceId\":\"n2\",\"properties\":{\"name\":\"Approve\"}}]}";
    /**
     * replace addresses node n2 by its id, and add creates a new remark property on the process.
     */
    static final String PATCH = "[{\"op\":\"replace\",\"path\":\"/childShapes/n2/properties/name\",\"value\":\"Check\"},"
            + "{\"op\":\"add\",\"path\":\"/properties/remark\",\"value\":\"custom\"}]";

    /**
     * Set once in storeSchemes and shared by both tests.
     */
    static Long defaultSchemeId;
    static Long customSchemeId;

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    /**
     * Pairwise saver that casts the key to Long; in nested calls the inner resource save runs
     * first, so its id can go into jsonresourceid.
     */
    static Long save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return (Long) obj.getPkValue();
    }

    @BeforeAll
    static void storeSchemes() {
        // acquiescence true marks the default scheme, while false together with parentschemeid
        // makes the custom scheme patch its parent.
        defaultSchemeId = save("wf_dynamicconfigscheme", "number", "s_default", "state", "enable", "acquiescence", true,
                "jsonresourceid", save("wf_resource", "data", GRAPH));
        customSchemeId = save("wf_dynamicconfigscheme", "number", "s_custom", "state", "enable", "acquiescence", false,
                "parentschemeid", defaultSchemeId, "jsonresourceid", save("wf_resource", "data", PATCH));
    }

    private String json(Long schemeId, String state) {
        return config.getCommandExecutor().execute(new GetConfigSchemeBpmnJsonStringCmd(schemeId, state));
    }

    @Test
    void defaultSchemeGivesItsJsonAndAnotherItsParentsPatched() {
        // The default scheme's JSON comes back equal to the stored text.
        assertEquals(GRAPH, json(defaultSchemeId, "enable"));

        // A null state still returns the patched graph.
        JSONObject custom = JSON.parseObject(json(customSchemeId, null));
        assertEquals("Apply", custom.getJSONArray("childShapes").getJSONObject(0).getJSONObject("properties").getString("name"));
        assertEquals("Check", custom.getJSONArray("childShapes").getJSONObject(1).getJSONObject("properties").getString("name"));
        assertEquals("custom", custom.getJSONObject("properties").getString("remark"));

        // The custom scheme's state is enable, so asking for disable gives null.
        assertNull(json(customSchemeId, "disable"));
    }

    @Test
    void patchThatMissesTheGraphIsABusinessErrorNamingTheScheme() {
        // n7 is not in the parent graph, so removing it cannot be applied.
        Long broken = save("wf_dynamicconfigscheme", "number", "s_broken", "acquiescence", false,
                "parentschemeid", defaultSchemeId, "jsonresourceid",
                save("wf_resource", "data", "[{\"op\":\"remove\",\"path\":\"/childShapes/n7\"}]"));
        KDBizException e = assertThrows(KDBizException.class, () -> json(broken, null));
        assertTrue(e.getMessage().contains("s_broken"));
    }
}
