/*
 * Immutable result of a skip check: the skip flag and an optional reason, both fixed when the
 * object is built.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Whether a node's new task is skipped, and why ("MeetSkipCondition", ...).
 */
public class SkipInfo {

    private final boolean skip;
    private final String skipReason;

    /**
     * Leaves the reason null, so callers of getSkipReason must allow for null.
     */
    public SkipInfo(boolean skip) {
        this(skip, null);
    }

    public SkipInfo(boolean skip, String skipReason) {
        this.skip = skip;
        this.skipReason = skipReason;
    }

    public boolean isSkip() {
        return skip;
    }

    public String getSkipReason() {
        return skipReason;
    }
}
