package kd.bos.workflow.engine.impl.persistence.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A persistent object of the engine: its state is a dynamic object of its entity number.
 */
public interface Entity {

    Long getId();

    void setId(Long id);

    DynamicObject getDynamicObject();
}
