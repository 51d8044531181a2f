package kd.bos.workflow.support.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records the names that several users share ("t_wf_secuserrepeat": name and language), so that
 * a name shown in the workflow can be told apart. Each run looks at the users after the last one
 * it looked at, whose id it keeps in the configuration centre.
 */
public class RecordRepeatUserNameScheduleTask {

    private static final String LATEST_USER_ID = "workflow.repeatUserName.latestUserId";

    public void execute() {
        Map<String, List<Long>> usersOfName = new HashMap<>();
        long latest = latestUserId();
        long newest = latest;
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,name", null, "id")) {
            Object name = user.get("name");
            if (!(name instanceof ILocaleString)) {
                continue;
            }
            for (Map.Entry<String, String> e : ((ILocaleString) name).entrySet()) {
                usersOfName.computeIfAbsent(e.getKey() + "\u0000" + e.getValue(), k -> new ArrayList<>())
                        .add(user.getLong("id"));
            }
            newest = Math.max(newest, user.getLong("id"));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<Long>> e : usersOfName.entrySet()) {
            boolean anyNew = e.getValue().stream().anyMatch(id -> id > latest);
            if (e.getValue().size() > 1 && anyNew) {
                String[] langAndName = e.getKey().split("\u0000", 2);
                boolean recorded = DB.query(DBRoute.workflow,
                        "select 1 from t_wf_secuserrepeat where ftruename = ? and flocaleid = ?",
                        new Object[] { langAndName[1], langAndName[0] }, rs -> rs.next());
                if (!recorded) {
                    rows.add(new Object[] { langAndName[1], langAndName[0] });
                }
            }
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.workflow, "insert into t_wf_secuserrepeat (ftruename, flocaleid) values (?, ?)", rows);
        }
        updateLatestUserId(String.valueOf(newest));
    }

    /**
     * Keeps the id of the last user looked at; an empty id makes the next run look at every user.
     */
    public void updateLatestUserId(String userId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("wf_confcenter", "key,value",
                new QFilter[] { new QFilter("key", "=", LATEST_USER_ID) });
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("wf_confcenter");
        row.set("key", LATEST_USER_ID);
        row.set("value", userId);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    private static long latestUserId() {
        DynamicObject[] rows = BusinessDataServiceHelper.load("wf_confcenter", "value",
                new QFilter[] { new QFilter("key", "=", LATEST_USER_ID) });
        String value = rows.length == 0 ? null : rows[0].getString("value");
        return value == null || value.isEmpty() ? 0L : Long.parseLong(value);
    }
}
