package kd.bos.workflow.engine.management.batchsetting;

/**
 * Sets properties in batch on default schemes, which hold whole graphs.
 */
public class DefaultSchemePropertiesBatchSetter implements IPropertiesBatchSetter {
}
