/*
 * Tests ModelController's open API against data stored once by storeDefinition. That data is a
 * leave process graph with start, approve and end nodes joined by two flows, and a definition and
 * a default scheme that point at that graph resource. It also includes a history variable for
 * process instance 5001 and query, enable and disable permissions for user 101. Each test sets the
 * caller through RequestContext's user id and checks the status, data or error code of the
 * CustomApiResult. The ids are static and shared, and the first test disables and then re-enables
 * the definition, so it ends enabled.
 */
package kd.bos.workflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.exception.ModelErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

class ModelControllerTest {

    /**
     * childShapes run start, f1, approve, f2, end; flows are SequenceFlow shapes that name their
     * target, and nodes name their outgoing flows.
     */
    static final String GRAPH = "{\"resourceId\":\"1\",\"properties\":{\"process_id\":\"leave\",\"name\":\"Leave\"},"
            + "\"childShapes\":["
            + "{\"resourceId\":\"start\",\"stencil\":{\"id\":\"StartNoneEvent\"},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"approve\"}},"
            + "{\"resourceId\":\"approve\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"Approve\"},"
            + "\"outgoing\":[{\"resourceId\":\"f2\"}]},"
            + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"target\":{\"resourceId\":\"end\"}},"
            + "{\"resourceId\":\"end\",\"stencil\":{\"id\":\"EndNoneEvent\"}}]}";

    static Long procDefId;
    static Long schemeId;

    /**
     * Takes alternating field names and values; the loop reads index i + 1, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    @BeforeAll
    static void storeDefinition() {
        // The resource's primary key is shared by the definition and the scheme, so both resolve
        // to the same graph.
        Object resourceId = save("wf_resource", "name", "leave.json", "data", GRAPH).getPkValue();
        procDefId = (Long) save("wf_processdefinition", "key", "leave", "name", "Leave", "entrabill", "er_leave",
                "enable", "enable", "version", "1", "versionstate", "newest", "resourceid", resourceId).getPkValue();
        schemeId = (Long) save("wf_dynamicconfigscheme", "number", "leave_s1", "name", "Default", "state", "enable",
                "acquiescence", true, "procdefid", procDefId, "jsonresourceid", resourceId).getPkValue();
        save("wf_hivariable", "processinstanceid", 5001L, "name", "amount", "value", 100);
        // Four permission rows for user 101; user 102 has none, which the denial test depends on.
        for (String[] perm : new String[][] { { "wf_processdefinition", "query" }, { "wf_processdefinition", "enable" },
            { "wf_processdefinition", "disable" }, { "wf_execution", "query" } }) {
            save("perm_userpermission", "user", 101L, "bizapp", "a479ec06000000ac", "entity", perm[0], "permitem", perm[1]);
        }
    }

    /**
     * Reduces the enabled definitions for er_leave to their ids.
     */
    private static List<Object> enabledIds(ModelController controller) {
        return controller.getEnabledProcDefByEntityNumber("er_leave").getData().stream().map(m -> m.get("id"))
                .collect(Collectors.toList());
    }

    @Test
    void storedDefinitionsAndSchemesAreServed() {
        RequestContext.get().setUserId("101");
        ModelController controller = new ModelController();

        CustomApiResult<Map<String, Object>> definition = controller.getProcDefById(procDefId);
        assertTrue(definition.getStatus());
        assertEquals("leave", definition.getData().get("key"));
        // A null version still resolves the definition by key.
        assertEquals("leave", controller.getProcDefByNumberAndVerson("leave", null).getData().get("key"));

        // Disabling removes the definition from the enabled list, and enabling puts it back.
        assertTrue(controller.disableProcess(procDefId).getStatus());
        assertFalse(enabledIds(controller).contains(procDefId));
        assertTrue(controller.enableProcess(procDefId).getStatus());
        assertTrue(enabledIds(controller).contains(procDefId));

        assertEquals(schemeId, controller.getProcSchemeBySchemeNumber("leave_s1").getData().get("id"));
        assertEquals(schemeId, controller.getProcSchemesByProcDefId(procDefId).getData().get(0).get("id"));
        List<WFFlowElement> elements = controller.getProcElementsBySchemeId(schemeId).getData();
        // Only the three nodes are returned, in graph order, and the two flows are left out; names
        // come from each shape's properties.
        assertEquals(List.of("start", "approve", "end"),
                elements.stream().map(WFFlowElement::getId).collect(Collectors.toList()));
        assertEquals("Approve", elements.get(1).getName());
        assertEquals(3, controller.getProcElementsByProcDefId(procDefId).getData().size());

        // The history variable saved for instance 5001 is read back by name.
        assertEquals(100, controller.getVariablesByProcInstId(5001L, "amount").getData().get("amount"));
    }

    @Test
    void callerWithoutPermissionIsDenied() {
        RequestContext.get().setUserId("102");
        CustomApiResult<Map<String, Object>> result = new ModelController().getProcDefById(procDefId);
        assertFalse(result.getStatus());
        // The caller has no permission rows, so the result fails with this error code.
        assertEquals("39045", result.getErrorCode());
    }

    @Test
    void emptyParameterFailsTheCheck() {
        RequestContext.get().setUserId("101");
        CustomApiResult<?> result = new ModelController().getEnabledProcDefByEntityNumber("");
        // An empty entity number fails the parameter check.
        assertEquals(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), result.getErrorCode());
    }

    @Test
    void eachNodeLeadsToTheNodesItsFlowsEnter() {
        // Goes through WorkflowService instead of the controller: start leads to approve by f1,
        // approve leads to end by f2, and end leads nowhere.
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        List<WFFlowElement> elements = service.getProcElementsByProcDefId(procDefId);
        assertEquals("approve", elements.get(0).getNextNodes().get(0).getId());
        assertEquals("end", elements.get(1).getNextNodes().get(0).getId());
        assertTrue(elements.get(2).getNextNodes().isEmpty());
    }
}
