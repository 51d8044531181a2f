// Stand-in for the host platform's query service: plain rows of the selected fields, read from the
// in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.get(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<DynamicObject> objs = DataStore.find(entityName, filters);
        DataStore.sort(objs, orderBys);
        return DataStore.plain(entityName, objs, selectFields);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        List<DynamicObject> objs = DataStore.find(entityName, filters);
        DataStore.sort(objs, orderBys);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (limit >= 0 && pks.size() >= limit) {
                break;
            }
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    /** The rows of the entities that meet the filters as a data set, in the order given. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        DataSet dataSet = ORM.create().queryDataSet(algoKey, entityName, selectFields, filters);
        return orderBys == null || orderBys.trim().isEmpty() ? dataSet : dataSet.orderBy(orderBys.split(","));
    }
}
