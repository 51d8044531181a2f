// Plain stand-in: which nodes a decision leads to, and who handles them, is worked out by BPMN
// execution (flow conditions, participant calculation); here the node's outgoing flows are
// followed as drawn and the next nodes name no handlers.
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The nodes a node leads to: the targets of its outgoing flows, looking through nodes of a kind
 * without their own class (gateways) to the nodes behind them. Each comes as a map of "nextNode"
 * (the node) and "users" (its handlers).
 */
public class GetNextUserTaskNodeCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 1L;

    private FlowNode node;

    public GetNextUserTaskNodeCmd(FlowNode node) {
        this.node = node;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        List<Map<String, Object>> nextNodes = new ArrayList<>();
        collect(node, nextNodes, new HashSet<>());
        return nextNodes;
    }

    private void collect(FlowNode from, List<Map<String, Object>> nextNodes, Set<String> visited) {
        for (SequenceFlow flow : from.getOutgoingFlows()) {
            FlowElement target = flow.getTargetFlowElement();
            if (target == null || !visited.add(target.getId())) {
                continue;
            }
            if (target.getClass() == FlowNode.class) {
                collect((FlowNode) target, nextNodes, visited);
            } else {
                Map<String, Object> nextNode = new HashMap<>();
                nextNode.put("nextNode", target);
                nextNode.put("users", new DynamicObjectCollection());
                nextNodes.add(nextNode);
            }
        }
    }
}
