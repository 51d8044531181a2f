// Stand-in for the host platform's after-add-row event: the entry and the rows added.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.rowDataEntities = rowDataEntities;
    }

    public IDataEntityProperty getEntryProp() {
        return (IDataEntityProperty) getSource();
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
