/*
 * Runs SQL against the tax database route and reads query results into plain row maps. Both query
 * overloads send their rows through one result handler, which copies every row into a map keyed by
 * the upper-cased column label and keeps the columns in select order. The execute and executeBatch
 * calls return nothing and simply pass the statement through. executeBatch is the only call that
 * takes its route from the caller.
 */
package kd.taxc.tsate.common.util;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * JDBC helpers on the tax database (route "taxc"). Query rows are maps keyed by the upper-case
 * column label.
 */
public class DBUtils {

    public static final String DB_ROUTE = "taxc";

    private DBUtils() {
    }

    public static List<Map<String, Object>> query(String sql) {
        return query(sql, new Object[0]);
    }

    public static List<Map<String, Object>> query(String sql, Object[] params) {
        // A null params array is replaced by an empty one, so callers can pass null for SQL
        // without placeholders.
        return DB.query(DBRoute.of(DB_ROUTE), sql, params == null ? new Object[0] : params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            while (rs.next()) {
                // The capacity of twice the column count keeps the map from resizing while a row
                // is filled.
                Map<String, Object> row = new LinkedHashMap<>(count * 2);
                for (int i = 1; i <= count; i++) {
                    // getColumnLabel returns an alias where the SQL gives one. Upper-casing with
                    // Locale.ROOT keeps the keys the same under any default locale.
                    row.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static void executeBatch(String dbRouteKey, String sql, List<Object[]> params) {
        DB.executeBatch(DBRoute.of(dbRouteKey), sql, params);
    }

    public static void execute(String sql) {
        DB.execute(DBRoute.of(DB_ROUTE), sql);
    }

    public static long getLongId(String tableOrEntity) {
        return DB.genLongId(tableOrEntity);
    }
}
