// Stand-in for the host platform's list plugin base: a form plugin told the list's events.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

/**
 * Adds empty list filter, row click and hyperlink handlers for subclasses to override.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    public void listRowDoubleClick(ListRowClickEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
