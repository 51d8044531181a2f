// Stand-in for the host platform's item click listener (toolbar, menu and button items).
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent e);
}
