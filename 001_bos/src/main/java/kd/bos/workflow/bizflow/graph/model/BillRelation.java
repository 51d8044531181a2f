package kd.bos.workflow.bizflow.graph.model;

/**
 * A relation between two bills of the bill relation graph.
 */
public class BillRelation {
}
