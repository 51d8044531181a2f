// Stand-in for the host platform's hyperlink click of a bill list; a plugin may cancel the default
// navigation.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public HyperLinkClickArgs(Object source) {
        super(source);
    }

    /** Stand-in internals: whether a plugin cancelled the navigation. */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
