// Stand-in for the host platform's progress bar control: started and stopped by a plugin, it
// tells its listeners of each progress tick (fired by the caller).
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    /** Starts the bar; recorded on the view as "started" true. */
    public void start() {
        setClientProperty("started", Boolean.TRUE);
    }

    /** Stops the bar; recorded on the view as "started" false. */
    public void stop() {
        setClientProperty("started", Boolean.FALSE);
    }

    public void addProgressListener(ProgresssListener listener) {
        addListener(ProgresssListener.class, listener);
    }
}
