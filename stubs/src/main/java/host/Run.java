// The start, standing in for the platform that hosts the project's code: seeds data from a run file, calls one entry method
// (or a list of steps), prints.
package host;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.util.CacheUtil;

public final class Run {

    private Run() {
    }

    /** args[0]: run file. Prints the result, the HTTP response if one was shaped, and the rows named in "print". */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: host.Run <run-file.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        int code = 0;
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            RunResult r = run(text);
            out.put("result", toJsonValue(r.result));
        } catch (RuntimeException e) {
            code = 1;
            Throwable t = e.getCause() != null && e.getMessage() != null && e.getMessage().startsWith(FAILED) ? e.getCause() : e;
            t.printStackTrace();
            out.put("error", t.toString());
        }
        ServiceApiContext.Response response = ServiceApiContext.getResponse();
        if (response.getHttpStatus() != 0 || !response.getResponseHeaders().isEmpty()) {
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("status", response.getHttpStatus());
            resp.put("headers", response.getResponseHeaders());
            out.put("response", resp);
        }
        JSONObject file = parse(text);
        JSONArray print = file.getJSONArray("print");
        if (print != null) {
            for (Object name : print) {
                out.put(String.valueOf(name), rowsOf(String.valueOf(name)));
            }
        }
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
        ProviderServer.stop();
        System.exit(code);
    }

    private static final String FAILED = "entry call failed: ";

    /** Clears the stores, starts the provider server, seeds the run file's data, calls its entry and returns the result. */
    public static RunResult run(String runFileJson) {
        EntityStore.clear();
        Sql.clear();
        CodeRuleServiceHelper.clear();
        CacheUtil.clear();
        ServiceApiContext.reset();
        String base = ProviderServer.start();
        JSONObject file = parse(months(runFileJson.replace("${server}", base)));

        JSONObject ctx = file.getJSONObject("context");
        if (ctx == null) {
            ctx = new JSONObject();
        }
        RequestContext.set(ctx.getLongValue("userId"));

        JSONObject entities = file.getJSONObject("entities");
        if (entities != null) {
            for (Map.Entry<String, Object> e : entities.entrySet()) {
                for (Object row : asArray(e.getValue())) {
                    EntityStore.put(e.getKey(), toDynamicObject(e.getKey(), (JSONObject) row));
                }
            }
        }
        JSONObject tables = file.getJSONObject("tables");
        if (tables != null) {
            for (Map.Entry<String, Object> e : tables.entrySet()) {
                for (Object row : asArray(e.getValue())) {
                    insert(e.getKey(), (JSONObject) row);
                }
            }
        }

        if (file.get("entry") instanceof JSONArray) {
            return new RunResult(steps(file.getJSONArray("entry")));
        }
        JSONObject entry = file.getJSONObject("entry");
        if (entry == null) {
            return new RunResult(null);
        }
        JSONArray args = entry.getJSONArray("args");
        if (args == null) {
            args = new JSONArray();
        }
        return new RunResult(call(entry.getString("class"), entry.getString("method"), args));
    }

    private static final Pattern MONTH_REF = Pattern.compile("\\$\\{month(end)?:(-?\\d+)}");

    /** ${month:N} is the first day of the month N months from today (yyyy-MM-dd), ${monthend:N} its last day. */
    private static String months(String text) {
        Matcher m = MONTH_REF.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            YearMonth month = YearMonth.now().plusMonths(Long.parseLong(m.group(2)));
            m.appendReplacement(out, (m.group(1) == null ? month.atDay(1) : month.atEndOfMonth()).toString());
        }
        m.appendTail(out);
        return out.toString();
    }

    private static final Pattern RESULT_REF = Pattern.compile("\\$\\{result(?::([^}]+))?}");

    /**
     * "entry" as an array of steps run in order: a call {class, method, args} or {"get": url} (the user's browser:
     * no redirect followed, gives the Location header or else the body). In a string (also within an object or array
     * arg) or url, ${result} is the previous step's result as text and ${result:NAME} a part of it: the JSON field
     * NAME (a dotted path) of a JSON object result, else the URL-decoded query parameter NAME. A step that refers to
     * the result of a step that gave none is not run, nor those after it.
     */
    private static Object steps(JSONArray steps) {
        Object result = null;
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (i > 0 && result == null && step.toJSONString().contains("${result")) {
                System.err.println("step " + (i + 1) + " not run: step " + i + " gave no result to refer to");
                return null;
            }
            String previous = result == null ? "" : result instanceof String ? (String) result
                    : JSON.toJSONString(toJsonValue(result));
            if (step.containsKey("get")) {
                result = get(fill(step.getString("get"), previous));
                continue;
            }
            JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
            result = call(step.getString("class"), step.getString("method"), (JSONArray) fillAll(args, previous));
        }
        return result;
    }

    private static Object fillAll(Object v, String previous) {
        if (v instanceof String) {
            return fill((String) v, previous);
        }
        if (v instanceof JSONObject) {
            ((JSONObject) v).entrySet().forEach(e -> e.setValue(fillAll(e.getValue(), previous)));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, fillAll(a.get(i), previous));
            }
        }
        return v;
    }

    private static String fill(String text, String previous) {
        Matcher m = RESULT_REF.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String v = m.group(1) == null ? previous
                    : previous.startsWith("{") ? field(previous, m.group(1)) : queryParam(previous, m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String field(String json, String path) {
        Object v = JSON.parseObject(json);
        for (String key : path.split("\\.")) {
            Object in = v;
            v = null;
            if (in instanceof JSONObject) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) in).entrySet()) {
                    // a key as written in the text (a map of ids has number keys)
                    v = key.equals(String.valueOf(e.getKey())) ? e.getValue() : v;
                }
            }
        }
        if (v == null) {
            throw new IllegalArgumentException("no field " + path + " in " + json);
        }
        return v instanceof String ? (String) v : JSON.toJSONString(v);
    }

    private static String queryParam(String url, String name) {
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int i = pair.indexOf('=');
            if (URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8).equals(name)) {
                return i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("no query parameter " + name + " in " + url);
    }

    private static String get(String url) {
        try {
            HttpResponse<String> r = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
            return r.headers().firstValue("Location").orElse(r.body());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("GET " + url + " failed: " + e, e);
        }
    }

    private static JSONObject parse(String text) {
        return JSON.parseObject(text, Feature.OrderedField);
    }

    private static List<Object> asArray(Object v) {
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        List<Object> one = new ArrayList<>();
        if (v != null) {
            one.add(v);
        }
        return one;
    }

    // ---- seeding -------------------------------------------------------------------------------------------

    /** JSON object -> DynamicObject: nested objects become nested DynamicObjects, arrays of objects collections. */
    static DynamicObject toDynamicObject(String entityName, JSONObject json) {
        Object named = json.get(DynamicObject.ENTITY_KEY);
        DynamicObject obj = new DynamicObject(named != null ? named.toString() : entityName);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if ("id".equals(key) && v != null && !(v instanceof JSONObject) && !(v instanceof JSONArray)
                    && !v.toString().trim().isEmpty()) {
                obj.set(key, new BigDecimal(v.toString().trim()).longValue());
            } else {
                obj.set(key, toPropertyValue(key, v));
            }
        }
        return obj;
    }

    private static Object toPropertyValue(String key, Object v) {
        if (v instanceof JSONObject) {
            return toDynamicObject(key, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            boolean objects = !arr.isEmpty();
            for (Object o : arr) {
                objects &= o instanceof JSONObject;
            }
            if (objects || arr.isEmpty()) {
                DynamicObjectCollection col = new DynamicObjectCollection(key);
                for (Object o : arr) {
                    col.add(toDynamicObject(key, (JSONObject) o));
                }
                return col;
            }
            return new ArrayList<>(arr);
        }
        return v;
    }

    private static void insert(String table, JSONObject row) {
        if (row.isEmpty()) {
            return;
        }
        List<String> cols = new ArrayList<>(row.keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        try (PreparedStatement ps = Sql.connection().prepareStatement(sql.toString())) {
            for (int i = 0; i < cols.size(); i++) {
                Object v = row.get(cols.get(i));
                if (v instanceof JSONObject || v instanceof JSONArray) {
                    v = JSON.toJSONString(v);
                }
                ps.setObject(i + 1, v);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot seed table " + table + ": " + e.getMessage(), e);
        }
    }

    // ---- the call ------------------------------------------------------------------------------------------

    /** The project's own classes: the only ones the platform starts, so no run file calls the host's (e.g. host.*). */
    private static final String ENTRY_PACKAGE = "kd.taxc.tsate.";

    private static Object call(String className, String methodName, JSONArray args) {
        Method method;
        Class<?> type;
        if (className == null || !className.startsWith(ENTRY_PACKAGE)) {
            throw new IllegalArgumentException("not an entry class of the project (" + ENTRY_PACKAGE + "*): " + className);
        }
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("entry class not found: " + className, e);
        }
        method = findMethod(type, methodName, args.size());
        if (method == null) {
            throw new IllegalArgumentException("entry " + className + " has no method " + methodName + " with "
                    + args.size() + " parameters");
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        try {
            method.setAccessible(true);
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                target = ctor.newInstance();
            }
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(FAILED + cause, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + className + "." + methodName + ": " + e, e);
        }
    }

    private static Method findMethod(Class<?> type, String name, int count) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == count && !m.isBridge()) {
                    return m;
                }
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count) {
                return m;
            }
        }
        return null;
    }

    /** A JSON value turned into the parameter type. */
    static Object convert(Object v, Type type) {
        Class<?> raw = rawClass(type);
        if (v == null) {
            if (raw == boolean.class) {
                return false;
            }
            if (raw.isPrimitive()) {
                return convert(0, type);
            }
            return null;
        }
        if (raw == String.class) {
            return v instanceof JSONObject || v instanceof JSONArray ? JSON.toJSONString(v) : v.toString();
        }
        if (v instanceof JSONObject && ((JSONObject) v).get("$class") != null) {
            // a bean of a subclass of the parameter type (e.g. a task message handed to its consumer), as a queue hands it
            return beanOf((JSONObject) v, raw);
        }
        if (raw == JSONObject.class) {
            return v instanceof JSONObject ? v : JSON.parseObject(v.toString(), Feature.OrderedField);
        }
        if (raw == JSONArray.class) {
            return v instanceof JSONArray ? v : JSON.parseArray(v.toString());
        }
        if (raw == DynamicObject.class) {
            return toEntryObject(v);
        }
        if (raw == DynamicObject[].class) {
            List<Object> items = asArray(v);
            DynamicObject[] arr = new DynamicObject[items.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = toEntryObject(items.get(i));
            }
            return arr;
        }
        if (raw == DynamicObjectCollection.class) {
            DynamicObjectCollection col = new DynamicObjectCollection();
            for (Object o : asArray(v)) {
                col.add(toEntryObject(o));
            }
            return col;
        }
        if (raw == Object.class) {
            return v;
        }
        if (raw == Date.class) {
            Date d = DataValues.toDate(v);
            if (d == null) {
                throw new IllegalArgumentException("not a date: " + v);
            }
            return d;
        }
        if (raw.isEnum() && !(v instanceof JSONObject)) {
            for (Object c : raw.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(v.toString())) {
                    return c;
                }
            }
            throw new IllegalArgumentException("no " + raw.getName() + " constant " + v);
        }
        if (raw.isArray() && raw.getComponentType().isPrimitive()) {
            List<Object> items = asArray(v);
            Object arr = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(arr, i, convert(items.get(i), raw.getComponentType()));
            }
            return arr;
        }
        // numbers, booleans, maps, lists and sets (with their generic element types), beans
        return JSON.parseObject(JSON.toJSONString(v), type, Feature.OrderedField);
    }

    private static Object beanOf(JSONObject json, Class<?> raw) {
        Class<?> c;
        try {
            c = Class.forName(json.getString("$class"));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + json.getString("$class"), e);
        }
        if (!raw.isAssignableFrom(c)) {
            throw new IllegalArgumentException(c.getName() + " is not a " + raw.getName());
        }
        JSONObject fields = new JSONObject(json);
        fields.remove("$class");
        return JSON.parseObject(fields.toJSONString(), c, Feature.OrderedField);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    /**
     * A DynamicObject argument: {"$entity":"x","id":1} alone names a stored row (the live row is passed);
     * any other object is built as given (entity name from "$entity"). A bare number or text is an id of no entity.
     */
    private static DynamicObject toEntryObject(Object v) {
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            Object entity = json.get(DynamicObject.ENTITY_KEY);
            if (entity != null && json.size() == 2 && json.containsKey("id")) {
                DynamicObject stored = EntityStore.byId(entity.toString(), json.get("id"));
                if (stored != null) {
                    return stored;
                }
            }
            return toDynamicObject(entity == null ? null : entity.toString(), json);
        }
        throw new IllegalArgumentException("a DynamicObject argument must be a JSON object: " + v);
    }

    // ---- printing ------------------------------------------------------------------------------------------

    /** Rows of an SQL table (if the database has one by that name), else of the entity. */
    static List<Object> rowsOf(String name) {
        List<Object> out = new ArrayList<>();
        Connection c = Sql.connection();
        if (tableExists(c, name)) {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + name)) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    out.add(row);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read table " + name + ": " + e.getMessage(), e);
            }
            return out;
        }
        for (DynamicObject row : EntityStore.rows(name)) {
            out.add(toJsonValue(row));
        }
        return out;
    }

    private static boolean tableExists(Connection c, String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return false;
        }
        try (PreparedStatement ps = c.prepareStatement(
                "select count(*) from information_schema.tables where table_schema = 'PUBLIC' and upper(table_name) = ?")) {
            ps.setString(1, name.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /** A value made printable: DynamicObjects as objects (entity rows nested to a few levels), collections as arrays. */
    static Object toJsonValue(Object v) {
        return toJsonValue(v, 0);
    }

    private static Object toJsonValue(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (depth > 4) {
                return d.getPkValue();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (String key : d.getPropertyNames()) {
                m.put(key, toJsonValue(d.get(key), depth + 1));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(toJsonValue(o, depth + 1));
            }
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) v) {
                l.add(toJsonValue(o, depth + 1));
            }
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), toJsonValue(e.getValue(), depth + 1));
            }
            return m;
        }
        return v;
    }
}
