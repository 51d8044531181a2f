// Plain stand-in: completing a task moves its process on from node to node, which is BPMN
// execution; here the decision is recorded as TaskHelper.doAutoAudit approves a task.
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * Submits a task from the approval page for the current user: the changed bill (when given) is
 * saved, the decision of the variables ("auditNumber", the node's decision option of that number,
 * else one of the number and "auditType") is written as the user's comment with the message
 * ("auditMessage"), the variables are kept on the task's execution, the task ends and its execution
 * is planned to move on. The reply is JSON of "success".
 */
public class UpdateBillAndCompleteCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private DynamicObject bill;
    private Map<String, Object> variables;

    public UpdateBillAndCompleteCmd(Long taskId, DynamicObject bill, Map<String, Object> variables) {
        this.taskId = taskId;
        this.bill = bill;
        this.variables = variables;
    }

    @Override
    public String execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new WFTaskException(WFErrorCode.taskNotExist());
        }
        if (bill != null) {
            SaveServiceHelper.save(new DynamicObject[] { bill });
        }
        String auditNumber = (String) variables.get("auditNumber");
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());
        DecisionOption decision = element instanceof AuditTask
                ? WfUtils.getDecisionOption((AuditTask) element, auditNumber) : null;
        if (decision == null) {
            decision = new DecisionOption();
            decision.setNumber(auditNumber);
            decision.setAuditType((String) variables.get("auditType"));
        }
        Object message = variables.get("auditMessage");
        ILocaleString auditMessage = message instanceof ILocaleString ? (ILocaleString) message
                : new LocaleString(message == null ? "" : message.toString());
        ExecutionEntity execution = task.getExecution();
        // what the page hands on (chosen users, the node to go back to, ...) stays with the process
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            execution.setVariable(variable.getKey(), variable.getValue());
        }
        execution.setCurrentTask(task);
        new TaskHelper().doAutoAudit(execution, decision, RequestContext.get().getCurrUserId(), auditMessage);
        JSONObject reply = new JSONObject();
        reply.put("success", Boolean.TRUE);
        return reply.toJSONString();
    }
}
