package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Marks a task for one user by a rule (entity "wf_ruletaskrelation"): suspended by hand, passed
 * on, coordinated, given priority, ...; the rule type names the rule and the mark is how the task
 * is flagged.
 */
public interface RuleTaskRelationEntity extends Entity {

    Long getTaskid();

    void setTaskid(Long taskid);

    /**
     * Marks are deleted by the task id, rule type and user id together, so all three must be set
     * on each mark.
     */
    void setRuletype(String ruletype);

    void setMarkid(Long markid);

    void setUserid(Long userid);

    void setCurrentSubject(ILocaleString currentSubject);

    void setProcinstId(Long procinstId);
}
