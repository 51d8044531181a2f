// Stand-in for the host platform's client callback event: the name the callback was added with.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    /** Stand-in internals: the callback's name. */
    public String getName() {
        return name;
    }
}
