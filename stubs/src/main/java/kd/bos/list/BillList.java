// Stand-in for the host platform's bill list control: the grid of a list view; its data and
// selection are the list view's.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {

    private QFilter filter;

    /** Sets the list's own filter (kept with the filters of setFilter events), used on refresh. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Stand-in internals: the list's own filter. */
    public QFilter getFilter() {
        return filter;
    }

    public void clearSelection() {
        if (view instanceof ListView) {
            ((ListView) view).clearSelection();
        }
    }

    /** Empties the rows shown. */
    public void clearData() {
        if (view instanceof ListView) {
            ((ListView) view).clearRows();
        }
    }

    /** Selects the rows. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        if (view instanceof ListView) {
            ((ListView) view).putSelectedRows(rows);
        }
    }
}
