// Stand-in for the host platform's input focus event: the editor that got the focus.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FireFocusEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public FireFocusEvent(Object source) {
        super(source);
    }
}
