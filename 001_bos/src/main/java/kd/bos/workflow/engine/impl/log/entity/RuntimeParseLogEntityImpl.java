/*
 * Gives a read-only view over a stored "wf_runtimeparselog" row. It keeps the given dynamic object
 * as its state, and each getter reads one field from that object.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * One log of the process run of a bill (entity "wf_runtimeparselog").
 */
public class RuntimeParseLogEntityImpl extends AbstractEntity implements RuntimeParseLogEntity {

    public RuntimeParseLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public ILocaleString getActivityName() {
        // activityname is a localized field, so it is read as an ILocaleString rather than as a
        // plain string.
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public String getContent() {
        return getString("content");
    }

    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate("createdate");
    }
}
