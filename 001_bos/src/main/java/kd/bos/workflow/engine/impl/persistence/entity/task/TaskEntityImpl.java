/*
 * Wraps one running task row and makes it a variable scope. Its own variables are the rows whose
 * taskid equals this task's id, and its parent scope is the execution found through getExecution.
 * The execution and the identity links are loaded lazily through the current command context's
 * managers and then kept in fields, so this object does not see later changes in the store. The
 * parent task, in contrast, is looked up again on every call. The participants and the active
 * state are derived from these loaded values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntities;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class TaskEntityImpl extends VariableScopeImpl implements TaskEntity {

    /**
     * Cached execution; it is filled on the first getExecution call that has a non-null execution
     * id and is not refreshed afterwards.
     */
    protected ExecutionEntity execution;
    /**
     * Cached links of this task; null until getIdentityLinks first runs.
     */
    protected IdentityLinkEntities identityLinks;

    public TaskEntityImpl() {
        super();
    }

    public TaskEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getEntityNumber() {
        return getString("entitynumber");
    }

    @Override
    public Long getProcessInstanceId() {
        return getLong("processinstanceid");
    }

    @Override
    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }

    @Override
    public Long getExecutionId() {
        return getLong("executionid");
    }

    @Override
    public String getTaskDefinitionKey() {
        return getString("taskdefinitionkey");
    }

    @Override
    public String getBusinessKey() {
        return getString("businesskey");
    }

    @Override
    public String getBillNo() {
        return getString("billno");
    }

    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public ExecutionEntity getExecution() {
        Long executionId = getExecutionId();
        // Loads only when nothing is cached and an id exists. With no executionid, it returns
        // whatever is cached, which starts as null.
        if (execution == null && executionId != null) {
            execution = Context.getCommandContext().getExecutionEntityManager().findById(executionId);
        }
        return execution;
    }

    @Override
    public String getSuspensionState() {
        return getString("suspensionstate");
    }

    @Override
    public void setSuspensionState(String suspensionState) {
        dynamicObject.set("suspensionstate", suspensionState);
    }

    @Override
    public boolean isDisplay() {
        return dynamicObject.getBoolean("isdisplay");
    }

    @Override
    public IdentityLinkEntities getIdentityLinks() {
        // Queries all links of this task by its id on first use only; links added to the store
        // later are not seen through this object.
        if (identityLinks == null) {
            identityLinks = new IdentityLinkEntities(
                    Context.getCommandContext().getIdentityLinkEntityManager().findIdentityLinksByTaskId(getId()));
        }
        return identityLinks;
    }

    /**
     * A task sees the variables of its execution.
     */
    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // Casts the execution to VariableScopeImpl; a task with no execution gets null as its
        // parent scope.
        return (VariableScopeImpl) getExecution();
    }

    @Override
    protected QFilter getScopeFilter() {
        // Selects this task's variable rows; initializeVariableRow sets the same taskid on new
        // rows so that they match this filter.
        return new QFilter("taskid", "=", getId());
    }

    @Override
    protected void initializeVariableRow(DynamicObject variable) {
        // Fills the task, execution and process instance ids of a new variable row; a row without
        // taskid would not meet getScopeFilter.
        variable.set("taskid", getId());
        variable.set("executionid", getExecutionId());
        variable.set("processinstanceid", getProcessInstanceId());
    }

    @Override
    public String getEventName() {
        return getString("eventname");
    }

    @Override
    public String getCategory() {
        return getString("category");
    }

    @Override
    public String getControl() {
        return getString("control");
    }

    @Override
    public String getProcessingPage() {
        return getString("processingpage");
    }

    @Override
    public String getProcessingMobilePage() {
        return getString("processingmobilepage");
    }

    @Override
    public Long getParentTaskId() {
        return getLong("parenttaskid");
    }

    @Override
    public boolean isFromHistory() {
        // Every object of this class is a running task.
        return false;
    }

    @Override
    public void setParentTaskId(Long parentTaskId) {
        dynamicObject.set("parenttaskid", parentTaskId);
    }

    @Override
    public TaskEntity getParentTaskInstance() {
        Long parentTaskId = getParentTaskId();
        // Not cached: each call asks the task manager again, and a null parent id returns null
        // without any query.
        return parentTaskId == null ? null : Context.getCommandContext().getTaskEntityManager().findById(parentTaskId);
    }

    @Override
    public List<Long> getParticipants() {
        List<Long> userIds = new ArrayList<>();
        // Keeps the links' order and lists a user twice when that user has two "participant"
        // links; links of any other type are skipped.
        for (IdentityLinkEntity link : getIdentityLinks()) {
            if ("participant".equals(link.getType())) {
                userIds.add(link.getUserId());
            }
        }
        return userIds;
    }

    @Override
    public Long getStarterId() {
        return getLong("starterid");
    }

    @Override
    public void setYzjGroupId(String yzjGroupId) {
        dynamicObject.set("yzjgroupid", yzjGroupId);
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startname");
    }

    @Override
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startnameformat");
    }

    @Override
    public String getValidateOperation() {
        return getString("validateoperation");
    }

    @Override
    public ILocaleString getCaptionPC() {
        return dynamicObject.getLocaleString("captionpc");
    }

    @Override
    public ILocaleString getCaptionMob() {
        return dynamicObject.getLocaleString("captionmob");
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityname");
    }

    /**
     * A running task is active unless it is suspended, by the engine or by hand.
     */
    @Override
    public boolean isActive() {
        // Only the two suspended codes are compared, so any other suspension state, including
        // null, counts as active.
        return !ManagementConstants.SUSPENDED.getStateCode().equals(getSuspensionState())
                && !ManagementConstants.CUSTOMSUSPEND.getStateCode().equals(getSuspensionState());
    }
}
