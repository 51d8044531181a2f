// Stand-in for the host platform's entity metadata cache: one main entity type per entity number,
// created on first use, with a long primary key "id" (a base data entity type when its
// "bos_formmeta" row has modeltype "BaseFormModel", a bill entity type, whose bill type is in the
// row's "billtypefield", when it has "BillFormModel"). An entity's operations are the "operations"
// entry rows (key, name) of its "bos_formmeta" row in the in-memory store.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, n -> {
            List<DynamicObject> rows = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", n)});
            String modelType = rows.isEmpty() ? null : rows.get(0).getString("modeltype");
            if ("BaseFormModel".equals(modelType)) {
                return new BasedataEntityType(n);
            }
            if ("BillFormModel".equals(modelType)) {
                return new BillEntityType(n, rows.get(0).getString("billtypefield"));
            }
            return new MainEntityType(n);
        });
    }

    /** The operation's key and name (a map of language to text), or null when it is not defined. */
    public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
        List<DynamicObject> rows = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)});
        for (DynamicObject row : rows) {
            for (DynamicObject op : row.getDynamicObjectCollection("operations")) {
                if (operationKey.equals(op.getString("key"))) {
                    Map<String, Object> ret = new HashMap<>();
                    ret.put("key", operationKey);
                    ret.put("name", new HashMap<>(op.getLocaleString("name")));
                    return ret;
                }
            }
        }
        return null;
    }

    /** The entity's operations, from the "operations" entry rows of its "bos_formmeta" row. */
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String number) {
        List<DynamicObject> ops = new ArrayList<>();
        for (DynamicObject row : DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", number)})) {
            ops.addAll(row.getDynamicObjectCollection("operations"));
        }
        return new kd.bos.entity.operate.Operations(ops);
    }
}
