/*
 * Wraps one "wf_hiparticipant" row, a user's part in a task, and maps each accessor to one field
 * of the wrapped dynamic object. The setters write the user, the names, the owner, the transfer
 * opinion, the read time and the priority. The getters read the type and the task, delegate and
 * user ids. HistoricIdentityLinkEntityManagerImpl names this class as its managed class and
 * queries the same taskid, userid and type fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricIdentityLinkEntityImpl extends AbstractEntity implements HistoricIdentityLinkEntity {

    public HistoricIdentityLinkEntityImpl() {
        // A new row gets its entity name here, the same name the manager's getEntityName returns.
        super("wf_hiparticipant");
    }

    public HistoricIdentityLinkEntityImpl(DynamicObject dynamicObject) {
        // Wraps an existing dynamic object; no field is set here.
        super(dynamicObject);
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
    public String getType() {
        return getString("type");
    }

    @Override
    public Long getTaskId() {
        return getLong("taskid");
    }

    @Override
    public Long getDelegateId() {
        return getLong("delegateid");
    }

    @Override
    public Long getUserId() {
        return getLong("userid");
    }
}
