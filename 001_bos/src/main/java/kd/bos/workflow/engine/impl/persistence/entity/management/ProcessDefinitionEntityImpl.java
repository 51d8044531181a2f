/*
 * Typed access to a process definition's fields in the wrapped dynamicObject. Key, name and type
 * can only be read. Version, version state, enable flag, model id and resource id can also be set,
 * each under the same property its getter reads.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ProcessDefinitionEntityImpl extends AbstractEntity implements ProcessDefinitionEntity {

    /**
     * Gives the base class "wf_processdefinition", the same name
     * ProcessDefinitionEntityManagerImpl.getEntityName returns.
     */
    public ProcessDefinitionEntityImpl() {
        super("wf_processdefinition");
    }

    public ProcessDefinitionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getKey() {
        return getString("key");
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public String getType() {
        return getString("type");
    }

    @Override
    public String getVersion() {
        // The version is read and written as a String, not a number.
        return getString("version");
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    public String getVersionState() {
        // Read from "versionstate" as plain text; the class does not check that it is "newest" or
        // any other value.
        return getString("versionstate");
    }

    @Override
    public void setVersionState(String versionState) {
        dynamicObject.set("versionstate", versionState);
    }

    @Override
    public String getEnable() {
        // The enable flag is a String, not a boolean, so callers compare it with the text they
        // expect.
        return getString("enable");
    }

    @Override
    public void setEnable(String enable) {
        dynamicObject.set("enable", enable);
    }

    @Override
    public Long getModelId() {
        return getLong("modelid");
    }

    @Override
    public void setModelId(Long modelId) {
        dynamicObject.set("modelid", modelId);
    }

    @Override
    public Long getResourceId() {
        // Returns only the resource id; loading the graph JSON is left to other code.
        return getLong("resourceid");
    }

    @Override
    public void setResourceId(Long resourceId) {
        dynamicObject.set("resourceid", resourceId);
    }
}
