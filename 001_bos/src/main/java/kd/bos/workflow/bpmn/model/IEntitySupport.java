package kd.bos.workflow.bpmn.model;

/**
 * A node that works on the bills of one entity.
 */
public interface IEntitySupport {

    /**
     * The entity is named by its number, not by an id.
     */
    String getEntityNumber();
}
