// Stand-in for the host platform's main entity type: an entity number with a long primary key "id";
// its application is the "bizappid" of its "bos_formmeta" row in the in-memory store, its main
// organisation property the row's "mainorg" (picked by the organisation function "orgfunc"), its
// database route the row's "dbroute" ("sys" when none).
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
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

    /** The name of the main organisation property, or null when the bill has none. */
    public String getMainOrg() {
        DynamicObject row = formMeta();
        return row == null ? null : row.getString("mainorg");
    }

    /** The property of the name: the main organisation property is the only one described. */
    public IDataEntityProperty getProperty(String name) {
        DynamicObject row = formMeta();
        if (row != null && name != null && name.equals(row.getString("mainorg"))) {
            return new MainOrgProp(name, row.getString("orgfunc"));
        }
        return null;
    }

    private DynamicObject formMeta() {
        List<DynamicObject> rows = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", getName())});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The key of the database route the entity's data is kept on. */
    public String getDBRouteKey() {
        DynamicObject row = formMeta();
        return row == null || row.getString("dbroute") == null ? "sys" : row.getString("dbroute");
    }
}
