package kd.bos.workflow.engine.management.batchsetting;

/**
 * Sets properties in batch on the processes of one kind of configuration scheme.
 */
public interface IPropertiesBatchSetter {
}
