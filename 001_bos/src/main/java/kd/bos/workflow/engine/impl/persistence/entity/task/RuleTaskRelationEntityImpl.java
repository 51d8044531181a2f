/*
 * Wraps one "wf_ruletaskrelation" row. It writes the task, rule type, mark, user, subject and
 * process instance into named fields of the dynamic object; of these, only the task id is read
 * back here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class RuleTaskRelationEntityImpl extends AbstractEntity implements RuleTaskRelationEntity {

    public RuleTaskRelationEntityImpl() {
        // Unlike the constructors of the other entities here, this no-argument constructor passes
        // no entity name to the base.
        super();
    }

    public RuleTaskRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Long getTaskid() {
        return getLong("taskid");
    }

    @Override
    public void setTaskid(Long taskid) {
        dynamicObject.set("taskid", taskid);
    }

    @Override
    public void setRuletype(String ruletype) {
        dynamicObject.set("ruletype", ruletype);
    }

    @Override
    public void setMarkid(Long markid) {
        dynamicObject.set("markid", markid);
    }

    @Override
    public void setUserid(Long userid) {
        dynamicObject.set("userid", userid);
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        dynamicObject.set("currentsubject", currentSubject);
    }

    @Override
    public void setProcinstId(Long procinstId) {
        dynamicObject.set("procinstid", procinstId);
    }
}
