package kd.bos.workflow.engine.impl;

/**
 * A page of a query. The job queries that take one read every due job, so it holds nothing.
 */
public class Page {
}
