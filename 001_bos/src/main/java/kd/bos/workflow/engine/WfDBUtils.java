package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Raw SQL helpers of the workflow database.
 */
public class WfDBUtils {

    private WfDBUtils() {
    }

    /**
     * Runs the SQL once per parameter row, batchCount rows at a time; returns the rows changed.
     */
    public static int executeBatch(String batchSql, List<Object[]> paramsList, Integer batchCount) {
        // A null or non-positive batchCount sends all rows as one batch; 250 rows with batchCount
        // 100 run as 100, 100 and 50; no rows run nothing and return 0.
        int size = batchCount == null || batchCount <= 0 ? paramsList.size() : batchCount;
        int changed = 0;
        for (int from = 0; from < paramsList.size(); from += size) {
            for (int count : DB.executeBatch(DBRoute.workflow, batchSql,
                    paramsList.subList(from, Math.min(from + size, paramsList.size())))) {
                changed += count;
            }
        }
        return changed;
    }
}
