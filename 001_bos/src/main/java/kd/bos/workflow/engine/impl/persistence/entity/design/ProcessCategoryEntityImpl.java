/*
 * Writes a process category's fields onto the DynamicObject it wraps; this class has setters only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessCategoryEntityImpl extends AbstractEntity implements ProcessCategoryEntity {

    public ProcessCategoryEntityImpl() {
        super();
    }

    public ProcessCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public void setName(String name) {
        // The plain text is wrapped in a new LocaleString that replaces the field's value, and
        // setDescription does the same.
        dynamicObject.set("name", new LocaleString(name));
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", new LocaleString(description));
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationid", applicationId);
    }

    /**
     * The setter's name differs from the field it writes, "isleaf", and a null Boolean is passed
     * on as it is.
     */
    @Override
    public void setLeaf(Boolean leaf) {
        dynamicObject.set("isleaf", leaf);
    }
}
