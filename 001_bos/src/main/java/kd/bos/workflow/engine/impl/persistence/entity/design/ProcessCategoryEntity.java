package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A category of the process tree; a leaf category holds the processes of one application.
 */
public interface ProcessCategoryEntity extends Entity {

    /**
     * The name in the current language.
     */
    void setName(String name);

    void setDescription(String description);

    void setNumber(String number);

    void setApplicationId(String applicationId);

    /**
     * A Boolean, so null can also be written; stored in "isleaf".
     */
    void setLeaf(Boolean leaf);
}
