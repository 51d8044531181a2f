package kd.bos.workflow.api.model;

/**
 * A bill shown as a card of the bill relation graph: its entity and its id.
 */
public class BillCard {

    private final String entityNumber;
    private final String businessKey;

    /**
     * Both values are fixed here; the card has no setters, so a changed bill needs a new card.
     */
    public BillCard(String entityNumber, String businessKey) {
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
