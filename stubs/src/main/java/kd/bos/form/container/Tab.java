// Stand-in for the host platform's tab control: the active page, and page selections told to its
// listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    /** Shows the page; recorded on the view as "activeTab". */
    public void activeTab(String tabKey) {
        setClientProperty("activeTab", tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(TabSelectListener.class, listener);
    }

    /** Stand-in internals: the user selects a page: it is shown and the listeners are told. */
    public void selectTab(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : getListeners(TabSelectListener.class)) {
            l.tabSelected(e);
        }
    }
}
