package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What a bill calculation found or made: the target bills by entity, the operation run on each new
 * one, how they came about and a log of the steps.
 */
public class BillCalculatorResult {

    protected String type;
    protected String sourceEntityNumber;
    protected String sourceBusinessKey;
    /**
     * Keeps entities in the order first added and keys in the order added. A key added twice under
     * one entity is kept once.
     */
    protected Map<String, Set<Object>> targetBills = new LinkedHashMap<>();
    /**
     * Adding a key again replaces its operation but keeps its place.
     */
    protected Map<Object, String> targetBillOperations = new LinkedHashMap<>();
    /**
     * False until it is set.
     */
    protected boolean scuess;
    protected String conversionType;
    /**
     * Each logged line ends with a newline.
     */
    protected StringBuilder logInfo = new StringBuilder();

    /**
     * An empty result of a calculation in the execution.
     */
    public static BillCalculatorResult createInstance(BillCalculatorCtx context, ExecutionEntity execution) {
        BillCalculatorResult result = new BillCalculatorResult();
        result.type = context.getType();
        // The source is taken from the execution, not from the context.
        result.sourceEntityNumber = execution.getEntityNumber();
        result.sourceBusinessKey = execution.getBusinessKey();
        return result;
    }

    public void addTargetBill(String entityNumber, Object pk) {
        // For example ("a", 1), ("a", 1), ("b", 2) gives {a=[1], b=[2]}.
        targetBills.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(pk);
    }

    /**
     * The primary keys of the target bills by entity number.
     */
    public Map<String, Set<Object>> getTargetBills() {
        return targetBills;
    }

    public void addTargetBillOperation(Object pk, String operation) {
        targetBillOperations.put(pk, operation);
    }

    /**
     * The operation run on each new target bill, by primary key.
     */
    public Map<Object, String> getTargetBillOperations() {
        return targetBillOperations;
    }

    public boolean isScuess() {
        return scuess;
    }

    public void setScuess(boolean scuess) {
        this.scuess = scuess;
    }

    public String getConversionType() {
        return conversionType;
    }

    public void setConversionType(String conversionType) {
        this.conversionType = conversionType;
    }

    public void logInfo(String info) {
        logInfo.append(info).append('\n');
    }

    public String getLogInfo() {
        return logInfo.toString();
    }

    @Override
    public String toString() {
        return String.format("bill calculation %s of %s[%s]: %s by %s", type, sourceEntityNumber, sourceBusinessKey,
                targetBills, conversionType);
    }
}
