package kd.bos.bec.engine.eventauxiliary;

/**
 * The auxiliary of an event type: custom JSON events ("jsonEvent") or entity events.
 */
public class EventAuxiliaryFactory {

    private EventAuxiliaryFactory() {
    }

    public static IEventAuxiliary getEventAuxiliary(String eventType) {
        // Any other type, null included, gets the entity auxiliary; each call makes a new
        // instance.
        return "jsonEvent".equals(eventType) ? new JsonEventAuxiliary() : new EntityEventAuxiliary();
    }
}
