// Plain stand-in: completing a task moves its process on from node to node, which is BPMN
// execution; here the decision is recorded as TaskHelper.doAutoAudit approves a task, and the plain
// execution (PlainExecution) moves the process on as the decision's kind says.
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.PlainExecution;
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
 * is planned to move on: an approval to the next node, whose users are those chosen on the page
 * ("dynParticipant", or the node's "assignparticipant"), a rejection back to the node chosen
 * ("nextNodeId", else the first node offered for it), a termination to the end of the instance. The
 * reply is JSON of "success".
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
        // Saved before the decision is worked out, so the save comes before any of the throws
        // below.
        if (bill != null) {
            SaveServiceHelper.save(new DynamicObject[] { bill });
        }
        // variables must not be null, and auditNumber must be a String or absent.
        String auditNumber = (String) variables.get("auditNumber");
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());
        // Only an audit node offers decision options. For any other node, or a number with no
        // option, a bare option is made from auditNumber and auditType, so auditType alone picks
        // the route.
        DecisionOption decision = element instanceof AuditTask
                ? WfUtils.getDecisionOption((AuditTask) element, auditNumber) : null;
        if (decision == null) {
            decision = new DecisionOption();
            decision.setNumber(auditNumber);
            decision.setAuditType((String) variables.get("auditType"));
        }
        Object message = variables.get("auditMessage");
        // Accepts a locale string or any object by its text. An absent message becomes empty text.
        ILocaleString auditMessage = message instanceof ILocaleString ? (ILocaleString) message
                : new LocaleString(message == null ? "" : message.toString());
        ExecutionEntity execution = task.getExecution();
        // what the page hands on (chosen users, the node to go back to, ...) stays with the process
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            execution.setVariable(variable.getKey(), variable.getValue());
        }
        chooseUsers(execution, task.getTaskDefinitionKey());
        String auditType = decision.getAuditType();
        // Both reject kinds take the same route. Any other audit type, such as approval, sets no
        // dynType.
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            // nextNodeId must be a String or absent.
            if (WfUtils.isEmpty((String) variables.get("nextNodeId"))) {
                String nodeId = firstRejectNode(commandContext, task, decision, auditType);
                if (nodeId == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择驳回至的节点。",
                            "UpdateBillAndCompleteCmd_1", "bos-wf-engine"));
                }
                execution.setVariable("nextNodeId", nodeId);
            }
            execution.setVariable("dynType", "dynReject");
        } else if ("terminate".equals(auditType)) {
            execution.setVariable("dynType", "auditAbort");
        }
        // Set first, so doAutoAudit records the decision on this task.
        execution.setCurrentTask(task);
        new TaskHelper().doAutoAudit(execution, decision, RequestContext.get().getCurrUserId(), auditMessage);
        JSONObject reply = new JSONObject();
        reply.put("success", Boolean.TRUE);
        return reply.toJSONString();
    }

    /**
     * The node a rejection that names none goes back to: the first its decision option names, else
     * the first offered for a rejection (as the approval page offers them); null when there is none.
     */
    private static String firstRejectNode(CommandContext commandContext, TaskEntity task, DecisionOption decision,
            String auditType) {
        // Reject targets named by the decision option win over the computed list.
        if (decision.getRejectOptions() != null && !decision.getRejectOptions().isEmpty()) {
            return decision.getRejectOptions().get(0).getItemId();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("auditType", auditType);
        // Runs inside this command's context rather than as a command of its own. The first
        // entry's "nextNode" must be a FlowElement.
        List<Map<String, Object>> nodes = new GetNextUserTaskNodeCmd(null, task.getId(), params)
                .execute(commandContext);
        return nodes.isEmpty() ? null : ((FlowElement) nodes.get(0).get("nextNode")).getId();
    }

    /**
     * Keeps the users chosen on the page for the next nodes with the instance.
     */
    @SuppressWarnings("unchecked")
    private void chooseUsers(ExecutionEntity execution, String taskKey) {
        Map<String, List<Object>> chosen = new LinkedHashMap<>();
        Object list = variables.get("dynParticipant");
        // A JSON array of objects such as {"nodeId":"n2","userIds":"1001, 1002"}. Entries without
        // userIds are skipped, and a later entry for the same node replaces an earlier one.
        if (list instanceof String) {
            List<Map<String, Object>> entries = SerializationUtils.fromJsonString((String) list, List.class);
            for (Map<String, Object> entry : entries) {
                if (entry != null && entry.get("userIds") != null) {
                    chosen.put((String) entry.get("nodeId"),
                            Arrays.asList(((String) entry.get("userIds")).split(",")));
                }
            }
        }
        // The key is the task key in lower case plus "assignparticipant", e.g. "UserTask1" gives
        // "usertask1assignparticipant". Inside it, the node map sits under the task key in its
        // original case.
        Object assigned = taskKey == null ? null : variables.get(taskKey.toLowerCase() + "assignparticipant");
        if (assigned instanceof String) {
            Map<String, Object> byTask = SerializationUtils.fromJsonString((String) assigned, Map.class);
            if (byTask.get(taskKey) instanceof Map) {
                // Put after dynParticipant, so for the same node these users win.
                chosen.putAll((Map<String, List<Object>>) byTask.get(taskKey));
            }
        }
        for (Map.Entry<String, List<Object>> entry : chosen.entrySet()) {
            List<Long> users = new ArrayList<>();
            for (Object userId : entry.getValue()) {
                // Ids are trimmed, so "1001, 1002" works. Anything non-numeric throws
                // NumberFormatException.
                users.add(Long.valueOf(String.valueOf(userId).trim()));
            }
            PlainExecution.setChosenUsers(execution, entry.getKey(), users);
        }
    }
}
