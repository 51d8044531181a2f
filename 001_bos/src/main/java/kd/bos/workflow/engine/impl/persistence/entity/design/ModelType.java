package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * The kinds of process model.
 */
public enum ModelType {
    /**
     * Model types are stored as these names in text, so renaming a constant leaves stored models
     * with an unknown type.
     */
    AuditFlow, BizFlow, NoCodeFlow
}
