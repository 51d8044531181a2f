package kd.bos.workflow.bpmn.model;

/**
 * A value a node offers to the expressions of later nodes, named after the node and its kind, e.g.
 * "task1ExecuteResult".
 */
public class Macro {

    protected String name;
    protected String description;

    /**
     * Neither argument is checked. Process keeps macros in a list, so two macros with one name are
     * both kept.
     */
    public Macro(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
