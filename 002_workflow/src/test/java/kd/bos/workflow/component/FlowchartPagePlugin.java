/*
 * A designer page plugin for tests that records each callback as one string appended to calls, in
 * the order received, so a test can compare the whole sequence. getDesignerInitData hands back
 * whatever the test put in initData and fails when nothing was set. getModelJson echoes the item
 * id.
 */
package kd.bos.workflow.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;

/**
 * The host's part of the designer control tests: the plugin of the page that holds the control. It
 * opens with the data it is given (none: it fails) and notes what the control tells it.
 */
public class FlowchartPagePlugin extends AbstractFormPlugin implements IWorkflowDesigner {

    /**
     * Never cleared, so it holds every call since the plugin was created. Tests read it directly.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Stays null unless a test sets it, which makes loading fail.
     */
    Map<String, Object> initData;

    @Override
    public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
        if (initData == null) {
            // Thrown instead of returning null, so a test can check how the control handles a
            // failed load.
            throw new IllegalStateException("no model");
        }
        return initData;
    }

    @Override
    public void afterLoadInitData(Map<String, Object> params) {
        calls.add("afterLoadInitData");
    }

    @Override
    public void change(String type, String itemId, Map<String, Object> param) {
        calls.add("change " + itemId);
    }

    @Override
    public Object getModelJson(String itemId) {
        // Returns the item id itself, so the result shows which item was asked for.
        return itemId;
    }

    @Override
    public void beforeRemoveCells(List<GraphCell> cells) {
        // Records only the first cell's resource id. An empty list throws
        // IndexOutOfBoundsException.
        calls.add("beforeRemoveCells " + cells.get(0).getResourceId());
    }

    @Override
    public void afterRemoveCells(List<GraphCell> cells) {
        calls.add("afterRemoveCells " + cells.get(0).getResourceId());
    }

    @Override
    public void afterDeleteCells(List<GraphCell> cells, List<GraphCell> selectedCells) {
        // Records only the call, not the deleted or selected cells.
        calls.add("afterDeleteCells");
    }

    @Override
    public void afterInsertCells(GraphCell cell) {
        calls.add("afterInsertCells " + cell.getResourceId());
    }

    @Override
    public void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String targetId) {
        // Unlike connect, this records the edge and the target id but not the source id.
        calls.add("afterInsertCells " + edge.getResourceId() + " " + targetId);
    }

    @Override
    public void connect(GraphCell edge, String sourceId, String targetId) {
        // Records source then target, so a reversed connection gives a different string.
        calls.add("connect " + sourceId + " " + targetId);
    }

    @Override
    public void afterSplitEdge(GraphCell edge, GraphCell newEdge) {
        calls.add("afterSplitEdge");
    }

    @Override
    public void beforePasteCells(List<GraphCell> cells) {
        calls.add("beforePasteCells");
    }

    @Override
    public void afterPasteCells(List<GraphCell> cells) {
        calls.add("afterPasteCells");
    }

    @Override
    public void afterParentChanged(String parentId, Map<String, String> changed) {
        calls.add("afterParentChanged");
    }

    @Override
    public void expandedConfigurePanel(Map<String, Object> param) {
        calls.add("expandedConfigurePanel");
    }

    @Override
    public void handleCustomEvent(String type, Map<String, Object> param) {
        calls.add("handleCustomEvent " + type);
    }

    @Override
    public void updateProcInstId(String procInstId, Map<String, Object> params) {
        // Records the id the control passes, letting a test check which process instance was set.
        calls.add("updateProcInstId " + procInstId);
    }
}
