package kd.bos.bec.model;

import java.io.Serializable;

/**
 * A business event as its subscribers get it: the source holds the event's arguments as JSON.
 */
public class KDBizEvent implements Serializable {

    /**
     * Keep this value while the serialized form stays compatible; each subclass declares its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Final, so the arguments are fixed at construction; id, number and variables are set
     * afterwards.
     */
    private final String source;
    private Long eventId;
    private String eventNumber;
    private String variables;

    public KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    /**
     * Operation parameters of the event, as JSON.
     */
    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
