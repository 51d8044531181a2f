// Plain stand-in: jumping a withdrawn bill's process back to a user node is BPMN execution, which is
// not part of this build; here the process jumps (JumpToNodeCmd) from where its path is to the first
// user node its flows reach from the start, as drawn.
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Takes a withdrawn bill's process back to the user node it started from, in place of ending it.
 */
public class BillWithdrawJumpToUserNodeCmd implements Command<Void> {

    protected Long processInstanceId;
    protected boolean isSubProcess;

    public BillWithdrawJumpToUserNodeCmd(Long processInstanceId, boolean isSubProcess) {
        this.processInstanceId = processInstanceId;
        this.isSubProcess = isSubProcess;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        String srcNodeId = null;
        Long procDefId = null;
        // All executions are scanned; the definition id comes from the last one, and stays null
        // when there are none.
        for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(processInstanceId)) {
            procDefId = execution.getProcessDefinitionId();
            // The last active child execution gives the source node; the instance's own execution
            // counts only when no active one came before it.
            if (execution.isActive() && (srcNodeId == null || !execution.getId().equals(processInstanceId))) {
                srcNodeId = execution.getActivityId();
            }
        }
        Process process = ProcessDefinitionUtil.getProcess(procDefId, processInstanceId);
        if (process == null) {
            throw new WFEngineException(String.format("process instance [%s] does not exist", processInstanceId));
        }
        Deque<FlowElement> toVisit = new ArrayDeque<>();
        // Start events and nodes without incoming flows seed a breadth-first walk.
        for (FlowNode node : process.findFlowElementsOfType(FlowNode.class)) {
            if (node instanceof StartEvent || node.getIncomingFlows().isEmpty()) {
                toVisit.add(node);
            }
        }
        Set<String> visited = new HashSet<>();
        while (!toVisit.isEmpty()) {
            FlowElement element = toVisit.poll();
            // The first user node reached wins, so the one nearest a start; a BillTask, though a
            // UserTask, is passed over.
            if (element instanceof UserTask && !(element instanceof BillTask)) {
                return new JumpToNodeCmd(processInstanceId, element.getId(), srcNodeId).execute(commandContext);
            }
            // Each node's outgoing flows are followed once, so loops in the graph end; flows
            // without a target are skipped.
            if (element instanceof FlowNode && visited.add(element.getId())) {
                for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                    if (flow.getTargetFlowElement() != null) {
                        toVisit.add(flow.getTargetFlowElement());
                    }
                }
            }
        }
        // No user node can be reached from any start.
        throw new WFEngineException(String.format("process instance [%s] has no user node to go back to",
                processInstanceId));
    }
}
