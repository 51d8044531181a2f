package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The workflow settings of a bill (entity "wf_billsubjectmodel"), such as the field holding its
 * reference organization.
 */
public interface BillSubjectModelEntity extends Entity {

    /**
     * The bill entity these settings belong to; setEntityNumber writes it.
     */
    String getEntityNumber();

    /**
     * The bill's field whose organization decides which of a participant's jobs is shown.
     */
    String getReferOrganization();

    /**
     * The bill's entity id (form metadata id).
     */
    String getBillId();

    void setBillId(String billId);

    ILocaleString getBillName();

    /**
     * Takes a LocaleString, while getBillName returns ILocaleString and the other locale setters
     * take ILocaleString.
     */
    void setBillName(LocaleString billName);

    /**
     * The parts of the task subject shown on the PC, as JSON.
     */
    ILocaleString getBillSubject();

    void setBillSubject(ILocaleString billSubject);

    /**
     * The display name that goes with getBillSubject's JSON; getBillSubjectMobName pairs with the
     * mobile JSON.
     */
    ILocaleString getBillSubjectName();

    void setBillSubjectName(ILocaleString billSubjectName);

    /**
     * The parts of the task subject shown on mobiles, as JSON.
     */
    ILocaleString getBillSubjectMob();

    void setBillSubjectMob(ILocaleString billSubjectMob);

    ILocaleString getBillSubjectMobName();

    void setBillSubjectMobName(ILocaleString billSubjectMobName);

    /**
     * The form of the PC approval page.
     */
    String getFormKey();

    void setFormKey(String formKey);

    /**
     * Only a setter is declared for the form's display name; there is no getter.
     */
    void setFormKeyName(ILocaleString formKeyName);

    /**
     * The form of the mobile approval page.
     */
    String getMobileFormKey();

    void setMobileFormKey(String mobileFormKey);

    /**
     * Only a setter is declared for the mobile form's display name; there is no getter.
     */
    void setMobileFormKeyName(ILocaleString mobileFormKeyName);

    /**
     * The fields shown as the bill's main fields.
     */
    String getMainField();

    void setMainField(String mainField);

    /**
     * Which bill fields are copied to which task fields, as JSON.
     */
    String getBusinessFieldMappingInfo();

    void setBusinessFieldMappingInfo(String businessFieldMappingInfo);

    /**
     * The plugin deciding who may view the flow chart.
     */
    String getViewChatFlowPermPlugin();

    void setViewChatFlowPermPlugin(String viewChatFlowPermPlugin);

    /**
     * The plugin filtering the approval record.
     */
    String getFilterApprovalRecordPlugin();

    void setFilterApprovalRecordPlugin(String filterApprovalRecordPlugin);

    void setEntityNumber(String entityNumber);

    void setReferOrganization(String referOrganization);
}
