package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * The custom event an approval page raises before users are picked: the page's plugins add to the
 * filters of the users offered.
 */
public class AddPersonFiltersCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * The list passed in is stored as given, so filters a plugin adds through the getter land in
     * that list. Transient, so the list is not serialized with the event.
     */
    private final transient List<QFilter> qFilters;

    public AddPersonFiltersCustomEvent(Object source, String key, String eventName, String eventArgs,
            List<QFilter> qFilters) {
        super(source, key, eventName, eventArgs);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
