// Stand-in for the host platform's operations of an entity: the keys of its save, submit and audit
// operations, from the "operations" entry rows (key, type) of its "bos_formmeta" row; a row without
// a type is of the type its key names.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class Operations {

    private final List<DynamicObject> rows;

    public Operations(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public String getSave() {
        return keyOfType("save");
    }

    public String getSubmit() {
        return keyOfType("submit");
    }

    public String getAudit() {
        return keyOfType("audit");
    }

    /** The key of the first operation of the type, or null when the entity has none. */
    private String keyOfType(String type) {
        for (DynamicObject row : rows) {
            String rowType = row.getString("type");
            if (type.equals(rowType == null || rowType.isEmpty() ? row.getString("key") : rowType)) {
                return row.getString("key");
            }
        }
        return null;
    }
}
