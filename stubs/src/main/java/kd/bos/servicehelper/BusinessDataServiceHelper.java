// Stand-in for the host platform's business data service: loads entities from the in-memory store.
// The select fields are not needed: the map-backed entities come back whole.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }

    /** Loads the entity with at most entryRowLimit rows in each entry (all when it is negative). */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type, int level, int entryRowLimit) {
        DynamicObject obj = DataStore.get(type.getName(), pk);
        if (obj != null && entryRowLimit >= 0) {
            for (String name : obj.getPropertyNames()) {
                if (obj.get(name) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(name);
                    while (rows.size() > entryRowLimit) {
                        rows.remove(rows.size() - 1);
                    }
                }
            }
        }
        return obj;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objs = DataStore.find(entityName, filters);
        return objs.isEmpty() ? null : objs.get(0);
    }

    /**
     * This stub has no cache: it reads the in-memory store directly, just as loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int top) {
        List<DynamicObject> objs = DataStore.find(entityName, filters);
        DataStore.sort(objs, orderBy);
        if (top >= 0 && objs.size() > top) {
            objs = objs.subList(0, top);
        }
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks,
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get(type.getName(), pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    /**
     * No cache sits behind this stub either: the rows come straight from the store, keyed by
     * primary key in load order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks,
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> ret = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            ret.put(obj.getPkValue(), obj);
        }
        return ret;
    }
}
