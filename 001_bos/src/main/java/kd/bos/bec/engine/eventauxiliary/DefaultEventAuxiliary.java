package kd.bos.bec.engine.eventauxiliary;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.bec.model.EventArgs;

/**
 * What every kind of event shares: the arguments configured on the event (the "entryentity" rows
 * of its "evt_event" object, each a "confignumber" path).
 */
public abstract class DefaultEventAuxiliary implements IEventAuxiliary {

    public List<EventArgs> getTransferEventArgs(String eventNumber) {
        List<EventArgs> args = new ArrayList<>();
        // Loads only the argument paths, not the whole event.
        DynamicObject event = BusinessDataServiceHelper.loadSingle("evt_event", "entryentity.confignumber",
                new QFilter[] { new QFilter("number", "=", eventNumber) });
        // An unknown event number gives an empty list, never null; arguments keep the rows' order.
        if (event != null) {
            for (DynamicObject row : event.getDynamicObjectCollection("entryentity")) {
                args.add(new EventArgs(row.getString("confignumber")));
            }
        }
        return args;
    }
}
