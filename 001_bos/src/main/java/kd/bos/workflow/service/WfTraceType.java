package kd.bos.workflow.service;

/**
 * What the current thread is doing for the workflow: the kind of trace and whether it runs a test.
 */
public class WfTraceType {

    private static final ThreadLocal<WfTraceType> CURRENT = new ThreadLocal<>();

    private String traceType;
    private boolean testing;

    public static WfTraceType get() {
        return CURRENT.get();
    }

    public static WfTraceType getOrCreate() {
        WfTraceType trace = CURRENT.get();
        if (trace == null) {
            trace = new WfTraceType();
            CURRENT.set(trace);
        }
        return trace;
    }

    public String getTraceType() {
        return traceType;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }
}
