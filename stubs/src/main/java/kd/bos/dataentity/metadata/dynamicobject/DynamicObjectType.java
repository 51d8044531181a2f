// Stand-in for the host platform's dynamic entity type: an entity number, its display name and
// table alias; the entities of a type are map-backed, so the type needs no property list, and a
// property asked for by name holds an object of the entity db/entities.properties refers it to
// (of an entity named as the property when none).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityTables;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private LocaleString displayName;
    private String alias;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public IDataEntityProperty getProperty(String name) {
        String ref = EntityTables.refOf(this.name, name);
        return new DynamicComplexProperty(name, new DynamicObjectType(ref == null ? name : ref));
    }
}
