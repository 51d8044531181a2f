package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * Turns the filters of a list into a SQL condition with parameters, by the columns of the list's
 * fields.
 */
public class BuildQfilterUtil {

    private static final Log logger = LogFactory.getLog(BuildQfilterUtil.class);

    private static final List<String> COMPARES = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like",
            "not like");

    private BuildQfilterUtil() {
    }

    /**
     * The condition of the filters, all of which must hold, as the key, and its parameters in
     * order, as the value; it starts with " where " (withWhere) or with " and ", to be added to a
     * where clause. A filter on a field that has no column (itself or a filter joined to it) is
     * left out. Empty when no filter is left.
     */
    public static Map<String, List<Object>> getFilterSql(List<QFilter> filters, Map<String, String> fieldColumns,
            Boolean withWhere) {
        List<Object> params = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            // Each filter gathers its parameters separately, so those of a filter left out partway
            // never reach params.
            List<Object> filterParams = new ArrayList<>();
            String condition = toSql(filter, fieldColumns, filterParams);
            if (condition == null) {
                logger.info("filter left out, a field has no column: " + filter);
                continue;
            }
            conditions.add(condition);
            params.addAll(filterParams);
        }
        Map<String, List<Object>> ret = new HashMap<>(1);
        if (!conditions.isEmpty()) {
            // E.g. filters a = 1 and b in (2, 3), with columns a and b, give " where a = ? and b
            // in (?,?)" with [1, 2, 3].
            ret.put((Boolean.TRUE.equals(withWhere) ? " where " : " and ") + String.join(" and ", conditions), params);
        }
        return ret;
    }

    /**
     * The filter and those joined to it (AND binds tighter than OR, as in SQL); null when a field
     * has no column.
     */
    private static String toSql(QFilter filter, Map<String, String> fieldColumns, List<Object> params) {
        String self = compareSql(filter, fieldColumns, params);
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        // A missing column on the filter itself drops it along with every filter joined to it.
        if (self == null || nests.isEmpty()) {
            return self;
        }
        // The parentheses keep an "or" inside from leaking into the " and " that joins the
        // filters, e.g. "(a = ? or b = ?)".
        StringBuilder sb = new StringBuilder("(").append(self);
        for (QFilter.QFilterNest nest : nests) {
            String nested = toSql(nest.getFilter(), fieldColumns, params);
            if (nested == null) {
                // One joined filter without a column drops the whole group.
                return null;
            }
            sb.append(nest.isAnd() ? " and " : " or ").append(nested);
        }
        return sb.append(')').toString();
    }

    private static String compareSql(QFilter filter, Map<String, String> fieldColumns, List<Object> params) {
        String column = fieldColumns.get(filter.getProperty());
        if (column == null && filter.getProperty() != null) {
            // Falls back to the property in lower case.
            column = fieldColumns.get(filter.getProperty().toLowerCase());
        }
        if (column == null) {
            return null;
        }
        String cp = filter.getCP();
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            // No parameter is added for these.
            return column + " " + cp;
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = values(filter.getValue());
            if (values.isEmpty()) {
                // "in ()" is not valid SQL, so an empty list gives a condition that never holds
                // ("in") or always holds ("not in").
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            List<String> marks = new ArrayList<>();
            for (Object value : values) {
                marks.add("?");
                params.add(value);
            }
            // One ? per value; e.g. three values give "c in (?,?,?)".
            return column + " " + cp + " (" + String.join(",", marks) + ")";
        }
        // only the known compare operators go into the SQL text
        if (!COMPARES.contains(cp)) {
            throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
        params.add(filter.getValue());
        return column + " " + cp + " ?";
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        // A single value becomes a one-item list and null an empty one, which "in" turns into "1 =
        // 0".
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }
}
