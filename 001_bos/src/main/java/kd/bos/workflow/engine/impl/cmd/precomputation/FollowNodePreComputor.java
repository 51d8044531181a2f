// Plain stand-in: working out the later nodes of a process and their handlers in advance means
// running its model ahead, which is BPMN execution and not part of this build. Here the later
// nodes are those the model's flows lead to, every branch counted (no condition and no decision is
// evaluated), and their handlers are the users the runtime service knows of the node in the
// instance.
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * Works out the nodes handled by people that follow a node of a process, and their handlers.
 */
public class FollowNodePreComputor {

    /**
     * Static helpers only.
     */
    private FollowNodePreComputor() {
    }

    /**
     * The nodes handled by people that follow the node: the next ones (the first reached on each
     * path), or all later ones; as "afternodes", with the definition's default scheme as
     * "schemeid".
     */
    public static Map<String, Object> preCompute(Long processInstanceId, Long processDefinitionId,
            String currentNodeId, boolean allLater) {
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        // Without a main process the node list is empty. The map is still returned, with no nodes
        // and the default scheme id.
        List<FlowElement> nodes = model.getMainProcess() == null ? new ArrayList<>()
                : allLater ? BpmnModelUtil.getFollowNodes(model, currentNodeId) : nextUserTasks(model, currentNodeId);
        List<IPreComputorRecordItem> items = new ArrayList<>();
        for (FlowElement node : nodes) {
            // All later nodes may include gateways and other non-user nodes; only user tasks are
            // reported.
            if (!(node instanceof UserTask)) {
                continue;
            }
            IPreComputorRecordItem item = new PreComputorRecordItem();
            item.setNodeId(node.getId());
            item.setNodeName(new LocaleString(node.getName()));
            item.setNodeType(node.getType());
            // One runtime lookup per node gives that node's handlers in this instance.
            item.setAssignee(WfUtils.getWfService().getRuntimeService().getParticipantByInstanceFirst(null,
                    node.getId(), null, null, processDefinitionId, processInstanceId, null));
            items.add(item);
        }
        Map<String, Object> ret = new HashMap<>();
        ret.put("afternodes", items);
        ret.put("schemeid", defaultSchemeId(processDefinitionId));
        return ret;
    }

    /**
     * The first nodes handled by people on each path from the node, passing other nodes.
     */
    private static List<FlowElement> nextUserTasks(BpmnModel model, String nodeId) {
        List<FlowElement> ret = new ArrayList<>();
        // Keyed by target id, so each node is reported or followed once, even when several paths
        // or a loop reach it.
        Set<String> seen = new HashSet<>();
        Deque<FlowElement> pending = new ArrayDeque<>();
        // An unknown node id gives an empty list.
        FlowElement start = model.getFlowElement(nodeId);
        if (start != null) {
            pending.add(start);
        }
        while (!pending.isEmpty()) {
            FlowElement element = pending.poll();
            // Elements that are not flow nodes have no outgoing flows to follow.
            if (!(element instanceof FlowNode)) {
                continue;
            }
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                FlowElement target = flow.getTargetFlowElement();
                // The start node is not in seen. A loop back to a current user task therefore
                // reports that task as its own follower.
                if (target == null || !seen.add(target.getId())) {
                    continue;
                }
                // A user task ends its path; its outgoing flows are not followed.
                if (target instanceof UserTask) {
                    ret.add(target);
                } else {
                    pending.add(target);
                }
            }
        }
        return ret;
    }

    private static Long defaultSchemeId(Long processDefinitionId) {
        // A null definition id skips the query. No default scheme (acquiescence true) also gives
        // null.
        DynamicObject scheme = processDefinitionId == null ? null : QueryServiceHelper.queryOne(
                "wf_dynamicconfigscheme", "id", new QFilter[] { new QFilter("procdefid", "=", processDefinitionId),
                    new QFilter("acquiescence", "=", Boolean.TRUE) });
        return scheme == null ? null : scheme.getLong("id");
    }
}
