// Stand-in for the host platform's after-delete-row event: the entry and the indexes of the rows
// deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        super(entryProp);
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return (IDataEntityProperty) getSource();
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
