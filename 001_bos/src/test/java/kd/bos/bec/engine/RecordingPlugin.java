package kd.bos.bec.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bec.model.KDBizEvent;

/**
 * A subscriber's Java plugin that keeps the events it handles; it fails for events whose source
 * asks it to.
 */
public class RecordingPlugin {

    /**
     * A synchronized list so concurrent handler calls can add to it. It is never cleared, so it
     * holds events from every test in the JVM.
     */
    static final List<KDBizEvent> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public void handleEvent(KDBizEvent event) {
        EVENTS.add(event);
        if (event.getSource().contains("fail")) {
            throw new IllegalStateException("plugin failed on " + event.getSource());
        }
    }
}
