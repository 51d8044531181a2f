// Stand-in for the host platform's main entity type: an entity number with a long primary key "id".
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.LongProp;

public class MainEntityType extends EntityType {

    private final ISimpleProperty primaryKey = new LongProp("id");

    public MainEntityType(String name) {
        super(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }
}
