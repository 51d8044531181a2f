// Stand-in for the host platform's list view: a form view over the rows of an entity, some
// selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();
}
