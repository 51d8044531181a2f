package kd.bos.bec.engine.eventauxiliary;

import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * What the dispatch of an event needs to know about its kind of event (entity or custom JSON).
 */
public interface IEventAuxiliary {

    /**
     * The event its subscribers get, built from the dispatch job's payload.
     */
    KDBizEvent createBizEvent(Map<String, Object> payload);

    /**
     * The event of one batch of business keys.
     */
    KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json);

    /**
     * The scope subscription conditions are evaluated in; null when there is none.
     */
    VariableScope getVariableScope(Map<String, Object> payload);

    /**
     * The key that identifies this occurrence of the event in an event chain.
     */
    String getEventBizKey(Map<String, Object> payload);
}
