// Stand-in for the host platform's query filter: a property, a compare operator and a value, with
// nested filters joined by AND/OR (AND binds tighter, as in SQL), evaluated in memory against
// map-backed entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.DataStore;

/**
 * Evaluates a filter against one entity in memory: test runs this filter's own check and then
 * folds in the nested filters, testSelf reads every value the property path yields from DataStore,
 * and compare applies the operator through equal, order, in and like. A path yielding several
 * values matches if any one does, and one yielding none is compared as null. Numbers, dates,
 * booleans, locale strings and entity references are first brought to a common BigDecimal or text
 * form.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<String> nestOps = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nestOps.add("and");
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nestOps.add("or");
        nests.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    /** The compare operator, lower case. */
    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, in order; the flag is not used here (only direct nests are kept). */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> ret = new ArrayList<>();
        for (int i = 0; i < nests.size(); i++) {
            ret.add(new QFilterNest(nestOps.get(i), nests.get(i)));
        }
        return ret;
    }

    /** Changes the property in place. */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** Changes the compare operator in place. */
    public void __setCP(String cp) {
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
    }

    /** Changes the value in place. */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** A filter joined to another, by AND or OR. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Whether the entity meets this filter and its nested filters. */
    public boolean test(DynamicObject obj) {
        // Runs of AND filters are gathered into a group, and each OR closes the group into any.
        // For "A or B and C": group starts as A; the OR sets any to A and group to B; the AND sets
        // group to B and C. The result is A or (B and C).
        boolean any = false;
        boolean group = testSelf(obj);
        for (int i = 0; i < nests.size(); i++) {
            boolean next = nests.get(i) == null || nests.get(i).test(obj);
            if ("and".equals(nestOps.get(i))) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    /** Whether the entity meets every filter of the array (null entries are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        if (property == null) {
            return true;
        }
        List<Object> actual = DataStore.values(obj, property);
        if (actual.isEmpty()) {
            actual.add(null);
        }
        for (Object a : actual) {
            if (compare(a)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
            case "==":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "match":
                return actual != null && value != null
                        && Arrays.asList(text(actual).split(",")).contains(text(value));
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object v : values(value)) {
            if (equal(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String regex = text(value).replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", ".");
        return text(actual).matches("(?s)" + regex);
    }

    private static String text(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(text(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return text(a).equals(text(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value);
        for (int i = 0; i < nests.size(); i++) {
            sb.append(' ').append(nestOps.get(i)).append(" (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }
}
