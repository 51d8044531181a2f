// Stand-in for the host platform's data set: the rows of a finished query, read once in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<Row> rows;
    private final boolean empty;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
        this.empty = rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    /** The rest of this data set's rows followed by the other's. */
    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>();
        rows.forEachRemaining(all::add);
        other.forEach(all::add);
        return new DataSet(all);
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public void close() {
        // the rows are in memory: nothing to release
    }
}
