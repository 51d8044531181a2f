package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The macro parser of a plain macro: the macro names a variable of the execution.
 */
public class DefaultMacroParserImpl implements MacroParser {

    protected String macro;

    public DefaultMacroParserImpl(String macro) {
        this.macro = macro;
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // The whole macro text is used as the variable name, with no parsing or trimming.
        return execution.getVariable(macro);
    }
}
