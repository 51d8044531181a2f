package kd.bos.workflow.engine.impl.util.condition;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Evaluates the conditions set on processes and subscriptions: an expression (with or without its
 * "${...}") holds when it yields true.
 */
public class ConditionUtil {

    private static final Log logger = LogFactory.getLog(ConditionUtil.class);

    private ConditionUtil() {
    }

    public static boolean hasTrueCondition(String expression, VariableScope variableScope,
            Map<String, Object> variables) {
        String trimmed = expression.trim();
        String script = trimmed.startsWith("${") ? trimmed : "${" + trimmed + "}";
        return Boolean.TRUE.equals(ExpressionCalculatorUtil.parseValue(null, variableScope, script, variables));
    }

    /**
     * Whether the rule's expression holds in the execution, its bill being "model"; the key names
     * the place the rule is used in, for the log.
     */
    public static boolean hasTrueCondition(ConditionalRuleEntity rule, ExecutionEntity execution, String key) {
        String trimmed = rule.getExpression().trim();
        String script = trimmed.startsWith("${") ? trimmed : "${" + trimmed + "}";
        Object value = ExpressionCalculatorUtil.parseValue(
                WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber()), execution,
                script, null);
        logger.debug(String.format("condition %s [%s] is %s", key, rule.getExpression(), value));
        return Boolean.TRUE.equals(value);
    }

    /**
     * The key naming where a condition is used: the node and the kind of setting, e.g.
     * "N1.auditPoint".
     */
    public static String getConInstKey(String nodeNumber, String type) {
        return nodeNumber + "." + type;
    }
}
