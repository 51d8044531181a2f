/*
 * Reads one "wf_hivariable" row, the history of a process variable, and maps the
 * HistoricVariableInstance getters onto stored fields. The field names are shorter than the
 * getters: getVariableName reads name and getVariableTypeName reads type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricVariableInstanceEntityImpl extends AbstractEntity implements HistoricVariableInstanceEntity {

    public HistoricVariableInstanceEntityImpl() {
        super("wf_hivariable");
    }

    public HistoricVariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getVariableName() {
        return getString("name");
    }

    @Override
    public String getVariableTypeName() {
        return getString("type");
    }

    @Override
    public Object getValue() {
        // Returned as stored with get; the type name is not applied to convert it here.
        return dynamicObject.get("value");
    }

    @Override
    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    @Override
    public Long getTaskId() {
        return getLong("taskid");
    }

    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate("createdate");
    }

    @Override
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }
}
