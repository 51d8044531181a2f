// Stand-in for the host platform's tracer: starts trace spans, kept in process.
package kd.bos.trace;

public class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String name, String tag) {
        return new TraceSpan(name, tag);
    }
}
