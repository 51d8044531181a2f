package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * One value inside a node's macro, e.g. an output parameter of the service the node calls.
 */
public class MacroItem implements Serializable {

    /**
     * Serialized items are checked against this value; changing it makes items written before fail
     * to read back.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String dataType;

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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
