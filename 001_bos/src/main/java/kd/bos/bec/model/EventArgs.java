package kd.bos.bec.model;

/**
 * An argument an event hands its subscribers: the path of a value in the event's bill or JSON,
 * such as "billno" or "entryentity.amount".
 */
public class EventArgs {

    /**
     * Final and set only by the constructor, so an argument never changes.
     */
    private final String confignumber;

    public EventArgs(String confignumber) {
        this.confignumber = confignumber;
    }

    public String getConfignumber() {
        return confignumber;
    }
}
