package kd.bos.workflow.bpmn.model;

/**
 * A parameter of a business event a node waits for.
 */
public class EventParam {

    /**
     * Null until set; nothing here checks that it is unique among a node's parameters.
     */
    protected String number;
    protected String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
