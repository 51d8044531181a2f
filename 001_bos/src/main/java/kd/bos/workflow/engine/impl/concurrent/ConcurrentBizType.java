package kd.bos.workflow.engine.impl.concurrent;

/**
 * The kinds of data the concurrent data service moves.
 */
public enum ConcurrentBizType {
    /**
     * A consumed event job goes from the running table to the history table.
     */
    BECCONSUMERTRANSFORM
}
