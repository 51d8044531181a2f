package kd.bos.workflow.engine.rule.ext;

import kd.bos.workflow.api.AgentExecution;

/**
 * A function of the condition and participant expressions: it turns its parameter into a value in
 * the execution.
 */
public interface IExtExpressionParse {

    /**
     * Both param and the result are untyped, so each function decides what it accepts.
     */
    Object parseExpression(AgentExecution execution, Object param);
}
