/*
 * Tests invokeOperationService running a bill operation for a workflow execution. A full success
 * changes the stored bills and dispatches a BUSINESS_EXECUTE_SUCCESS event naming the operation. A
 * partial success throws WFBizOperationException carrying the OperationResult. A repeat call for
 * the same execution returns the recorded result without running the operation, unless the option
 * "ignoreIdempotent" is "true". The helpers save each row at once so the operation can load it by
 * primary key.
 */
package kd.bos.workflow.relservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.BusinessExecuteEvent;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.exception.WFBizOperationException;

class BusinessLogicServiceHelperTest {

    private static DynamicObject bill(String billNo, String status) {
        // Each bill is saved immediately, so its primary key exists before the operation looks it
        // up.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pe_request");
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    private static String status(DynamicObject bill) {
        // Reloads from the store instead of reading the in-memory bill, because the operation
        // changes the stored row.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pe_request").getString("billstatus");
    }

    private static ExecutionEntityImpl execution() {
        ExecutionEntityImpl execution = new ExecutionEntityImpl();
        // The execution row names the bill entity and is saved, so the helper has a stored step to
        // record its result against.
        execution.getDynamicObject().set("entitynumber", "pe_request");
        SaveServiceHelper.save(new DynamicObject[] { execution.getDynamicObject() });
        return execution;
    }

    @Test
    void theOperationRunsOnTheBillsAndItsOutcomeIsAnnounced() {
        DynamicObject first = bill("R-1", "A");
        DynamicObject second = bill("R-2", "A");
        List<ActivitiEvent> events = new ArrayList<>();
        // The listener collects every dispatched event. Only the last one is checked, so any
        // earlier events do not matter.
        Context.getProcessEngineConfiguration().getEventDispatcher().addEventListener(events::add);

        OperationResult result = BusinessLogicServiceHelper.invokeOperationService("submit", "pe_request",
                new Object[] { first.getString("id"), second.getString("id") }, null, execution());

        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), result.getSuccessPkIds());
        // In this data, submit moves a bill from status "A" to "B".
        assertEquals("B", status(first));
        assertEquals("B", status(second));
        BusinessExecuteEvent event = (BusinessExecuteEvent) events.get(events.size() - 1);
        assertEquals(ActivitiEventType.BUSINESS_EXECUTE_SUCCESS, event.getType());
        assertEquals("submit", event.getValue());
    }

    @Test
    void aPartialSuccessFailsWithTheOperationsResult() {
        DynamicObject draft = bill("R-3", "A");
        // Status "C" makes submit fail for this bill while the draft succeeds. The call then
        // throws instead of returning the partial result.
        DynamicObject audited = bill("R-4", "C");

        WFBizOperationException e = assertThrows(WFBizOperationException.class,
                () -> BusinessLogicServiceHelper.invokeOperationService("submit", "pe_request",
                        new Object[] { draft.getPkValue(), audited.getPkValue() }, null, execution()));

        assertEquals(Collections.singletonList(draft.getPkValue()), e.getOperationResult().getSuccessPkIds());
        // The message names the failing bill by its number, "R-4".
        assertTrue(e.getMessage().contains("R-4"));
        // The failed bill keeps its stored status.
        assertEquals("C", status(audited));
    }

    @Test
    void aRetriedStepGetsItsRecordedResultUnlessIdempotenceIsIgnored() {
        DynamicObject bill = bill("R-5", "A");
        // The same execution is reused for all three calls, so the later calls count as retries of
        // one step.
        ExecutionEntityImpl execution = execution();
        Object[] ids = { bill.getPkValue() };
        BusinessLogicServiceHelper.invokeOperationService("submit", "pe_request", ids, null, execution);
        // the bill is taken back behind the step's back
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pe_request");
        // The status is reset directly in the store. A real rerun of submit would move it to "B"
        // again, so the status shows whether the operation ran.
        stored.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] { stored });

        OperationResult again = BusinessLogicServiceHelper.invokeOperationService("submit", "pe_request", ids, null,
                execution);
        // The recorded success list comes back even though the bill is still "A", proving the
        // operation did not run again.
        assertEquals(Collections.singletonList(bill.getPkValue()), again.getSuccessPkIds());
        assertEquals("A", status(bill));

        BusinessLogicServiceHelper.invokeOperationService("submit", "pe_request", ids,
                Collections.singletonMap("ignoreIdempotent", "true"), null, execution);
        assertEquals("B", status(bill));
    }
}
