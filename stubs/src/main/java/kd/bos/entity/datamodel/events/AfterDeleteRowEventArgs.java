// Stand-in for the host platform's after-delete-row event: the entry rows were deleted from.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp) {
        super(entryProp);
    }

    public IDataEntityProperty getEntryProp() {
        return (IDataEntityProperty) getSource();
    }
}
