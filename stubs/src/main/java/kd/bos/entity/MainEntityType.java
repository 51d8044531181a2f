// Stand-in for the host platform's main entity type: an entity number with a long primary key "id";
// its application, display name and table (alias) are the "bizappid", "name" and "alias" of its
// "bos_formmeta" row in the in-memory store, its main organisation property the row's "mainorg"
// (picked by the organisation function "orgfunc"), its database route the row's "dbroute" ("sys"
// when none), and its fields are that row's "fields" entry rows (key, name, type: "basedata",
// "mulbasedata", "attachment", "muliLangText" or any other for a plain field, baseentity, entry:
// the entry holding the field, empty for a header field, and the column "alias" and table group
// "tablegroup" it is stored in).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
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
        DynamicObject meta = formMeta();
        return meta == null ? null : meta.getString("bizappid");
    }

    /** The display name set, else the name of the form metadata. */
    @Override
    public LocaleString getDisplayName() {
        if (super.getDisplayName() != null) {
            return super.getDisplayName();
        }
        DynamicObject meta = formMeta();
        return meta == null || meta.get("name") == null ? null : new LocaleString(meta.getLocaleString("name").getLocaleValue());
    }

    /** The alias set, else the table of the form metadata. */
    @Override
    public String getAlias() {
        if (super.getAlias() != null) {
            return super.getAlias();
        }
        DynamicObject meta = formMeta();
        return meta == null ? null : meta.getString("alias");
    }

    /** The header fields. */
    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> ret = new ArrayList<>();
        for (IDataEntityProperty prop : getAllFields().values()) {
            if (prop.getParent() == this) {
                ret.add(prop);
            }
        }
        return ret;
    }

    /** Every field, of the header and of the entries, by its key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> ret = new LinkedHashMap<>();
        DynamicObject meta = formMeta();
        if (meta == null) {
            return ret;
        }
        for (DynamicObject field : meta.getDynamicObjectCollection("fields")) {
            String key = field.getString("key");
            String entry = field.getString("entry");
            IDataEntityType parent = entry == null || entry.isEmpty() ? this : new EntityType(entry);
            LocaleString name = field.get("name") == null ? null
                    : new LocaleString(field.getLocaleString("name").getLocaleValue());
            String baseEntity = field.getString("baseentity");
            String type = field.getString("type");
            FieldProp prop;
            if ("basedata".equals(type)) {
                prop = new BasedataProp(key, name, parent, baseEntity);
            } else if ("mulbasedata".equals(type)) {
                prop = new MulBasedataProp(key, name, parent, baseEntity);
            } else if ("attachment".equals(type)) {
                prop = new AttachmentProp(key, name, parent);
            } else if ("muliLangText".equals(type)) {
                prop = new MuliLangTextProp(key, name, parent, false);
            } else {
                prop = new FieldProp(key, name, parent);
            }
            prop.setAlias(field.getString("alias"));
            prop.setTableGroup(field.getString("tablegroup"));
            ret.put(key, prop);
        }
        return ret;
    }

    private DynamicObject formMeta() {
        List<DynamicObject> rows = DataStore.find("bos_formmeta", new QFilter[] {new QFilter("number", "=", getName())});
        return rows.isEmpty() ? null : rows.get(0);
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

    /** The key of the database route the entity's data is kept on. */
    public String getDBRouteKey() {
        DynamicObject row = formMeta();
        return row == null || row.getString("dbroute") == null ? "sys" : row.getString("dbroute");
    }
}
