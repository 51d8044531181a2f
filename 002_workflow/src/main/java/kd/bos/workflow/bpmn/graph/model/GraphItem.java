package kd.bos.workflow.bpmn.graph.model;

/**
 * A reference to a cell of the designer's graph, by its id.
 */
public class GraphItem {

    /**
     * Matched by exact string equality against the cells' ids.
     */
    private String resourceId;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
