package kd.bos.bec.model;

/**
 * A custom event raised with a JSON payload.
 */
public class JsonEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Adds no fields; EventDispatchContext.toMap writes only the common event keys for it.
     */
    public JsonEvent(String source) {
        super(source);
    }
}
