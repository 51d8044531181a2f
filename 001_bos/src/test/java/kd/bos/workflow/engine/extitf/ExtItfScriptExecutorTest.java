/*
 * Checks that a stored plugin script runs as an extension-interface call. Each test saves a script
 * row whose content defines a plugin object, passes that row's id in a map, and calls
 * executeExtItf with the VALIDATE caller type. The first test checks that the script's validate
 * function gets the execution and the extra argument, and that a variable it can see during the
 * call is gone afterwards. The second test checks that an error thrown in the script comes back as
 * a KDBizException carrying the script's message.
 */
package kd.bos.workflow.engine.extitf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;

class ExtItfScriptExecutorTest {

    /**
     * Saves an ide_pluginscript row with the content in txt_scriptcontext_tag and returns a
     * one-entry map holding only its id as a string, which the tests pass as the executor's value
     * argument.
     */
    private static Map<String, Object> script(String content) {
        DynamicObject script = BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
        script.set("txt_scriptcontext_tag", content);
        SaveServiceHelper.save(new DynamicObject[] { script });
        return Collections.singletonMap("id", script.getString("id"));
    }

    private static ExecutionEntityImpl execution(String businessKey) {
        ExecutionEntityImpl execution = new ExecutionEntityImpl();
        execution.getDynamicObject().set("businesskey", businessKey);
        SaveServiceHelper.save(new DynamicObject[] { execution.getDynamicObject() });
        return execution;
    }

    @Test
    void theScriptsMethodRunsWithTheCallsArguments() {
        // Traced result: business key "1001", then 21 * 2 = 42, then true because
        // microservice_variablesid is set while the script runs, giving "1001:42:true".
        Map<String, Object> value = script("var plugin = { validate: function(execution, amount) {"
                + " var busy = execution.getVariable('microservice_variablesid') != null;"
                + " return execution.getBusinessKey() + ':' + (amount * 2) + ':' + busy; } };");
        ExecutionEntityImpl execution = execution("1001");

        Object result = new ExtItfScriptExecutor().executeExtItf(ExtItfCallerType.VALIDATE, value, execution, 21);

        assertEquals("1001:42:true", result);
        // The same variable is null once the call returns, so it exists only during the call.
        assertNull(execution.getVariable("microservice_variablesid"));
    }

    @Test
    void aScriptErrorBecomesABusinessErrorWithTheScriptsMessage() {
        Map<String, Object> value = script("var plugin = {\n validate: function() {\n"
                + " throw new Error('金额不能为空'); } };");

        KDBizException e = assertThrows(KDBizException.class,
                () -> new ExtItfScriptExecutor().executeExtItf(ExtItfCallerType.VALIDATE, value, execution("1002")));

        // The message is trimmed first, so only its text is compared and not any surrounding
        // whitespace.
        assertEquals("金额不能为空", e.getMessage().trim());
    }
}
