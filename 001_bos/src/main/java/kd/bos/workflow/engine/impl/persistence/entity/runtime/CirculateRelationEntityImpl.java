/*
 * Backs each relation field with the wrapped dynamic object: getters read it by the
 * BillCirculateRelationConstants keys through getString or getLong, and setters write the value as
 * given, null included. The only conversion is on the source bill id, where null is stored as a
 * single space. The no-argument constructor applies that conversion at once, so a fresh record
 * never holds a null source.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A record of a bill passing a step of a business flow (entity "wf_circulaterelation"). A blank
 * source is stored as a single space, as blank text fields are.
 */
public class CirculateRelationEntityImpl extends AbstractEntity implements CirculateRelationEntity {

    /**
     * Stored in place of a null source bill id, so records without a source read back as this
     * single space rather than null.
     */
    private static final String BLANK = " ";

    public CirculateRelationEntityImpl() {
        super();
        // Writing null through the setter turns a new record's source into BLANK at once, so the
        // stored source field starts as a space rather than empty.
        setSourceBillId(null);
    }

    /**
     * Wraps an already loaded row as it is; the source field is not normalised here.
     */
    public CirculateRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getEntityNumber() {
        return getString(BillCirculateRelationConstants.ENTITYNUMBER);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(BillCirculateRelationConstants.ENTITYNUMBER, entityNumber);
    }

    @Override
    public String getBusinessKey() {
        return getString(BillCirculateRelationConstants.BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(BillCirculateRelationConstants.BUSINESSKEY, businessKey);
    }

    @Override
    public String getBillNo() {
        return getString(BillCirculateRelationConstants.BILLNO);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set(BillCirculateRelationConstants.BILLNO, billNo);
    }

    @Override
    public String getSourceBillId() {
        // For a record saved without a source this returns " ", not null, so a search by source id
        // for bills without a source must pass that space.
        return getString(BillCirculateRelationConstants.SOURCEID);
    }

    @Override
    public void setSourceBillId(String sourceBillId) {
        // Example: setSourceBillId(null) stores " ", while setSourceBillId("123") stores "123"
        // unchanged; an empty string is kept as empty.
        dynamicObject.set(BillCirculateRelationConstants.SOURCEID, sourceBillId == null ? BLANK : sourceBillId);
    }

    @Override
    public String getBizTraceNo() {
        return getString(BillCirculateRelationConstants.BIZTRACENO);
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set(BillCirculateRelationConstants.BIZTRACENO, bizTraceNo);
    }

    @Override
    public Long getProcinstId() {
        return getLong(BillCirculateRelationConstants.PROCINSTID);
    }

    @Override
    public void setProcinstId(Long procinstId) {
        dynamicObject.set(BillCirculateRelationConstants.PROCINSTID, procinstId);
    }

    @Override
    public Long getExecutionId() {
        return getLong(BillCirculateRelationConstants.EXECUTIONID);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set(BillCirculateRelationConstants.EXECUTIONID, executionId);
    }

    @Override
    public Long getActInstId() {
        return getLong(BillCirculateRelationConstants.ACTINSTID);
    }

    @Override
    public void setActInstId(Long actInstId) {
        dynamicObject.set(BillCirculateRelationConstants.ACTINSTID, actInstId);
    }

    @Override
    public String getActivityId() {
        return getString(BillCirculateRelationConstants.ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(BillCirculateRelationConstants.ACTIVITYID, activityId);
    }

    @Override
    public String getActivityType() {
        return getString(BillCirculateRelationConstants.ACTIVITYTYPE);
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set(BillCirculateRelationConstants.ACTIVITYTYPE, activityType);
    }

    @Override
    public String getStatus() {
        return getString(BillCirculateRelationConstants.STATUS);
    }

    @Override
    public void setStatus(String status) {
        dynamicObject.set(BillCirculateRelationConstants.STATUS, status);
    }

    /**
     * Write-only here: no getter for the type is offered on this entity.
     */
    @Override
    public void setType(String type) {
        dynamicObject.set(BillCirculateRelationConstants.TYPE, type);
    }

    @Override
    public String getProcIdentifier() {
        return getString(BillCirculateRelationConstants.PROCIDENTIFIER);
    }

    @Override
    public void setProcIdentifier(String procIdentifier) {
        dynamicObject.set(BillCirculateRelationConstants.PROCIDENTIFIER, procIdentifier);
    }

    @Override
    public String getBizIdentifier() {
        return getString(BillCirculateRelationConstants.BIZIDENTIFIER);
    }

    @Override
    public void setBizIdentifier(String bizIdentifier) {
        dynamicObject.set(BillCirculateRelationConstants.BIZIDENTIFIER, bizIdentifier);
    }
}
