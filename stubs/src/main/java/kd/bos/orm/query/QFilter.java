// Stand-in for the platform (kd.bos): a filter on a field path. A path may pass references and
// entries; each entry is joined once, so filters through one entry must hold on the same row. A
// reference compares as its id and an empty one as 0.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private static final Object NONE = new Object();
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

    /** Whether the object passes with the joined entry rows; and / or apply from left to right. */
    private boolean test(DynamicObject row, Map<String, Object> joined) {
        List<Object> values = new ArrayList<>();
        collect(row, property, "", joined, values);
        boolean pass = values.stream().anyMatch(this::matches);
        for (Object[] n : nested) {
            pass = (Boolean) n[0] ? pass && ((QFilter) n[1]).test(row, joined) : pass || ((QFilter) n[1]).test(row, joined);
        }
        return pass;
    }

    /** Each entry is joined once: the object passes when one choice of a row per entry meets all filters. */
    public static boolean testAll(DynamicObject row, Collection<QFilter> filters) {
        return filters == null || join(row, filters.stream().filter(Objects::nonNull).collect(Collectors.toList()), new HashMap<>());
    }

    private static boolean join(DynamicObject row, List<QFilter> filters, Map<String, Object> joined) {
        for (QFilter f : filters) {
            Object[] entry = f.unjoined(row, joined);
            if (entry != null) {
                Collection<?> rows = (Collection<?>) entry[1];
                for (Object r : rows.isEmpty() ? Collections.singletonList(NONE) : rows) {
                    Map<String, Object> next = new HashMap<>(joined);
                    next.put((String) entry[0], r);
                    if (join(row, filters, next)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return filters.stream().allMatch(f -> f.test(row, joined));
    }

    /** The first entry on this filter's paths (or its nested ones) with no row joined yet: {path, rows}. */
    private Object[] unjoined(DynamicObject row, Map<String, Object> joined) {
        Object[] entry = collect(row, property, "", joined, new ArrayList<>());
        for (int i = 0; entry == null && i < nested.size(); i++) {
            entry = ((QFilter) nested.get(i)[1]).unjoined(row, joined);
        }
        return entry;
    }

    /** Collects the values on path through the joined rows; stops at an entry not joined and returns it. */
    private static Object[] collect(Object v, String path, String at, Map<String, Object> joined, List<Object> out) {
        if (v instanceof Collection) {
            if (!joined.containsKey(at)) {
                return new Object[]{at, v};
            }
            return joined.get(at) == NONE ? null : collect(joined.get(at), path, at, joined, out);
        } else if (path.isEmpty()) {
            out.add(v);
        } else if (v instanceof DynamicObject) {
            int dot = path.indexOf('.');
            String name = dot < 0 ? path : path.substring(0, dot);
            return collect(((DynamicObject) v).get(name), dot < 0 ? "" : path.substring(dot + 1), at + "." + name, joined, out);
        } else {
            out.add(null);
        }
        return null;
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
