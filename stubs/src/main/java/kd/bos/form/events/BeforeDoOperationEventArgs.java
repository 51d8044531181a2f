// Stand-in for the host platform's before-operation event: the operation (its source); a plugin
// may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** Stand-in internals: whether a plugin cancelled the operation. */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
