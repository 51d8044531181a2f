package kd.bos.workflow.api.constants;

/**
 * Kinds of processes, by the name stored as a process instance's "processtype": approval flows and
 * business flows.
 */
public enum ProcessType {
    /**
     * The constant names are the stored values, so renaming one no longer matches existing data.
     */
    AuditFlow, BizFlow
}
