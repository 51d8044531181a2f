// Stand-in for the host platform's list box click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ListboxEvent(Object source) {
        super(source);
    }
}
