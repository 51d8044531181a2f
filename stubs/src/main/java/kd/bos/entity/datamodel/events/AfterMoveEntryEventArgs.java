// Stand-in for the host platform's after-move-entry-row event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterMoveEntryEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterMoveEntryEventArgs(Object source) {
        super(source);
    }
}
