// Stand-in for the platform's QFilter: a filter (property, operator, value) with and/or links, evaluated in memory.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import host.DataValues;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> links = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            links.add(new Object[]{Boolean.TRUE, other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            links.add(new Object[]{Boolean.FALSE, other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Whether the object satisfies this filter and its links, taken left to right. */
    public boolean matches(DynamicObject obj) {
        boolean result = test(obj);
        for (Object[] link : links) {
            boolean isAnd = (Boolean) link[0];
            QFilter f = (QFilter) link[1];
            result = isAnd ? (result && f.matches(obj)) : (result || f.matches(obj));
        }
        return result;
    }

    /** Whether every filter of the array holds (null filters and a null array hold). */
    public static boolean matchesAll(QFilter[] filters, DynamicObject obj) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.matches(obj)) {
                return false;
            }
        }
        return true;
    }

    private boolean test(DynamicObject obj) {
        if (property.isEmpty()) {
            return true;
        }
        for (Object actual : DataValues.pathValues(obj, property)) {
            if (testOne(DataValues.plain(actual))) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object actual) {
        switch (cp) {
            case "=":
                return value == null ? actual == null : DataValues.same(actual, value);
            case "!=":
            case "<>":
                return actual != null && !DataValues.same(actual, value);
            case ">":
                return actual != null && value != null && DataValues.compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && DataValues.compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && DataValues.compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && DataValues.compare(actual, value) <= 0;
            case "in":
                return actual != null && inValues(actual);
            case "not in":
                return actual != null && !inValues(actual);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "like":
                return actual != null && value != null && like(actual.toString(), value.toString());
            case "not like":
                return actual != null && value != null && !like(actual.toString(), value.toString());
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object v : DataValues.asValueList(value)) {
            if (v != null && DataValues.same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] link : links) {
            sb.append((Boolean) link[0] ? " and " : " or ").append(link[1]);
        }
        return sb.append(')').toString();
    }
}
