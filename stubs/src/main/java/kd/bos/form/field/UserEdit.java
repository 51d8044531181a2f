// Stand-in for the host platform's user field editor: shows a pick list of users ("bos_user"),
// set up by its data select listeners.
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.DataSelectEvent;

public class UserEdit extends BasedataEdit {

    private boolean userF7MultipleSelect;

    public void addDataSelectEventListener(Consumer<DataSelectEvent> listener) {
        addListener(Consumer.class, listener);
    }

    public void setUserF7MultipleSelect(boolean multiple) {
        this.userF7MultipleSelect = multiple;
    }

    /** Shows the user pick list on the view, as the data select listeners set it up. */
    @SuppressWarnings("unchecked")
    public void showDataSelect() {
        DataSelectEvent e = new DataSelectEvent(this, userF7MultipleSelect);
        for (Consumer<DataSelectEvent> l : getListeners(Consumer.class)) {
            l.accept(e);
        }
        ListShowParameter p = ShowFormHelper.createShowListForm("bos_user", e.isMultiple());
        if (e.getSelectedValues() != null) {
            p.setSelectedRows(e.getSelectedValues().toArray());
        }
        p.getListFilterParameter().setQFilters(getQFilters());
        p.setCloseCallBack(e.getCloseCallBack());
        getView().showForm(p);
    }
}
