// Stand-in for the host platform's data set: the rows of a finished query, read once in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.QFilter;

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

    /** The rest of the rows, sorted by the order clauses, such as "createdate desc". */
    public DataSet orderBy(String[] orderBys) {
        List<Row> all = new ArrayList<>();
        rows.forEachRemaining(all::add);
        Comparator<Row> cmp = null;
        for (String part : orderBys) {
            String[] words = part.trim().split("\\s+");
            Comparator<Row> c = (a, b) -> QFilter.order(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            all.sort(cmp);
        }
        return new DataSet(all);
    }

    /** The rest of the rows, by the value of the key field; a later row with the same key wins. */
    public HashTable toHashTable(String keyField) {
        HashTable table = new HashTable();
        rows.forEachRemaining(row -> table.put(row.get(keyField), row));
        return table;
    }

    /**
     * Joins the rest of the rows with the table's rows whose key equals the left field, adding the
     * table's fields; a left join keeps the rows without a match.
     */
    public HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean leftJoin) {
        List<Row> left = new ArrayList<>();
        rows.forEachRemaining(left::add);
        return new HashJoinDataSet(left, table, leftField, rightFields, leftJoin);
    }
}
