// Stand-in for the host platform's list box control: its clicks are told to its listeners.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {

    public void addListboxClickListener(ListboxClickListener listener) {
        addListener(ListboxClickListener.class, listener);
    }
}
