// Stand-in for the host platform's entry grid control: the grid of an entry of the model; binding
// its data tells its data bind listeners of the entry's rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.mvc.MapDataModel;

public class EntryGrid extends AbstractGrid {

    public void addDataBindListener(EntryGridBindDataListener listener) {
        addListener(EntryGridBindDataListener.class, listener);
    }

    @Override
    public void bindData(BindingContext context) {
        if (view == null || !(view.getModel() instanceof MapDataModel)
                || !((MapDataModel) view.getModel()).hasEntry(key)) {
            return;
        }
        DynamicObjectCollection entry = view.getModel().getEntryEntity(key);
        List<RowDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < entry.size(); i++) {
            rows.add(new RowDataEntity(i, entry.get(i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener l : getListeners(EntryGridBindDataListener.class)) {
            l.entryGridBindData(e);
        }
    }

    /** Sets a property of a column; recorded on the view as "<column>.<property>". */
    public void setColumnProperty(String column, String property, Object value) {
        setClientProperty(column + "." + property, value);
    }
}
