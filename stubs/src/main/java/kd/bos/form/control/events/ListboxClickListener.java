// Stand-in for the host platform's list box click listener.
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent e);
}
