// Stand-in for the host platform's hash join of a data set with a hash table: choose the left
// fields to keep, then finish to get the joined data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HashJoinDataSet {

    private final List<Row> left;
    private final HashTable table;
    private final String leftField;
    private final String[] rightFields;
    private final boolean leftJoin;
    private String[] leftFields;

    HashJoinDataSet(List<Row> left, HashTable table, String leftField, String[] rightFields, boolean leftJoin) {
        this.left = left;
        this.table = table;
        this.leftField = leftField;
        this.rightFields = rightFields;
        this.leftJoin = leftJoin;
    }

    public HashJoinDataSet selectLeftFields(String... fields) {
        this.leftFields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> joined = new ArrayList<>();
        for (Row row : left) {
            Row match = table.get(row.get(leftField));
            if (match == null && !leftJoin) {
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            if (leftFields == null) {
                values.putAll(row.toMap());
            } else {
                for (String f : leftFields) {
                    values.put(f, row.get(f));
                }
            }
            for (String f : rightFields) {
                values.put(f, match == null ? null : match.get(f));
            }
            joined.add(new Row(values));
        }
        return new DataSet(joined);
    }
}
