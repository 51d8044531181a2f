/*
 * Exercises the bill calculators that work out a workflow step's target bills from its source
 * bills. Each BOTP test registers a pe_order to pe_delivery convert rule and form metadata, saves
 * orders, and runs PushingCalculator's convert inside a command on the default engine. A bill
 * tracker row makes a delivery count as already linked. Without one, the calculator pushes a new
 * delivery. A close condition on the order amount decides whether a source that already has a
 * target is pushed again. The last test uses ExpressionBillCalculator, whose script maps source
 * keys to target keys.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.exception.WFBillCalcException;

class BillCalculatorsTest {

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    /** Pushes the source bills when it has to convert the rest. */
    static class PushingCalculator extends ExplicitBillCalculator {
        /**
         * Returns an empty context. The tests instead hand convert a context built by pushContext.
         */
        @Override
        public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
                Map<String, Object> extraVars) {
            return new BillCalculatorCtx();
        }

        @Override
        public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution, BillCalculatorCtx context) {
            // Passes every source key in the context, not only the bills that are left over. This
            // is why, in the two-source test, both orders are pushed.
            doBotpConversion(context, result, context.getSrcPkIds(), execution);
        }
    }

    /**
     * Saves a row from name, value pairs. An odd-length list fails at its last name with an
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    private static ExecutionEntityImpl execution(String entityNumber, String businessKey) {
        ExecutionEntityImpl execution = new ExecutionEntityImpl();
        execution.getDynamicObject().set("entitynumber", entityNumber);
        execution.getDynamicObject().set("businesskey", businessKey);
        // The activity id task1 is the prefix of the task1.srcPks variable that the expression
        // test reads.
        execution.getDynamicObject().set("activityid", "task1");
        SaveServiceHelper.save(new DynamicObject[] { execution.getDynamicObject() });
        return execution;
    }

    /**
     * Builds a BOTP automatch context for one pe_order key, with audit as the operation after
     * conversion. The relation and close config travel in the extra variables under conversionInfo
     * and billCloseConfig.
     */
    private static BillCalculatorCtx pushContext(DynamicObject order, BillCloseConfig closeConfig) {
        BillRelationshipModel relation = new BillRelationshipModel();
        relation.setRelationType("botp");
        relation.setConversionMethod("automatch");
        BillCalculatorCtx ctx = new BillCalculatorCtx();
        ctx.setSrcEntityNumber("pe_order");
        ctx.setTagEntityNumber("pe_delivery");
        ctx.setSrcPkIds(Collections.singletonList(order.getString("id")));
        ctx.setAfterOperation("audit");
        Map<String, Object> extra = new HashMap<>();
        extra.put("conversionInfo", relation);
        extra.put("billCloseConfig", closeConfig);
        ctx.setExtraVariable(extra);
        return ctx;
    }

    /**
     * Runs inside the engine's command executor so that a command context exists, each time with a
     * new execution keyed by the order's id.
     */
    private BillCalculatorResult convert(DynamicObject order, BillCloseConfig closeConfig) {
        return config.getCommandExecutor().execute((Command<BillCalculatorResult>) c -> new PushingCalculator()
                .convert(execution("pe_order", order.getString("id")), pushContext(order, closeConfig)));
    }

    /**
     * Registers save, submit and audit on pe_delivery and an enabled rule that copies billno into
     * orderno. The pushed bill is later expected to be in status C.
     */
    private static void setUpConversion() {
        DynamicObject delivery = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        delivery.set("number", "pe_delivery");
        for (String op : new String[] { "save", "submit", "audit" }) {
            delivery.getDynamicObjectCollection("operations").addNew().set("key", op);
        }
        SaveServiceHelper.save(new DynamicObject[] { delivery });
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_convertrule");
        rule.set("source", "pe_order");
        rule.set("target", "pe_delivery");
        rule.set("enabled", true);
        DynamicObject map = rule.getDynamicObjectCollection("fieldmaps").addNew();
        map.set("sourcefield", "billno");
        map.set("targetfield", "orderno");
        SaveServiceHelper.save(new DynamicObject[] { rule });
    }

    @Test
    void linkedTargetsAreFoundAndABillWithoutOneIsPushed() {
        setUpConversion();
        DynamicObject orderTable = row("botp_tabledefine", "entitynumber", "pe_order", "entitykey", "pe_order");
        DynamicObject deliveryTable = row("botp_tabledefine", "entitynumber", "pe_delivery", "entitykey", "pe_delivery");
        DynamicObject linked = row("pe_order", "billno", "PO-1");
        DynamicObject delivered = row("pe_delivery", "orderno", "PO-1");
        // Links the order to the delivery through their botp_tabledefine ids, with 0 as both entry
        // ids.
        row("botp_billtracker", "stableid", orderTable.getLong("id"), "sbillid", linked.getLong("id"), "sid", 0L,
                "ttableid", deliveryTable.getLong("id"), "tbillid", delivered.getLong("id"), "tid", 0L);

        // The tracker row supplies this target, so its id is returned without a push.
        BillCalculatorResult found = convert(linked, null);
        assertEquals(Collections.singletonMap("pe_delivery", Collections.singleton(delivered.getPkValue())),
                found.getTargetBills());

        DynamicObject unlinked = row("pe_order", "billno", "PO-2");
        BillCalculatorResult pushed = convert(unlinked, null);
        assertEquals("autoBotpConversion", pushed.getConversionType());
        Object targetId = pushed.getTargetBills().get("pe_delivery").iterator().next();
        DynamicObject target = BusinessDataServiceHelper.loadSingle(targetId, "pe_delivery");
        assertEquals("PO-2", target.getString("orderno"));
        assertEquals("C", target.getString("billstatus"));
    }

    /**
     * A source counts as closed only while its amount is below 100.
     */
    private static BillCloseConfig closeWhenSmall() {
        BillCloseConfig closeConfig = new BillCloseConfig();
        ConditionalRuleEntityImpl rule = new ConditionalRuleEntityImpl();
        rule.getDynamicObject().set("expression", "${model.amount < 100}");
        closeConfig.setBillCloseCondition(rule);
        return closeConfig;
    }

    @Test
    void anUnmetCloseConditionPushesAnotherTargetBill() {
        setUpConversion();
        DynamicObject order = row("pe_order", "billno", "PO-3", "amount", 500);
        BillCloseConfig closeConfig = closeWhenSmall();
        // No close config and no tracker row, so this first call pushes one delivery.
        Object first = convert(order, null).getTargetBills().get("pe_delivery").iterator().next();

        // An amount of 500 is not below 100, so the condition is unmet: the existing delivery is
        // kept and one more is pushed, giving 2.
        Set<Object> targets = convert(order, closeConfig).getTargetBills().get("pe_delivery");

        assertEquals(2, targets.size());
        assertEquals(first, targets.iterator().next());
    }

    @Test
    void withTwoSourceBillsOneMissingItsCloseConditionHasThemPushed() {
        setUpConversion();
        DynamicObject small = row("pe_order", "billno", "PO-50", "amount", 50);
        DynamicObject large = row("pe_order", "billno", "PO-500", "amount", 500);
        Object delivered = convert(small, null).getTargetBills().get("pe_delivery").iterator().next();
        // the bills' executions under their bill execution, the first moving the flow on
        Long parentId = (Long) row("wf_execution", "isbillexecution", true).getPkValue();
        ExecutionEntityImpl[] executions = { execution("pe_order", small.getString("id")),
            execution("pe_order", large.getString("id")) };
        for (ExecutionEntityImpl e : executions) {
            e.getDynamicObject().set("processinstanceid", parentId);
            e.getDynamicObject().set("parentid", parentId);
            SaveServiceHelper.save(new DynamicObject[] { e.getDynamicObject() });
        }
        // Both orders go in as sources, under the condition that amount must be below 100.
        BillCalculatorCtx ctx = pushContext(small, closeWhenSmall());
        ctx.setSrcPkIds(Arrays.asList(small.getString("id"), large.getString("id")));

        BillCalculatorResult result = config.getCommandExecutor()
                .execute((Command<BillCalculatorResult>) c -> new PushingCalculator().convert(executions[0], ctx));
        Set<Object> targets = result.getTargetBills().get("pe_delivery");

        // PO-50's delivery is found; PO-500 is over the limit, so the pair is pushed (the hook pushes all)
        assertEquals(3, targets.size());
        // 3 = PO-50's found delivery plus one pushed for each of the two orders, with the found
        // delivery listed first.
        assertEquals(delivered, targets.iterator().next());
    }

    /**
     * Builds a flow whose relation finds targets by script, aimed at task2 on pe_invoice.
     */
    private static SequenceFlow flowByExpression(String expression) {
        BillRelationshipModel relation = new BillRelationshipModel();
        relation.setRelationType("findByExpression");
        relation.setExpression(expression);
        UserTask target = new UserTask();
        target.setId("task2");
        target.setEntityNumber("pe_invoice");
        SequenceFlow flow = new SequenceFlow();
        flow.setBillRelationshipModel(relation);
        flow.setTargetFlowElement(target);
        return flow;
    }

    @Test
    void anExpressionGivesTheTargetBillsKeysAndNoKeysIsAnError() {
        ExpressionBillCalculator calculator = new ExpressionBillCalculator();
        ExecutionEntityImpl execution = execution("pe_order", "11");
        // Trace: the keys ["11","12"] map to 110 and 120, which join to "110,120" and become the
        // target set {"110","120"}.
        BillCalculatorCtx ctx = calculator.createBillContext(execution,
                flowByExpression("JSON.parse(this['task1.srcPks']).map(function(k) { return k * 10; }).join(',')"), null);
        // The keys are set after the context is created, and the result reflects them, so they are
        // read at convert time.
        ctx.setSrcPkIds(Arrays.asList("11", "12"));

        BillCalculatorResult result = calculator.convert(execution, ctx);

        assertEquals(Collections.singletonMap("pe_invoice", new LinkedHashSet<>(Arrays.asList("110", "120"))),
                result.getTargetBills());
        // The transient source-key variable is cleared after convert.
        assertEquals(null, execution.getTransientVariable("task1.srcPks"));
        // An empty string yields no keys, which convert rejects with a WFBillCalcException.
        BillCalculatorCtx none = calculator.createBillContext(execution, flowByExpression("''"), null);
        assertThrows(WFBillCalcException.class, () -> calculator.convert(execution, none));
    }
}
