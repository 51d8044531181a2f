// Stand-in for the host platform's property button event of a designer control: the item, its
// metadata type, the property and a parameter.
package kd.bos.form.control.events;

import java.util.EventObject;

public class PropertyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public PropertyEvent(Object source, String itemId, String metaType, String propertyName, Object param) {
        super(source);
    }
}
