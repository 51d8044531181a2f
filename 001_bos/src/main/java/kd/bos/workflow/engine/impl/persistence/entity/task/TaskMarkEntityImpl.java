/*
 * Keeps a task mark's number, name and category in the wrapped DynamicObject. Each setter writes
 * one property straight into that row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TaskMarkEntityImpl extends AbstractEntity implements TaskMarkEntity {

    public TaskMarkEntityImpl() {
        super();
    }

    /**
     * Wraps an existing row, so changes go into that same object.
     */
    public TaskMarkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setCategorynumber(String categorynumber) {
        dynamicObject.set("categorynumber", categorynumber);
    }

    @Override
    public void setCategoryname(ILocaleString categoryname) {
        dynamicObject.set("categoryname", categoryname);
    }
}
