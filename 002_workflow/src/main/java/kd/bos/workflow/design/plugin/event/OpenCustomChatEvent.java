package kd.bos.workflow.design.plugin.event;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * The custom event a control raises to have a custom chat opened with the participants' open ids
 * in place of the built-in one.
 */
public class OpenCustomChatEvent extends CustomEventArgs {

    private final String[] openIds;
    private final Map<?, ?> params;

    public OpenCustomChatEvent(Object source, String key, String eventName, String eventArgs, String[] openIds,
            Map<?, ?> params) {
        super(source, key, eventName, eventArgs);
        this.openIds = openIds;
        this.params = params;
    }

    public String[] getOpenIds() {
        return openIds;
    }

    public Map<?, ?> getParams() {
        return params;
    }
}
