// Stand-in for the platform (kd.bos): a filter on a field path. A path may pass references and
// entries ("orgentry.org.id" matches when any entry row does); a reference compares as its id and an
// empty one as 0.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a whole object passes; and / or apply from left to right. */
    public boolean test(DynamicObject row) {
        List<Object> values = new ArrayList<>();
        collect(row, property, values);
        boolean pass = values.stream().anyMatch(this::matches);
        for (Object[] n : nested) {
            pass = (Boolean) n[0] ? pass && ((QFilter) n[1]).test(row) : pass || ((QFilter) n[1]).test(row);
        }
        return pass;
    }

    public static boolean testAll(DynamicObject row, Collection<QFilter> filters) {
        return filters == null || filters.stream().allMatch(f -> f == null || f.test(row));
    }

    private static void collect(Object v, String path, List<Object> out) {
        if (v instanceof Collection) {
            ((Collection<?>) v).forEach(item -> collect(item, path, out));
        } else if (path.isEmpty()) {
            out.add(v);
        } else if (v instanceof DynamicObject) {
            int dot = path.indexOf('.');
            collect(((DynamicObject) v).get(dot < 0 ? path : path.substring(0, dot)), dot < 0 ? "" : path.substring(dot + 1), out);
        } else {
            out.add(null);
        }
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case "in":
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return items.stream().anyMatch(x -> compare(v, x) == 0);
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    /** Numbers (and booleans as 1 / 0) compare by value, dates by time, anything else as text. */
    public static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            BigDecimal nx = num(x);
            BigDecimal ny = num(y);
            if (nx != null && ny != null) {
                return nx.compareTo(ny);
            }
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        if (x == null || y == null) {
            return x == y ? 0 : x == null ? -1 : 1;
        }
        return x.toString().compareTo(y.toString());
    }

    private static Object norm(Object v) {
        Object o = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return o instanceof Number ? new BigDecimal(o.toString()) : o;
    }

    private static BigDecimal num(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return v == null ? BigDecimal.ZERO : (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
