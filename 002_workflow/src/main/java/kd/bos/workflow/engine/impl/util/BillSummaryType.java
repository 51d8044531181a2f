package kd.bos.workflow.engine.impl.util;

/**
 * Where a bill summary configuration ("wf_mbillsummary_cfg") is used: the scene it names.
 */
public enum BillSummaryType {
    /**
     * name() gives "flowchartSummary", the exact text of the scene.
     */
    flowchartSummary
}
