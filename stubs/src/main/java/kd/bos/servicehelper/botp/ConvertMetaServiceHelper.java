// Stand-in for the host platform's conversion metadata service: table definitions are the
// "botp_tabledefine" rows (entitynumber, entitykey) of the in-memory store, their ids the table ids.
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    /** The table's definition, or null when it is not defined. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject row = DataStore.get("botp_tabledefine", tableId);
        return row == null ? null
                : new TableDefine(row.getLong("id"), row.getString("entitynumber"), row.getString("entitykey"));
    }

    /**
     * Stand-in internals: the id of the entity's main table; when it is not defined, it is defined
     * now if define is set, else the answer is null.
     */
    static Long mainTableId(String entityNumber, boolean define) {
        List<DynamicObject> rows = DataStore.find("botp_tabledefine", new QFilter[] {
            new QFilter("entitynumber", "=", entityNumber), new QFilter("entitykey", "=", entityNumber)});
        if (!rows.isEmpty()) {
            return rows.get(0).getLong("id");
        }
        if (!define) {
            return null;
        }
        DynamicObject row = DataStore.newObject("botp_tabledefine");
        row.set("entitynumber", entityNumber);
        row.set("entitykey", entityNumber);
        DataStore.save(row);
        return row.getLong("id");
    }
}
