// Stand-in for the host platform's F7 selected list control: the items picked so far; the user's
// removals are told to its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    /** Shows the items; recorded on the view as "items". */
    public void addItems(List<ValueTextItem> items) {
        setClientProperty("items", new ArrayList<>(items));
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        addListener(F7SelectedListRemoveListener.class, listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** Stand-in internals: the user removes one item (value) or, with null, all of them. */
    public void remove(Object value) {
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        List<F7SelectedListRemoveListener> ls = value == null ? removeAllListeners
                : getListeners(F7SelectedListRemoveListener.class);
        for (F7SelectedListRemoveListener l : new ArrayList<>(ls)) {
            l.RemoveClick(e);
        }
    }
}
