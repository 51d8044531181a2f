package kd.bos.workflow.engine.impl;

/**
 * A page of a query: its first row and size.
 */
public class Page {

    private final int firstResult;
    private final int maxResults;

    public Page(int firstResult, int maxResults) {
        this.firstResult = firstResult;
        this.maxResults = maxResults;
    }

    public int getFirstResult() {
        return firstResult;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
