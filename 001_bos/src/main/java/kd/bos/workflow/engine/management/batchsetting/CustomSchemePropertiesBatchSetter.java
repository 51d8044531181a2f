package kd.bos.workflow.engine.management.batchsetting;

/**
 * Sets properties in batch on custom schemes, which hold patches of their parent's graph.
 */
public class CustomSchemePropertiesBatchSetter implements IPropertiesBatchSetter {
}
