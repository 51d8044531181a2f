package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Gives the value of a macro of the expressions (a named value such as a sub-process result) in an
 * execution.
 */
public interface MacroParser {

    /**
     * Returns Object, so each caller must know the type its macro yields.
     */
    Object parseMacro(ExecutionEntity execution);
}
