package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A flag tasks can carry in the task lists, by its number, in a category (entity "wf_taskmark").
 */
public interface TaskMarkEntity extends Entity {

    /**
     * The number is the key getTaskMarkEntityByNumber looks a mark up by.
     */
    void setNumber(String number);

    void setName(ILocaleString name);

    void setCategorynumber(String categorynumber);

    void setCategoryname(ILocaleString categoryname);
}
