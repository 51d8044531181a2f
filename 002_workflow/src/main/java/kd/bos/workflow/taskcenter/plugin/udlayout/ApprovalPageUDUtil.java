package kd.bos.workflow.taskcenter.plugin.udlayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * Helpers of the approval pages of user-designed layouts: the nodes a rejection may go back to
 * and the next nodes the tile page lists.
 */
public class ApprovalPageUDUtil {

    /** The entry of the next nodes: each row the node's text and its id. */
    public static final String ENTRYENTITY_NEXTNODE = "entryentity_nextnode";
    /**
     * The columns of a row of that entry: the text shown and the node's id.
     */
    public static final String TEXTFIELD_NEXTNODE = "textfield_nextnode";
    public static final String TEXTFIELD_NEXTNODEID = "textfield_nextnodeid";

    private ApprovalPageUDUtil() {
    }

    /**
     * The nodes a rejection back to the approval node before may choose: the nodes the
     * next-node lookup found, by id and name.
     */
    public static List<SelectNodesModel> getRejectPreNode(List<Map<String, Object>> nextNodeList) {
        List<SelectNodesModel> nodes = new ArrayList<>();
        // No lookup result gives an empty list of options, never null.
        if (nextNodeList == null) {
            return nodes;
        }
        for (Map<String, Object> nextNodeMap : nextNodeList) {
            Object nextNode = nextNodeMap.get("nextNode");
            // A map without a FlowElement under "nextNode" gives no option.
            if (nextNode instanceof FlowElement) {
                SelectNodesModel node = new SelectNodesModel();
                node.setItemId(((FlowElement) nextNode).getId());
                node.setName(((FlowElement) nextNode).getName());
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * When the configuration ignores nodes the process has not flowed through, only the options
     * whose node the process instance has passed stay; else all of them.
     */
    public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> options, Long procId) {
        // Returns the given list itself, not a copy, when nothing is filtered.
        if (options == null || options.isEmpty() || !WfConfigurationUtil.isIgnoreNoThroughNode()) {
            return options;
        }
        Set<String> passed = new HashSet<>();
        // Node ids are matched against the activity ids in the instance's history; a null history
        // keeps no option.
        List<HistoricActivityInstanceEntity> activities = WfUtils.getWfService().getHistoryService()
                .getHistoricActivityByProcessInstanceId(procId);
        if (activities != null) {
            for (HistoricActivityInstanceEntity activity : activities) {
                passed.add(activity.getActivityId());
            }
        }
        // A new list that keeps the options' order.
        List<SelectNodesModel> flowedThrough = new ArrayList<>();
        for (SelectNodesModel option : options) {
            if (passed.contains(option.getItemId())) {
                flowedThrough.add(option);
            }
        }
        return flowedThrough;
    }

    /**
     * Fills the entry of next nodes, one row per node: its text and its id.
     */
    public static void setEntryEntityForNextnode(List<Map<String, String>> nextNodeIdAndTextList, IDataModel model) {
        // Every old row is deleted first, even when no new rows follow, so rows from an earlier
        // lookup never stay.
        int[] oldRows = new int[model.getEntryRowCount(ENTRYENTITY_NEXTNODE)];
        for (int i = 0; i < oldRows.length; i++) {
            oldRows[i] = i;
        }
        model.deleteEntryRows(ENTRYENTITY_NEXTNODE, oldRows);
        if (nextNodeIdAndTextList == null || nextNodeIdAndTextList.isEmpty()) {
            return;
        }
        // The entry is empty now, so the new rows are 0 to size - 1 and line up with the list's
        // indices.
        model.batchCreateNewEntryRow(ENTRYENTITY_NEXTNODE, nextNodeIdAndTextList.size());
        for (int i = 0; i < nextNodeIdAndTextList.size(); i++) {
            Map<String, String> nextNode = nextNodeIdAndTextList.get(i);
            model.setValue(TEXTFIELD_NEXTNODE, nextNode.get("nextNodeText"), i);
            model.setValue(TEXTFIELD_NEXTNODEID, nextNode.get("nextNodId"), i);
        }
    }
}
