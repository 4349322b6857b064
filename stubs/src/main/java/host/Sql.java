// Stand-in for the platform's database: one in-process H2 database holding the project's t_* tables (schema/tsate.sql).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class Sql {

    private static final String URL = "jdbc:h2:mem:tsate;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "schema/tsate.sql";
    private static Connection connection;

    private Sql() {
    }

    /** The shared connection (auto-commit); the schema is loaded on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                Connection c = DriverManager.getConnection(URL, "sa", "");
                loadSchema(c);
                connection = c;
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("H2 database not available: " + e.getMessage(), e);
        }
    }

    private static void loadSchema(Connection c) throws SQLException {
        String text;
        try (InputStream in = Sql.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException("classpath resource " + SCHEMA + " not found");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SCHEMA, e);
        }
        StringBuilder clean = new StringBuilder();
        for (String line : text.split("\\R")) {
            if (!line.trim().startsWith("--")) {
                clean.append(line).append('\n');
            }
        }
        try (Statement st = c.createStatement()) {
            for (String stmt : clean.toString().split(";")) {
                if (!stmt.trim().isEmpty()) {
                    st.execute(stmt);
                }
            }
        }
    }

    /** Deletes every row of every table. */
    public static synchronized void clear() {
        Connection c = connection();
        try (Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery(
                    "select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String t : tables) {
                st.executeUpdate("delete from \"" + t + "\"");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot clear tables: " + e.getMessage(), e);
        }
    }
}
