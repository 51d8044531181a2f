// Stand-in for the host platform's ORM: queries of the in-memory store as data sets, data sets as
// plain entity rows, and new ids from the store's sequence.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new id for the entity. */
    public long genLongId(String entityName) {
        return DataStore.nextId();
    }

    /**
     * The rows of the entities that meet the filters, one column per select field; a field may be
     * followed by its alias ("entrabillid.name entrabillname" or "... as ...").
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] words = f.trim().split("(?i)\\s+(as\\s+)?");
            fields.add(new String[] { words[0], words[words.length - 1] });
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.find(entityName, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String[] f : fields) {
                Object v = DataStore.value(obj, f[0]);
                values.put(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /** The rows of the data set from start, at most limit of them, as plain entities. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int start, int limit) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        int index = 0;
        for (Row row : dataSet) {
            if (index++ < start) {
                continue;
            }
            if (ret.size() >= limit) {
                break;
            }
            DynamicObject obj = new DynamicObject(type);
            row.toMap().forEach(obj::set);
            ret.add(obj);
        }
        return ret;
    }

    /** The entities of the primary keys that exist, in the order of the keys. */
    public DynamicObjectCollection getByIds(String entityName, List<Object> pkIds) {
        DynamicObjectCollection ret = new DynamicObjectCollection();
        for (Object pk : pkIds) {
            DynamicObject obj = DataStore.get(entityName, pk);
            if (obj != null) {
                ret.add(obj);
            }
        }
        return ret;
    }

    /** Every row of the data set as a plain entity. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return toPlainDynamicObjectCollection(dataSet, 0, Integer.MAX_VALUE);
    }
}
