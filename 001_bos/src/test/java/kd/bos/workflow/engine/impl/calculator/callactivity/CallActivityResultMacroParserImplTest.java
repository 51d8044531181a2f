/*
 * Runs one engine command that checks the call-activity result macro against the variables of the
 * process instance that owns the given execution. The test builds a parent instance that holds the
 * result variable, a child execution that points at that parent, and a transient flag on the
 * child. It then expects the parsed value and the first entry of the enum combo list.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ValueMapItem;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;

class CallActivityResultMacroParserImplTest {

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    @SuppressWarnings("unchecked")
    @Test
    void theMacroGivesTheSubProcessResultOfItsActivity() {
        config.getCommandExecutor().execute((Command<Void>) ctx -> {
            ExecutionEntity processInstance = new ExecutionEntityImpl();
            ctx.getExecutionEntityManager().insert(processInstance);
            // The instance is inserted first so it has an id, then set as its own process instance
            // and updated.
            processInstance.getDynamicObject().set("processinstanceid", processInstance.getId());
            ctx.getExecutionEntityManager().update(processInstance);
            processInstance.setVariable("call1_subProcessResult", "reject");
            ExecutionEntity child = new ExecutionEntityImpl();
            child.getDynamicObject().set("processinstanceid", processInstance.getId());
            ctx.getExecutionEntityManager().insert(child);
            // The test relies on this flag to make the parser also leave the combo list on the
            // child under enumMarcoCombos, which is read back below.
            child.setTransientVariable("buildEnumMarcoMark", Boolean.TRUE);

            // The macro name call1SubProcessResult differs in form from the stored variable
            // call1_subProcessResult, so the parser must map one to the other to find reject.
            Object result = new CallActivityResultMacroParserImpl("call1SubProcessResult").parseMacro(child);

            assertEquals("reject", result);
            // Transient variables come back untyped, which is why the method suppresses the
            // unchecked cast.
            List<ValueMapItem> items = (List<ValueMapItem>) child.getTransientVariable("enumMarcoCombos");
            assertEquals("审批不通过", items.get(0).getName().getLocaleValue());
            return null;
        });
    }
}
