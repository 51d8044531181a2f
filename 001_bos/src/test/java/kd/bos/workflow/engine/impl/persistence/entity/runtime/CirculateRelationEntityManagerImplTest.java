/*
 * Checks that recording a bill at a node of business-flow instance 1401 writes a circulation
 * relation, and that reading the relations back gives a tree rooted at the source bill. flow()
 * runs once for the class: it caches process definition 1400 and saves history instance 1401, and
 * every test shares them. record() saves an execution row that points at both and runs the manager
 * inside a command. The source-to-target link between bills comes from a botp_billtracker row that
 * the test saves itself. The second test turns recording off through a configuration row and
 * deletes that row in a finally block.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import static kd.bos.workflow.engine.impl.Rows.CONFIG;
import static kd.bos.workflow.engine.impl.Rows.eq;
import static kd.bos.workflow.engine.impl.Rows.find;
import static kd.bos.workflow.engine.impl.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartEvent;

class CirculateRelationEntityManagerImplTest {

    /**
     * One manager, built on the shared CONFIG, serves every test in the class.
     */
    private static final CirculateRelationEntityManagerImpl MANAGER = new CirculateRelationEntityManagerImpl(CONFIG);

    @BeforeAll
    static void flow() {
        Process process = new Process();
        process.setBusinessId("orderflow");
        StartEvent start = new StartEvent();
        start.setId("start");
        start.setType("StartSignalEvent");
        process.addFlowElement(start);
        BillTask delivery = new BillTask();
        delivery.setId("delivery");
        delivery.setType("BillTask");
        process.addFlowElement(delivery);
        // The key 1400 is the processdefinitionid that record() writes. The business id
        // "orderflow" is the value the first test expects to find in procidentifier.
        CONFIG.getProcessDefinitionCache().put(1400L, process);
        // 1401 is the process instance id that every recorded execution carries, and
        // getBillCirculateRelations reads by it.
        save("wf_hiprocinst", "id", 1401L);
    }

    /** Records the bill reaching the node of the business flow 1401. */
    private static void record(String entityNumber, long billId, String billNo, String nodeId) {
        // The bill id is stored as a string business key, and the node id becomes activityid,
        // which the element passed below reflects.
        ExecutionEntityImpl execution = new ExecutionEntityImpl(save("wf_execution", "processinstanceid", 1401L,
            "processdefinitionid", 1400L, "entitynumber", entityNumber, "businesskey", String.valueOf(billId),
            "billno", billNo, "activityid", nodeId));
        // The manager is called inside the command executor so that it runs with a command
        // context.
        CONFIG.getCommandExecutor().execute(commandContext -> {
            MANAGER.recordCirculateRelationShip(execution, execution.getCurrentFlowElement());
            return null;
        });
    }

    /**
     * Each call saves a new table definition, so two calls for the same entity return two
     * different ids.
     */
    private static long table(String entityNumber) {
        return save("botp_tabledefine", "entitynumber", entityNumber, "entitykey", entityNumber).getLong("id");
    }

    @Test
    void aBillMadeFromAnotherIsRecordedUnderIt() {
        long order = save("pe_order", "billno", "O-1").getLong("id");
        long delivery = save("pe_delivery", "billno", "D-1").getLong("id");
        // The tracker row makes the order the source and the delivery the target, both addressed
        // through table ids, with entry ids of 0.
        save("botp_billtracker", "stableid", table("pe_order"), "sbillid", order, "sid", 0L,
            "ttableid", table("pe_delivery"), "tbillid", delivery, "tid", 0L);

        record("pe_order", order, "O-1", "start");
        record("pe_delivery", delivery, "D-1", "delivery");

        // With a null key the whole tree comes back: a single root, O-1, whose first target is
        // D-1.
        List<BillRelation> roots = MANAGER.getBillCirculateRelations(1401L, null);
        assertEquals(1, roots.size());
        assertEquals("O-1", roots.get(0).getBillNo());
        assertEquals("D-1", roots.get(0).getTargets().get(0).getBillNo());
        assertEquals("orderflow", find("wf_circulaterelation", eq("businesskey", String.valueOf(delivery))).get(0)
            .getString("procidentifier"));

        // Asking by the delivery's business key still returns the order as the root, with the
        // delivery under it.
        List<BillRelation> throughDelivery = MANAGER.getBillCirculateRelations(1401L, String.valueOf(delivery));
        assertEquals("O-1", throughDelivery.get(0).getBillNo());
        assertEquals(String.valueOf(delivery), throughDelivery.get(0).getTargets().get(0).getBusinessKey());
    }

    @Test
    void nothingIsRecordedWhenRecordingIsOff() {
        // The setting is stored as the string "false", and its primary key is kept so the row can
        // be deleted afterwards.
        Object setting = save("wf_confcenter", "key", "workflow.relationGraph.recordRelationData", "value", "false")
            .getPkValue();
        try {
            record("pe_order", 1490L, "O-9", "start");
        } finally {
            // Deleting in finally removes the setting even if record throws, so the other test
            // still records.
            DeleteServiceHelper.delete("wf_confcenter", new QFilter[] { eq("id", setting) });
        }

        // Bill 1490 is never tracked, so the check looks it up by its string business key only.
        assertTrue(find("wf_circulaterelation", eq("businesskey", "1490")).isEmpty());
    }
}
