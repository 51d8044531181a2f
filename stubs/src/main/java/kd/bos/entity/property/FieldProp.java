// Stand-in for the host platform's field property: a field of an entity (or of one of its entries),
// with its name, display name, the entity type holding it, and the column and table group it is
// stored in.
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

    private String alias;
    private String tableGroup;

    @Override
    public String getAlias() {
        return alias;
    }

    /** Stand-in internals: the column the field is stored in. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    /** Stand-in internals: the table group the column is stored in. */
    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }
}
