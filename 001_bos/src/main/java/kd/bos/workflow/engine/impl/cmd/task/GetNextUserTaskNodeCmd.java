// Plain stand-in: which nodes a decision leads to, and who handles them, is worked out by BPMN
// execution (flow conditions, participant calculation); here the node's outgoing flows are
// followed as drawn, and each next node names the users the plain execution would give it.
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.agenda.PlainExecution;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The nodes a decision on the task at a node leads to. Each comes as a map of "nextNode" (the node)
 * and "users" (its handlers). A rejection ("auditType" of the parameters) leads back to the user
 * nodes the task's instance has passed, for their earlier handlers; any other decision to the
 * targets of the node's outgoing flows, looking through nodes of a kind without their own class
 * (gateways) to the nodes behind them, for the users chosen for them or else their required
 * persons.
 */
public class GetNextUserTaskNodeCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 1L;

    private FlowNode node;
    private Long taskId;
    private Map<String, Object> params;

    public GetNextUserTaskNodeCmd(FlowNode node, Long taskId, Map<String, Object> params) {
        this.node = node;
        this.taskId = taskId;
        this.params = params;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> nextNodes = new ArrayList<>();
        TaskEntity task = taskId == null ? null : commandContext.getTaskEntityManager().findById(taskId);
        Object auditType = params == null ? null : params.get("auditType");
        // Both kinds of rejection are treated alike; without a running task, nothing is listed.
        if ("reject".equals(auditType) || "forceReject".equals(auditType)) {
            if (task != null) {
                collectPassed(task, nextNodes);
            }
        } else {
            // One visited set serves the whole walk, so a loop of flows ends and a node reached by
            // two paths is listed once.
            collect(node, nextNodes, new HashSet<>(), task == null ? null : task.getExecution());
        }
        return nextNodes;
    }

    private void collect(FlowNode from, List<Map<String, Object>> nextNodes, Set<String> visited,
            ExecutionEntity execution) {
        for (SequenceFlow flow : from.getOutgoingFlows()) {
            FlowElement target = flow.getTargetFlowElement();
            // Flows with no target, and targets already seen, are skipped.
            if (target == null || !visited.add(target.getId())) {
                continue;
            }
            // Exact class match: only plain FlowNode elements are looked through; subclasses such
            // as UserTask are listed as next nodes.
            if (target.getClass() == FlowNode.class) {
                collect((FlowNode) target, nextNodes, visited, execution);
            } else {
                // A new mutable list, since required persons may be added to it. Without a task
                // there is no execution, so only required persons can name users.
                List<Long> users = execution == null ? new ArrayList<>()
                        : PlainExecution.chosenUsers(execution, target.getId());
                // Required persons are used only when no user was chosen; nodes other than user
                // tasks may be listed with no users.
                if (users.isEmpty() && target instanceof UserTask && ((UserTask) target).getParticipant() != null) {
                    users.addAll(((UserTask) target).getParticipant().getMustPerson());
                }
                nextNodes.add(nextNode(target, users));
            }
        }
    }

    private void collectPassed(TaskEntity task, List<Map<String, Object>> nextNodes) {
        // Without a process model, no passed node is listed.
        Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
        // Keeps the order of first passing and drops repeats: nodes passed as A, B, A, C give A,
        // B, C.
        Set<String> passed = new LinkedHashSet<>();
        for (DynamicObject stay : BusinessDataServiceHelper.load("wf_hiactinst", "id,activityid",
                new QFilter[] { new QFilter("processinstanceid", "=", task.getProcessInstanceId()) }, "id")) {
            passed.add(stay.getString("activityid"));
        }
        // The task's own node is not a target of its rejection.
        passed.remove(task.getTaskDefinitionKey());
        for (String nodeId : passed) {
            FlowElement element = process == null ? null : process.getFlowElement(nodeId);
            // Only user nodes; bill nodes are left out even though they are user tasks.
            if (element instanceof UserTask && !(element instanceof BillTask)) {
                nextNodes.add(nextNode(element,
                        PlainExecution.earlierHandlers(task.getProcessInstanceId(), nodeId)));
            }
        }
    }

    private static Map<String, Object> nextNode(FlowElement target, List<Long> userIds) {
        DynamicObjectCollection users = new DynamicObjectCollection();
        // With no users the query is skipped, and the node is still listed with an empty
        // collection.
        if (!userIds.isEmpty()) {
            users.addAll(Arrays.asList(BusinessDataServiceHelper.load("bos_user", "id,name,picturefield",
                    new QFilter[] { new QFilter("id", "in", userIds) })));
        }
        Map<String, Object> nextNode = new HashMap<>();
        nextNode.put("nextNode", target);
        nextNode.put("users", users);
        return nextNode;
    }
}
