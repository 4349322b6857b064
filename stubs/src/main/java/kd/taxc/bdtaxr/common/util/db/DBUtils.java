// Stand-in for the sibling tax module's JDBC helper kd.taxc.bdtaxr.common.util.db.DBUtils (SQL on the in-process
// H2 database of host.Sql; query rows keyed by UPPER-CASE column labels; new ids); the work is done by the
// project's kd.taxc.tsate.common.util.DBUtils.
package kd.taxc.bdtaxr.common.util.db;

import java.util.List;
import java.util.Map;

public class DBUtils {

    public static List<Map<String, Object>> query(String sql) {
        return kd.taxc.tsate.common.util.DBUtils.query(sql);
    }

    public static void execute(String sql) {
        kd.taxc.tsate.common.util.DBUtils.execute(sql);
    }

    public static void executeBatch(String routeKey, String sql, List<Object[]> params) {
        kd.taxc.tsate.common.util.DBUtils.executeBatch(routeKey, sql, params);
    }

    public static long getLongId(String tableName) {
        return kd.taxc.tsate.common.util.DBUtils.getLongId(tableName);
    }
}
