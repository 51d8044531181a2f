package kd.bos.workflow.engine.impl.cmd.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Finds a custom business event to trigger with its JSON payload; triggering it is the
 * subclass's work.
 */
public class GetEventTriggerCmd implements Command<EvtJobEntity> {

    protected String eventNumber;
    protected String json;

    public GetEventTriggerCmd() {
    }

    public GetEventTriggerCmd(String eventNumber, String json) {
        this.eventNumber = eventNumber;
        this.json = json;
    }

    /**
     * The enabled event's id and number, or null when there is no such enabled event.
     */
    protected Map<String, String> existEvent(String eventNumber) {
        // The cache is read first; an empty cached map counts as missing and falls through to the
        // database.
        Map<String, String> event = EvtCacheHelper.getCacheEventMap(eventNumber);
        if (event != null && !event.isEmpty()) {
            return event;
        }
        // Only events with fstatus '1' are found; if several rows share the number, only the first
        // row read is used.
        event = DB.query(DBRoute.workflow, "select fid, fnumber from t_evt_event where fnumber = ? and fstatus = '1'",
                new Object[] { eventNumber }, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, String> row = new HashMap<>();
                    row.put("id", rs.getString("fid"));
                    row.put("number", rs.getString("fnumber"));
                    return row;
                });
        // Only a found event is cached, so a missing one is looked up in the database again on
        // every call.
        if (event != null) {
            EvtCacheHelper.addCacheEventMap(eventNumber, event);
        }
        return event;
    }

    /**
     * Finding the event triggers nothing: the event's job is created by the trigger command.
     */
    @Override
    public EvtJobEntity execute(CommandContext commandContext) {
        return null;
    }
}
