package kd.bos.workflow.design.plugin;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * The custom event a workflow page fires before base data of an entity is picked, so that the
 * plugins of the system can narrow the pick: a filter of the base data and the organization the
 * tree starts at. Neither is set unless a plugin handles the event.
 */
public class CustomBasedataFilterEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Null when no plugin narrowed the pick.
     */
    private QFilter customBasedataFilter;
    /**
     * Null leaves the organization tree's start at its default.
     */
    private Long customRootOrgId;

    public CustomBasedataFilterEvent(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public QFilter getCustomBasedataFilter() {
        return customBasedataFilter;
    }

    public Long getCustomRootOrgId() {
        return customRootOrgId;
    }

    public void setCustomBasedataFilter(QFilter customBasedataFilter) {
        this.customBasedataFilter = customBasedataFilter;
    }

    public void setCustomRootOrgId(Long customRootOrgId) {
        this.customRootOrgId = customRootOrgId;
    }
}
