// Stand-in for the host platform's remove listener of an F7 selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent e);
}
