// Stand-in for the host platform's data select event of a user field: how its pick list is shown
// (single or multiple, preselected values, close callback).
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.CloseCallBack;

public class DataSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean multiple;
    private transient List<Object> selectedValues;
    private transient CloseCallBack closeCallBack;

    public DataSelectEvent(Object source, boolean multiple) {
        super(source);
        this.multiple = multiple;
    }

    /** Stand-in internals: whether several users may be picked. */
    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /** Stand-in internals: the preselected values. */
    public List<Object> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<Object> selectedValues) {
        this.selectedValues = selectedValues;
    }

    /** Stand-in internals: the callback of the pick list. */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
