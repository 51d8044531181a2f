// Stand-in for the host platform's field property: a field of an entity (or of one of its entries),
// with its name, display name and the entity type holding it.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty, IFieldHandle {

    private final String name;
    private final LocaleString displayName;
    private final IDataEntityType parent;

    public FieldProp(String name, LocaleString displayName, IDataEntityType parent) {
        this.name = name;
        this.displayName = displayName;
        this.parent = parent;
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
    public IDataEntityType getParent() {
        return parent;
    }
}
