/*
 * Runs a stored JavaScript plugin script as an external interface. It loads the script text by id,
 * executes it in a ScriptExecutor, and calls the plugin function for the caller type. JavaScript
 * errors become KDBizException; microservice variables are merged after the call and cleared in
 * finally.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;

import org.mozilla.javascript.JavaScriptException;

/**
 * 外部接口（脚本）执行器
 *
 */
public class ExtItfScriptExecutor extends AbstractExtItfExecutor {

    @Override
    public Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
        // The value must be a Map holding a String under "id", otherwise the casts fail.
        Map<String, Object> data = (Map<String, Object>) value;
        String id = (String) data.get("id");
        String content = getScriptContent(id);
        ScriptExecutor executor = ScriptExecutor.getOrCreate();
        // The workflow script module configuration is required into the context before the plugin
        // script is executed.
        executor.init((ctx) -> ctx.require(new String[] { "/WorkflowScriptModule.conf" }));
        Object result = null;
        // 微服务变量id
        DelegateExecution execution = (DelegateExecution) getAgentExecution(args);
        if (execution != null) {
            // A freshly generated id is stored before the script runs, only when an agent
            // execution is found among args.
            execution.setVariable("microservice_variablesid", ORM.create().genLongId("wf_confcenter"));
        }
        try {
            executor.begin();
            executor.exec(content);
            // 调用脚本中的方法
            result = executor.call("plugin." + ExternalInterfaceUtil.getMethodName(type), getMicroServiceInvokeParams(args));
            //平台恢复微服务变量
            mergeMicroVariable(execution);
        } catch (Exception e) {
            log.warn(String.format("外部接口(脚本)执行出错！ %s ", WfUtils.getExceptionStacktrace(e)));
            Throwable t = e;
            // Reflective calls out of the script can arrive wrapped twice; unwrapping
            // UndeclaredThrowableException and then InvocationTargetException exposes the
            // exception the script itself threw.
            if (t instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException ute = (UndeclaredThrowableException) t;
                if (ute.getUndeclaredThrowable() instanceof InvocationTargetException) {
                    InvocationTargetException ite = (InvocationTargetException) ute.getUndeclaredThrowable();
                    t = ite.getTargetException();
                }
            }
            if (t instanceof JavaScriptException) {
                String message = t.getMessage();
                if (message != null) {
                    // Keeps only the message text: "Error: bad input (script#3)" becomes "bad
                    // input " with its trailing space.
                    message = message.replaceFirst("Error:\\s*(.+)\\(script.+?\\)", "$1");
                }
                throw new KDBizException(message);
            }
            // Any other failure propagates unchanged.
            throw e;
        } finally {
            executor.end();
            //避免数据污染，操作结束后，需要清理变量操作
            clearOperationOfMicroVariable(execution);
        }
        return result;
    }

    /**
     * 获取脚本内容
     */
    private String getScriptContent(String scriptId) {
        QFilter[] filters = new QFilter[] { new QFilter("id", "=", scriptId) };
        DynamicObject dynObj = QueryServiceHelper.queryOne("ide_pluginscript", "id,txt_scriptcontext_tag", filters);
        // Reads only the script text column of the ide_pluginscript record whose id equals
        // scriptId.
        return dynObj.getString("txt_scriptcontext_tag");
    }

}
