// Stand-in for the host platform's long-valued property, as primary keys use.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class LongProp implements ISimpleProperty {

    private final String name;

    public LongProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
