// Stand-in for the host platform's grid control: its entry state and hyperlink listeners.
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {

    private EntryState entryState;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    public EntryState getEntryState() {
        if (entryState == null) {
            entryState = new EntryState(this);
        }
        return entryState;
    }

    /** Forgets the focus and selection. */
    public void clearEntryState() {
        entryState = new EntryState(this);
    }
}
