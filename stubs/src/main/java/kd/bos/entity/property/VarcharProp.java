// Stand-in for the host platform's text-valued property, as text primary keys use.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class VarcharProp implements ISimpleProperty {

    private final String name;

    public VarcharProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    private String alias;
    private String tableGroup;

    @Override
    public String getAlias() {
        return alias;
    }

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
