package kd.bos.workflow.bpmn.model;

/**
 * A parameter of a service a node calls: its number, name and data type.
 */
public class Parameter {

    protected String number;
    protected String name;
    /**
     * The data type is held as a plain string. Nothing here checks it against the values passed to
     * the service.
     */
    protected String type;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
