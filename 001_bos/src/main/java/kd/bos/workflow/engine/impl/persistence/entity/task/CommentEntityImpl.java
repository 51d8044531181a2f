/*
 * Wraps one approval comment row of "wf_hicomment". Each setter writes one field of the underlying
 * dynamic object and each getter reads one back. The localized texts (message, assignee, result
 * name) are stored as ILocaleString beside plain ids and numbers. CommentEntityManagerImpl names
 * the same entity for loading and storing these rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class CommentEntityImpl extends AbstractEntity implements CommentEntity {

    public CommentEntityImpl() {
        // A new comment passes "wf_hicomment" to the base, the same name that
        // CommentEntityManagerImpl reports.
        super("wf_hicomment");
    }

    public CommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskid", taskId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    @Override
    public String getActivityId() {
        return getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userid", userId);
    }

    @Override
    public String getGroupId() {
        // Read as a string even though it holds a task id, so compare it with the parent task's id
        // as text, e.g. "1001", not as a number.
        return getString("groupid");
    }

    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set("groupid", groupId);
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set("resultnumber", resultNumber);
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set("decisiontype", decisionType);
    }

    @Override
    public void setMessage(ILocaleString message) {
        dynamicObject.set("message", message);
    }

    @Override
    public void setStep(int step) {
        dynamicObject.set("step", step);
    }

    @Override
    public void setTime(Date time) {
        dynamicObject.set("time", time);
    }

    @Override
    public String getSensitivefieldchange() {
        return getString("sensitivefieldchange");
    }

    /**
     * setAssignee and setResultName come from Comment rather than CommentEntity; they store
     * localized names next to the user id and the result number set above.
     */
    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set("resultname", resultName);
    }

    @Override
    public Long getTaskId() {
        return getLong("taskid");
    }
}
