/*
 * Reads one column of a table in SQL for the upgrade tests' assertions.
 */
package kd.taxc.tsate.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import host.Sql;

/** One column of an SQL table, in fid order, as text. */
final class UpgradeRows {

    private UpgradeRows() {
    }

    /**
     * Both arguments are pasted into the SQL text, so the column can be an expression such as
     * to_char or cast. The table must have an fid column. SQL nulls come back as null elements.
     */
    static List<String> column(String table, String column) throws SQLException {
        List<String> out = new ArrayList<>();
        // Try-with-resources closes the statement and result set, but not the connection.
        try (Statement st = Sql.connection().createStatement();
             ResultSet rs = st.executeQuery("select " + column + " from " + table + " order by fid")) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }
}
