package kd.bos.workflow.engine.impl.persistence.entity;

/**
 * A persistent object of the engine.
 */
public interface Entity {

    Long getId();

    void setId(Long id);
}
