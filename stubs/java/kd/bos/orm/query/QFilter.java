// Stand-in for the platform's query filter, evaluated over the in-memory store. A dotted property
// (person.name, entryentity.x) is followed through references and entry rows; a reference compares
// by its id; numbers and strings compare by value; "1 = 1" holds for every record.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();
    private String joinEntityPath;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** The filter picks which record of a joined entity a list shows; it removes none of the list's rows. */
    public void setJoinEntityPath(String path) {
        joinEntityPath = path;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[]{"or", filter});
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a record passes this filter and the filters joined to it, in their order. */
    public boolean test(DynamicObject row) {
        boolean result = joinEntityPath != null || testOwn(row);
        for (Object[] joined : nest) {
            boolean other = ((QFilter) joined[1]).test(row);
            result = "and".equals(joined[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        if ("=".equals(cp) && property.equals(String.valueOf(value)) && property.matches("\\d+")) {
            return true;
        }
        for (Object candidate : valuesAt(row, property)) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
            case "ftlike":
                // A like value here matches wherever its text appears, since every % is dropped
                // before a contains test: "ab%" also matches "xab". An SQL LIKE with "ab%" matches
                // only text that starts with ab.
                String pattern = String.valueOf(value).replace("%", "");
                return actual != null && String.valueOf(actual).contains(pattern);
            default:
                Integer order = compare(actual, value);
                if (order == null) {
                    return false;
                }
                return (">".equals(cp) && order > 0) || (">=".equals(cp) && order >= 0)
                        || ("<".equals(cp) && order < 0) || ("<=".equals(cp) && order <= 0);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? toList((long[]) value) : Arrays.asList(value);
        for (Object option : options) {
            if (same(actual, option)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> toList(long[] values) {
        List<Object> list = new ArrayList<>();
        for (long v : values) {
            list.add(v);
        }
        return list;
    }

    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    /** Value equality across the store's types: 1080, 1080L and "1080" are the same. */
    public static boolean same(Object left, Object right) {
        Integer order = compare(left, right);
        return order != null && order == 0;
    }

    public static Integer compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right ? 0 : null;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Date) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Every value a dotted path reaches: one per entry row where the path crosses an entry. */
    public static List<Object> valuesAt(Object node, String path) {
        List<Object> found = new ArrayList<>();
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                found.addAll(valuesAt(row, path));
            }
            return found;
        }
        if (!(node instanceof DynamicObject)) {
            found.add(null);
            return found;
        }
        DynamicObject record = (DynamicObject) node;
        int dot = path.indexOf('.');
        if (dot < 0 || record.containsProperty(path)) {
            found.add(record.get(path));
            return found;
        }
        return valuesAt(record.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] joined : nest) {
            text.append(' ').append(joined[0]).append(" (").append(joined[1]).append(')');
        }
        return text.toString();
    }
}
