// Stand-in for the host platform's trace span: a named, timed piece of work; closing it logs its
// duration.
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(TraceSpan.class);

    private final String name;
    private final String tag;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name, String tag) {
        this.name = name;
        this.tag = tag;
    }

    @Override
    public void close() {
        LOG.debug(String.format("span %s [%s] took %s ms", name, tag, System.currentTimeMillis() - start));
    }
}
