package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * The execution of a pre-computation of a process: it walks the process without persisting.
 */
public class PreComputatorExecutionEntityImpl extends ExecutionEntityImpl {
}
