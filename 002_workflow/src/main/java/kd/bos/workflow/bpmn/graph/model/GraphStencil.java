package kd.bos.workflow.bpmn.graph.model;

/**
 * The kind of a cell of the designer's graph ("UserTask", "SequenceFlow", ...).
 */
public class GraphStencil {

    /**
     * Compared as an exact string with stencil ids such as "UserTask".
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
