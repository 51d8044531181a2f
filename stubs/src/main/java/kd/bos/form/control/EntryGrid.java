// Stand-in for the host platform's entry grid control: the grid of an entry of the model.
package kd.bos.form.control;

import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends AbstractGrid {

    public void addDataBindListener(EntryGridBindDataListener listener) {
        addListener(EntryGridBindDataListener.class, listener);
    }

    /** Sets a property of a column; recorded on the view as "<column>.<property>". */
    public void setColumnProperty(String column, String property, Object value) {
        setClientProperty(column + "." + property, value);
    }
}
