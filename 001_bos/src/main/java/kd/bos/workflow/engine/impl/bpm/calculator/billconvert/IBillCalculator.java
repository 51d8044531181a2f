package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Finds or makes the bills a business flow's next node works on, from the bills of the node before
 * it.
 */
public interface IBillCalculator {

    /**
     * The context of a calculation over the flow the execution arrives by.
     */
    BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
            Map<String, Object> extraVars);

    /**
     * The target bills of the context's source bills.
     */
    BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context);
}
