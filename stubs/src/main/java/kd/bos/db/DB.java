// Stand-in for the platform's DB: runs the code's SQL on host.Sql's H2 connection.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.EntityStore;
import host.Sql;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    /**
     * Every method here ignores its DBRoute and runs on the one host.Sql connection, held locked
     * for the call, whereas the platform's DB sends each statement to the database that the route
     * names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Connection c = Sql.connection();
        synchronized (c) {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                ResultSetMetaData md = rs.getMetaData();
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
                return new DataSet(rows);
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection c = Sql.connection();
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        Connection c = Sql.connection();
        synchronized (c) {
            try (Statement st = c.createStatement()) {
                st.execute(sql);
                return true;
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Connection c = Sql.connection();
        synchronized (c) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        Object v = row[i];
                        if (v instanceof java.util.Date && !(v instanceof java.sql.Date)
                                && !(v instanceof Timestamp)) {
                            v = new Timestamp(((java.util.Date) v).getTime());
                        }
                        ps.setObject(i + 1, v);
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
        }
    }

    /** Whether the table exists (the platform's spelling). */
    public static boolean exitsTable(DBRoute route, String tableName) {
        Connection c = Sql.connection();
        synchronized (c) {
            try (ResultSet rs = c.getMetaData().getTables(null, null, tableName.toUpperCase(), null)) {
                return rs.next();
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read tables: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The name is ignored in this stub and the id comes from EntityStore.nextId(), whereas the
     * platform's genLongId draws the id from the sequence kept for that name.
     */
    public static long genLongId(String name) {
        return EntityStore.nextId();
    }
}
