package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Works out how the current user may open a task on the approval page: the agent context (see
 * SetUpAgentTaskHandleContext), then the task's node, the forms its bill shows in (the bill's own
 * form on the PC; on the phone the bill summary configured for its entity, as the summary's number
 * and "$", else the bill's own form too) and the process variables named in the custom parameter
 * "procVariableNames" (comma separated).
 */
public class SetUpTaskHandleContextCmd implements Command<TaskHandleContext>, Serializable {

    private static final long serialVersionUID = 1L;

    private TashHandleParam param;

    public SetUpTaskHandleContextCmd(TashHandleParam param) {
        this.param = param;
    }

    @Override
    public TaskHandleContext execute(CommandContext commandContext) {
        TaskHandleContext context = new TaskHandleContext();
        // This fills the context's task. When no task is found, the rest is skipped and only the
        // agent data is returned.
        new SetUpAgentTaskHandleContext().getAgentTaskHandleContextData(commandContext, param, context);
        TaskInfo task = context.getTask();
        if (task == null) {
            return context;
        }
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());
        // Other node types leave the flow element and page parameter unset.
        if (element instanceof UserTask) {
            context.setFlowElement((UserTask) element);
            context.setPageParameter(((UserTask) element).getPageParameter());
        }
        context.setFormKey(task.getEntityNumber());
        DynamicObject summary = QueryServiceHelper.queryOne("wf_mbillsummary_cfg", "number",
                new QFilter[] { new QFilter("billtype", "=", task.getEntityNumber()) });
        // For example, a summary numbered "abc" gives the mobile form key "abc$". Without a
        // summary, the phone uses the bill's own form as the PC does.
        context.setMobileFormKey(summary == null ? task.getEntityNumber() : summary.getString("number") + "$");
        Object names = param.getCustomParam("procVariableNames");
        if (WfUtils.isNotEmptyString(names)) {
            // Each name is trimmed, so "a, b" asks for "a" and "b". Names with no value, or a null
            // value, get no key in the map.
            for (String name : names.toString().split(",")) {
                Object value = getVariable(task.getProcessInstanceId(), name.trim());
                if (value != null) {
                    context.getVaraibles().put(name.trim(), value);
                }
            }
        }
        return context;
    }

    /**
     * The value of the process instance's variable: the running one, else the one in its history.
     */
    private Object getVariable(Long processInstanceId, String name) {
        QFilter[] filters = { new QFilter("processinstanceid", "=", processInstanceId),
            new QFilter("name", "=", name) };
        // A running row wins even when its value is null. History is read only when no running row
        // exists.
        DynamicObject variable = QueryServiceHelper.queryOne("wf_variable", "value", filters);
        if (variable == null) {
            variable = QueryServiceHelper.queryOne("wf_hivariable", "value", filters);
        }
        return variable == null ? null : variable.get("value");
    }
}
