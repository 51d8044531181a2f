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
}
