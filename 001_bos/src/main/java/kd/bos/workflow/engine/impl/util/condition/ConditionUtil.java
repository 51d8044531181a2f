package kd.bos.workflow.engine.impl.util.condition;

import java.util.Map;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;

/**
 * Evaluates conditions: an expression (with or without its "${...}") that holds when it yields
 * true.
 */
public class ConditionUtil {

    private ConditionUtil() {
    }

    public static boolean hasTrueCondition(String expression, VariableScope variableScope,
            Map<String, Object> variables) {
        String trimmed = expression.trim();
        String script = trimmed.startsWith("${") ? trimmed : "${" + trimmed + "}";
        return Boolean.TRUE.equals(ExpressionCalculatorUtil.parseValue(null, variableScope, script, variables));
    }
}
