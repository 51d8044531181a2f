package kd.bos.workflow.design.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.graph.model.GraphCell;

/**
 * The plugin of a designer page: the designer control hands it the graph's changes and asks it for
 * the data the designer opens with.
 */
public interface IWorkflowDesigner {

    /** The data the designer opens with; null when there is nothing to open. */
    Map<String, Object> getDesignerInitData(Map<String, Object> params);

    void afterLoadInitData(Map<String, Object> params);

    /** The selection changed to the cell (of the type). */
    void change(String type, String itemId, Map<String, Object> param);

    /** The JSON of the cell. */
    Object getModelJson(String itemId);

    void beforeRemoveCells(List<GraphCell> cells);

    void afterRemoveCells(List<GraphCell> cells);

    /**
     * Gets both the cells deleted and the cells that were selected.
     */
    void afterDeleteCells(List<GraphCell> cells, List<GraphCell> selectedCells);

    void afterInsertCells(GraphCell cell);

    /**
     * An edge inserted together with its target cell; the ids name the edge's two ends.
     */
    void afterInsertCells(GraphCell edge, String sourceId, GraphCell target, String targetId);

    void connect(GraphCell edge, String sourceId, String targetId);

    void afterSplitEdge(GraphCell edge, GraphCell newEdge);

    void beforePasteCells(List<GraphCell> cells);

    void afterPasteCells(List<GraphCell> cells);

    /**
     * Gets the id of the new parent and a map of what changed.
     */
    void afterParentChanged(String parentId, Map<String, String> changed);

    void expandedConfigurePanel(Map<String, Object> param);

    void handleCustomEvent(String type, Map<String, Object> param);

    /** The flowchart now shows another process instance. */
    void updateProcInstId(String procInstId, Map<String, Object> params);
}
