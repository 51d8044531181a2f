// Stand-in for the host platform's list show parameter: the list's bill form, its filter, and the
// rows to pick (single or multiple, some preselected).
package kd.bos.list;

import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean showFrequent;
    private final ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    /** Stand-in internals: the entity the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Stand-in internals: whether several rows may be picked. */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowFrequent(boolean showFrequent) {
        this.showFrequent = showFrequent;
    }

    /** The preselected rows. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** Preselects the row of the primary key. */
    public void setSelectedRow(Object pk) {
        listSelectedRowCollection.clear();
        listSelectedRowCollection.add(new ListSelectedRow(pk));
    }

    /** Preselects the rows of the primary keys. */
    public void setSelectedRows(Object[] pks) {
        listSelectedRowCollection.clear();
        Arrays.stream(pks).map(ListSelectedRow::new).forEach(listSelectedRowCollection::add);
    }
}
