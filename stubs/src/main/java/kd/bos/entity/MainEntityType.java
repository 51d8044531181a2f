// Stand-in for the host platform's main entity type: an entity number with a long primary key "id";
// its application is the "bizappid" of its "bos_formmeta" row in the in-memory store, its fields the
// "fields" entry rows (key, alias, tablegroup, type: "muliLangText" or plain text) of that row.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class MainEntityType extends EntityType {

    private final ISimpleProperty primaryKey = new LongProp("id");

    public MainEntityType(String name) {
        super(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public String getAppId() {
        List<DynamicObject> rows = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", getName())});
        return rows.isEmpty() ? null : rows.get(0).getString("bizappid");
    }

    /** The entity's fields by key, from the "fields" entry rows of its "bos_formmeta" row. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", getName())})) {
            for (DynamicObject f : row.getDynamicObjectCollection("fields")) {
                String key = f.getString("key");
                if ("muliLangText".equals(f.getString("type"))) {
                    MuliLangTextProp prop = new MuliLangTextProp(key, false);
                    prop.setAlias(f.getString("alias"));
                    prop.setTableGroup(f.getString("tablegroup"));
                    fields.put(key, prop);
                } else {
                    VarcharProp prop = new VarcharProp(key);
                    prop.setAlias(f.getString("alias"));
                    prop.setTableGroup(f.getString("tablegroup"));
                    fields.put(key, prop);
                }
            }
        }
        return fields;
    }
}
