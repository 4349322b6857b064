// Stand-in helper for the platform's data layer: value conversion, comparison and property paths shared by the in-memory ORM stand-ins.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class DataValues {

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM"};

    private DataValues() {
    }

    /** A reference value stands for its primary key. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    public static boolean isBlank(Object v) {
        return v == null || (v instanceof CharSequence && v.toString().trim().isEmpty());
    }

    public static Long toLongOrNull(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static BigDecimal toBigDecimalOrNull(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String p : DATE_PATTERNS) {
            if (s.length() != p.replace("'", "").length()) {
                continue;
            }
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        return null;
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof CharSequence) {
            String s = v.toString().trim();
            return !s.isEmpty() && s.matches("[-+]?\\d+(\\.\\d+)?");
        }
        return false;
    }

    /** Equality as the ORM compares: numbers numerically, dates by time, booleans as 1/0, else text. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Ordering for filters and order-by; nulls first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toBigDecimalOrNull(a).compareTo(toBigDecimalOrNull(b));
        }
        if (a instanceof Date || b instanceof Date || a instanceof LocalDate || b instanceof LocalDate
                || a instanceof LocalDateTime || b instanceof LocalDateTime) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimalOrNull(a).compareTo(toBigDecimalOrNull(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Every value reached by a property path such as "org.id" or "entryentity.field": references are
     * walked, entry collections fan out. A literal dotted key on a flat row wins. Empty fan-out gives [null].
     */
    public static List<Object> pathValues(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim(), out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur == null) {
            out.add(null);
            return;
        }
        if (cur instanceof Collection) {
            for (Object o : (Collection<?>) cur) {
                collect(o, path, out);
            }
            return;
        }
        if (cur instanceof Map && !(cur instanceof DynamicObject)) {
            Map<?, ?> m = (Map<?, ?>) cur;
            int dot = path.indexOf('.');
            if (m.containsKey(path) || dot < 0) {
                out.add(m.get(path));
            } else {
                collect(m.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            // a bare id standing for a reference: only its id can be read
            out.add("id".equals(path) ? cur : null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        int dot = path.indexOf('.');
        if (dot < 0 || d.hasOwnProperty(path)) {
            Object v = d.get(path);
            if (v instanceof Collection) {
                // a multi-value field read as a whole: each element counts
                Collection<?> c = (Collection<?>) v;
                if (c.isEmpty()) {
                    out.add(null);
                }
                for (Object o : c) {
                    out.add(o);
                }
            } else {
                out.add(v);
            }
            return;
        }
        collect(d.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    public static List<Object> asValueList(Object value) {
        if (value == null) {
            return Collections.singletonList(null);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            Collections.addAll(l, (Object[]) value);
            return l;
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        if (value instanceof int[]) {
            List<Object> l = new ArrayList<>();
            for (int x : (int[]) value) {
                l.add(x);
            }
            return l;
        }
        return Collections.singletonList(value);
    }
}
