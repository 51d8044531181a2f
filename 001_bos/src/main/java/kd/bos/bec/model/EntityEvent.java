/*
 * An entity-operation event, which extends the base event with the entity number, the business
 * keys and the operation. EventDispatchContext.toMap copies these three into the job payload only
 * for events of this class.
 */
package kd.bos.bec.model;

import java.util.List;

/**
 * An event raised by an operation on bills of an entity.
 */
public class EntityEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    /**
     * Stored as the given list, so changes the caller makes later to that list show through this
     * getter.
     */
    private List<String> businesskeys;
    private String operation;

    public EntityEvent(String source) {
        super(source);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
