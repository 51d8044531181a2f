// Stand-in for the host platform's listener of an entry grid's data binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
