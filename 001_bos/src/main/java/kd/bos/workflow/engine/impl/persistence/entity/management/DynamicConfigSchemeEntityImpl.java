/*
 * Typed access to a configuration scheme's fields in the wrapped dynamicObject. The "procdefid",
 * "parentschemeid" and "jsonresourceid" id properties link a scheme to its definition, its parent
 * and its graph resource. Number, name, state and the default flag can only be read.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DynamicConfigSchemeEntityImpl extends AbstractEntity implements DynamicConfigSchemeEntity {

    /**
     * Gives the base class the "wf_dynamicconfigscheme" entity name. The manager's getEntityName
     * returns the same name.
     */
    public DynamicConfigSchemeEntityImpl() {
        super("wf_dynamicconfigscheme");
    }

    public DynamicConfigSchemeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getNumber() {
        return getString("number");
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public String getState() {
        return getString("state");
    }

    /**
     * Read as a primitive boolean through getBoolean, unlike the Long id getters that go through
     * getLong.
     */
    @Override
    public boolean isAcquiescence() {
        return dynamicObject.getBoolean("acquiescence");
    }

    @Override
    public Long getProcDefId() {
        return getLong("procdefid");
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procdefid", procDefId);
    }

    @Override
    public Long getParentSchemeId() {
        // Parent scheme id, a Long read through getLong.
        return getLong("parentschemeid");
    }

    @Override
    public void setParentSchemeId(Long parentSchemeId) {
        dynamicObject.set("parentschemeid", parentSchemeId);
    }

    @Override
    public Long getJsonResourceId() {
        // The resource id is returned as it is; this class never loads the resource content.
        return getLong("jsonresourceid");
    }

    @Override
    public void setJsonResourceId(Long jsonResourceId) {
        dynamicObject.set("jsonresourceid", jsonResourceId);
    }
}
