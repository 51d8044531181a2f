// Stand-in internals: the stand-in's own name of the host platform's dynamic entity type
// (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType), which it extends unchanged.
package kd.bos.dataentity.entity;

public class DynamicObjectType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {

    public DynamicObjectType(String name) {
        super(name);
    }
}
