package kd.bos.bec.engine.pojo;

/**
 * A business object an event or service names: its entity and key.
 */
public class BusinessObject {

    private String entityNumber;
    private String businessKey;

    /**
     * Both values are fixed at construction; there are no setters.
     */
    public BusinessObject(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }
}
