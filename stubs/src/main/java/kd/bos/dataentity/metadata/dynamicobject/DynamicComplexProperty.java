// Stand-in for the host platform's property that holds a referenced object: its name and the type
// of the object it holds.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicComplexProperty implements IDataEntityProperty {

    private final String name;
    private final DynamicObjectType complexType;

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        this.name = name;
        this.complexType = complexType;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }
}
