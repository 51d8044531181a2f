/*
 * Checks that node macros are collected from a process graph given either as JSON text or as the
 * id of a saved model whose resource holds that JSON. The graph has a microservice task with out
 * params, a bill task with close-event params and a plain user task, and the macro type argument
 * decides which node kind contributes. With ExecuteResult only the service task yields a macro,
 * which carries its out params. With EventParams only the bill task yields one, carrying its event
 * params.
 */
package kd.bos.workflow.engine.impl.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

class GetNodeMacrosCmdTest {

    /**
     * Three nodes with different stencils, so each macro type can be shown to pick exactly one of
     * them; the user task has no params and appears in neither result.
     */
    static final String GRAPH = "{\"properties\":{\"process_id\":\"svc\"},\"childShapes\":["
            + "{\"resourceId\":\"svc1\",\"stencil\":{\"id\":\"AutoMicroServiceTask\"},\"properties\":{\"name\":\"Call\","
            + "\"outParams\":[{\"number\":\"result\",\"name\":\"Result\",\"type\":\"string\"}]}},"
            + "{\"resourceId\":\"bill1\",\"stencil\":{\"id\":\"BillTask\"},\"properties\":{\"name\":\"Order\","
            + "\"billCloseConfig\":{\"waitActions\":{\"closeEvent\":{\"params\":[{\"number\":\"p1\",\"name\":\"P1\"}]}}}}},"
            + "{\"resourceId\":\"user1\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"Check\"}}]}";

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    @Test
    void macrosOfTheNodesFromModelJsonOrModelId() {
        // Graph-text constructor; the macro number is the node's resourceId followed by the type,
        // so svc1 plus ExecuteResult gives svc1ExecuteResult.
        List<NodeMacro> results = config.getCommandExecutor().execute(new GetNodeMacrosCmd(GRAPH, "ExecuteResult"));
        assertEquals(1, results.size());
        assertEquals("svc1", results.get(0).getNodeId());
        assertEquals("svc1ExecuteResult", results.get(0).getNumber());
        assertEquals("result", results.get(0).getItems().get(0).getNumber());
        assertEquals("string", results.get(0).getItems().get(0).getDataType());

        // The model-id constructor needs a wf_model whose bpmnxmlid points at a saved wf_resource,
        // so the resource is saved first to have a primary key.
        DynamicObject resource = BusinessDataServiceHelper.newDynamicObject("wf_resource");
        resource.set("name", "svc.graph_json");
        resource.set("data", GRAPH);
        SaveServiceHelper.save(new DynamicObject[] { resource });
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("wf_model");
        model.set("key", "svc");
        model.set("bpmnxmlid", resource.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { model });
        // The same graph is reached through the model key svc and its resource, and this time only
        // the bill task's event param P1 is expected.
        List<NodeMacro> events = config.getCommandExecutor()
                .execute(new GetNodeMacrosCmd((Long) model.getPkValue(), "EventParams"));
        assertEquals(1, events.size());
        assertEquals("bill1", events.get(0).getNodeId());
        assertEquals("P1", events.get(0).getItems().get(0).getName());
    }
}
