/*
 * Wraps a "wf_resource" row, reading and writing its name, its data text and its content per
 * language.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity {

    /**
     * Names the entity "wf_resource", the same name the manager reports.
     */
    public ResourceEntityImpl() {
        super("wf_resource");
    }

    public ResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getData() {
        return getString("data");
    }

    @Override
    public void setData(String data) {
        dynamicObject.set("data", data);
    }

    @Override
    public ILocaleString getContent() {
        // Casts the raw field value rather than calling getLocaleString. A null value comes back
        // as null, and a value of any other type throws ClassCastException.
        return (ILocaleString) dynamicObject.get("content");
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }
}
