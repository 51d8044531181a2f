package kd.bos.workflow.engine.impl.persistence.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * An entity whose state is a dynamic object of its entity number; by default the number comes from
 * the class name ("FooEntityImpl" is "wf_foo").
 */
public abstract class AbstractEntity implements Entity {

    protected DynamicObject dynamicObject;

    protected AbstractEntity() {
        // The entity number follows the class name, so renaming a subclass changes the entity it
        // stores to.
        this.dynamicObject = BusinessDataServiceHelper.newDynamicObject(WfUtils.getDynObjectTypeName(getClass().getSimpleName()));
    }

    protected AbstractEntity(String dynObjTypeName) {
        this.dynamicObject = BusinessDataServiceHelper.newDynamicObject(dynObjTypeName);
    }

    protected AbstractEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    /**
     * The entity's row: its entity number and its fields' values.
     */
    @Override
    public String toString() {
        return String.valueOf(dynamicObject);
    }

    @Override
    public Long getId() {
        // An unset id gives null instead of going through getLong.
        Object id = dynamicObject.get("id");
        return id == null ? null : dynamicObject.getLong("id");
    }

    @Override
    public void setId(Long id) {
        dynamicObject.set("id", id);
    }

    protected String getString(String name) {
        return dynamicObject.getString(name);
    }

    protected Long getLong(String name) {
        // An unset field gives null, never a default number.
        return dynamicObject.get(name) == null ? null : dynamicObject.getLong(name);
    }
}
