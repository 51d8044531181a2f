// Stand-in for the host platform's main entity type: an entity number with a long primary key "id";
// its application is the "bizappid" of its "bos_formmeta" row in the in-memory store.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.LongProp;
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
}
