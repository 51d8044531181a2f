/*
 * Wraps one row of the "wf_participant" entity, which links a user to a task. Each getter reads a
 * named field of the underlying dynamic object and each setter writes one, so this class keeps no
 * state of its own. Rows come from IdentityLinkEntityManagerImpl's queries. TaskEntityImpl reads
 * them and keeps the links whose type is "participant" as the task's handlers.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity {

    public IdentityLinkEntityImpl() {
        // A new link passes the entity name "wf_participant" to the base, the same name that
        // IdentityLinkEntityManagerImpl reports.
        super("wf_participant");
    }

    /**
     * Wraps a dynamic object that already exists instead of starting a new row.
     */
    public IdentityLinkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getType() {
        // The link's kind. TaskEntityImpl.getParticipants compares it with "participant", so a
        // user whose link has any other text stays out of that list.
        return getString("type");
    }

    @Override
    public Long getUserId() {
        return getLong("userid");
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userid", userId);
    }

    @Override
    public void setUserName(ILocaleString userName) {
        dynamicObject.set("username", userName);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("usernameformatter", userNameFormatter);
    }

    @Override
    public Long getOwnerId() {
        return getLong("ownerid");
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerid", ownerId);
    }

    @Override
    public void setTransferOpinion(ILocaleString transferOpinion) {
        dynamicObject.set("transferopinion", transferOpinion);
    }

    @Override
    public void setReadTime(Date readTime) {
        dynamicObject.set("readtime", readTime);
    }

    @Override
    public void setPriority(int priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setParenttaskid(Long parentTaskId) {
        dynamicObject.set("parenttaskid", parentTaskId);
    }

    @Override
    public ILocaleString getUserName() {
        return dynamicObject.getLocaleString("username");
    }

    @Override
    public Long getTaskId() {
        return getLong("taskid");
    }

    @Override
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("usernameformatter");
    }

    @Override
    public String getTrustName() {
        return getString("trustname");
    }

    @Override
    public ILocaleString getTransferOpinion() {
        return dynamicObject.getLocaleString("transferopinion");
    }
}
