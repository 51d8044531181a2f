/*
 * Gives typed access to the fields of a bill's workflow settings, all held in the wrapped
 * dynamicObject. Plain text fields are read through getString. Locale-string fields are read with
 * a null check first. Every setter writes straight to dynamicObject under the same property name
 * its getter reads. No setter checks or converts its value, so whatever a caller passes is stored
 * as it is.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * The workflow settings of a bill (entity "wf_billsubjectmodel").
 */
public class BillSubjectModelEntityImpl extends AbstractEntity implements BillSubjectModelEntity {

    /**
     * Unlike some of the other entity classes, this one passes no entity name to the base class.
     * The entity name is not set here.
     */
    public BillSubjectModelEntityImpl() {
        super();
    }

    public BillSubjectModelEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Entity number is read here and written by setEntityNumber near the end of the class, under
     * the same "entitynumber" property.
     */
    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    /**
     * The name of the organization field is kept as plain text. setReferOrganization, at the end
     * of the class, writes the same property.
     */
    @Override
    public String getReferOrganization() {
        return getString("referorganization");
    }

    @Override
    public String getBillId() {
        return getString("billid");
    }

    @Override
    public void setBillId(String billId) {
        dynamicObject.set("billid", billId);
    }

    @Override
    public ILocaleString getBillName() {
        // When "billname" holds null this returns null. Only a non-null value is fetched through
        // getLocaleString. The same pattern guards every locale-string getter below.
        return dynamicObject.get("billname") == null ? null : dynamicObject.getLocaleString("billname");
    }

    @Override
    public void setBillName(LocaleString billName) {
        // Takes the concrete LocaleString, while the getter returns the ILocaleString interface
        // and the other locale setters accept ILocaleString.
        dynamicObject.set("billname", billName);
    }

    @Override
    public ILocaleString getBillSubject() {
        // The PC subject parts are stored as one locale string. Any JSON inside it is left for
        // callers to parse.
        return dynamicObject.get("billsubject") == null ? null : dynamicObject.getLocaleString("billsubject");
    }

    @Override
    public void setBillSubject(ILocaleString billSubject) {
        dynamicObject.set("billsubject", billSubject);
    }

    @Override
    public ILocaleString getBillSubjectName() {
        // Display name that goes with billSubject. It is stored under its own property, so the two
        // can be set apart.
        return dynamicObject.get("billsubjectname") == null ? null : dynamicObject.getLocaleString("billsubjectname");
    }

    @Override
    public void setBillSubjectName(ILocaleString billSubjectName) {
        dynamicObject.set("billsubjectname", billSubjectName);
    }

    @Override
    public ILocaleString getBillSubjectMob() {
        // Mobile counterpart of getBillSubject, read with the same null guard from
        // "billsubjectmob".
        return dynamicObject.get("billsubjectmob") == null ? null : dynamicObject.getLocaleString("billsubjectmob");
    }

    @Override
    public void setBillSubjectMob(ILocaleString billSubjectMob) {
        dynamicObject.set("billsubjectmob", billSubjectMob);
    }

    @Override
    public ILocaleString getBillSubjectMobName() {
        return dynamicObject.get("billsubjectmobname") == null ? null : dynamicObject.getLocaleString("billsubjectmobname");
    }

    @Override
    public void setBillSubjectMobName(ILocaleString billSubjectMobName) {
        dynamicObject.set("billsubjectmobname", billSubjectMobName);
    }

    @Override
    public String getFormKey() {
        return getString("formkey");
    }

    @Override
    public void setFormKey(String formKey) {
        // Only the key string is written here. Its display name goes to a separate property
        // through setFormKeyName.
        dynamicObject.set("formkey", formKey);
    }

    /**
     * Nothing in the class reads "formkeyname" back. The value is only stored.
     */
    @Override
    public void setFormKeyName(ILocaleString formKeyName) {
        dynamicObject.set("formkeyname", formKeyName);
    }

    @Override
    public String getMobileFormKey() {
        return getString("mobileformkey");
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileformkey", mobileFormKey);
    }

    /**
     * Like the PC form key name, "mobileformkeyname" is written here but no getter reads it back.
     */
    @Override
    public void setMobileFormKeyName(ILocaleString mobileFormKeyName) {
        dynamicObject.set("mobileformkeyname", mobileFormKeyName);
    }

    @Override
    public String getMainField() {
        return getString("mainfield");
    }

    @Override
    public void setMainField(String mainField) {
        dynamicObject.set("mainfield", mainField);
    }

    @Override
    public String getBusinessFieldMappingInfo() {
        // The mapping is returned as raw text. Nothing here parses or checks it.
        return getString("businessfieldmappinginfo");
    }

    @Override
    public void setBusinessFieldMappingInfo(String businessFieldMappingInfo) {
        dynamicObject.set("businessfieldmappinginfo", businessFieldMappingInfo);
    }

    @Override
    public String getViewChatFlowPermPlugin() {
        // Only the plugin's identifier is stored here; the plugin itself is not loaded or run.
        return getString("viewchatflowpermplugin");
    }

    @Override
    public void setViewChatFlowPermPlugin(String viewChatFlowPermPlugin) {
        dynamicObject.set("viewchatflowpermplugin", viewChatFlowPermPlugin);
    }

    @Override
    public String getFilterApprovalRecordPlugin() {
        return getString("filterapprovalrecordplugin");
    }

    @Override
    public void setFilterApprovalRecordPlugin(String filterApprovalRecordPlugin) {
        dynamicObject.set("filterapprovalrecordplugin", filterApprovalRecordPlugin);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    public void setReferOrganization(String referOrganization) {
        dynamicObject.set("referorganization", referOrganization);
    }
}
