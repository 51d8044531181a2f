/*
 * Backs a process model with a DynamicObject of "wf_model", reading and writing each property as
 * one named field. The no-argument constructor makes a new model of that entity, while the second
 * constructor wraps a row that is already loaded. The resource id and the graph id are the same
 * field. Some fields are reachable only through this class and not through the interface: the
 * bill, its id, the application, the creator, the modifier and the creation date.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ModelEntityImpl extends AbstractEntity implements ModelEntity {

    /**
     * Names the "wf_model" entity, the same name ModelEntityManagerImpl reports, so create() there
     * yields an empty model of that entity.
     */
    public ModelEntityImpl() {
        super("wf_model");
    }

    public ModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getKey() {
        return getString("key");
    }

    @Override
    public void setKey(String key) {
        dynamicObject.set("key", key);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    /**
     * Builds a new LocaleString from the plain text and sets it in place of the field's value,
     * rather than changing one language of the value already there. setDescription(String) does
     * the same.
     */
    @Override
    public void setName(String name) {
        dynamicObject.set("name", new LocaleString(name));
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", new LocaleString(description));
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    public String getType() {
        return getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public String getBusinessId() {
        return getString("businessid");
    }

    @Override
    public void setBusinessId(String businessId) {
        dynamicObject.set("businessid", businessId);
    }

    @Override
    public Long getOrgUnitId() {
        return getLong("orgunitid");
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @Override
    public void setEntraBill(String entraBill) {
        dynamicObject.set("entrabill", entraBill);
    }

    @Override
    public void setEntraBillId(String entraBillId) {
        dynamicObject.set("entrabillid", entraBillId);
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationid", applicationId);
    }

    @Override
    public String getOperation() {
        return getString("operation");
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    /**
     * Reads the "category" field that setCategory writes.
     */
    @Override
    public Long getCategory_2() {
        return getLong("category");
    }

    @Override
    public void setCategory(Long category) {
        dynamicObject.set("category", category);
    }

    @Override
    public Long getBPMNXMLID() {
        return getLong("bpmnxmlid");
    }

    @Override
    public void setBPMNXMLID(Long bpmnxmlId) {
        dynamicObject.set("bpmnxmlid", bpmnxmlId);
    }

    /**
     * Reads the same "bpmnxmlid" field as getBPMNXMLID, so after setBPMNXMLID(7L) both return 7.
     */
    @Override
    public Long getResourceId() {
        return getBPMNXMLID();
    }

    @Override
    public void setVersion(String version) {
        dynamicObject.set("version", version);
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    /**
     * The primitive is boxed to a Boolean when it is stored.
     */
    @Override
    public void setPublish(boolean publish) {
        dynamicObject.set("publish", publish);
    }

    /**
     * Not part of ModelEntity, so callers need this class's type to read it.
     */
    public String getEntraBill() {
        return getString("entrabill");
    }

    public String getEntraBillId() {
        return getString("entrabillid");
    }

    public String getApplicationId() {
        return getString("applicationid");
    }

    /**
     * Creator, modifier and creation date can only be set through this class, and no getter here
     * reads them.
     */
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid", modifierId);
    }

    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }
}
