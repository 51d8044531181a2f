// Stand-in for the host platform's multi-language text property: its name and whether it must be
// filled in.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MuliLangTextProp implements IDataEntityProperty {

    private final String name;
    private final boolean mustInput;

    public MuliLangTextProp(String name, boolean mustInput) {
        this.name = name;
        this.mustInput = mustInput;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isMustInput() {
        return mustInput;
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
