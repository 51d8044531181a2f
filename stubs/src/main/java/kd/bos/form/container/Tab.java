// Stand-in for the host platform's tab control: the active page and the page selection listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    /** Shows the page; recorded on the view as "activeTab". */
    public void activeTab(String tabKey) {
        setClientProperty("activeTab", tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(TabSelectListener.class, listener);
    }
}
