// Host: the platform database, one H2 in-memory database for every DBRoute, created from
// schema.sql.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

public class Db {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final String url = "jdbc:h2:mem:host" + COUNT.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
    private final Connection keepAlive;

    public Db() {
        try {
            keepAlive = DriverManager.getConnection(url);
            try (InputStream in = Db.class.getResourceAsStream("/schema.sql")) {
                if (in != null) {
                    runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one connection that every DBRoute uses. */
    public Connection connection() {
        return keepAlive;
    }

    public void runFile(Path file) throws IOException, SQLException {
        runScript(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Prints the rows of a query that a user's SQL file runs. */
    private static void printRows(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringJoiner j = new StringJoiner(" | ", "row: ", "");
            for (int i = 1; i <= n; i++) {
                j.add(String.valueOf(rs.getObject(i)));
            }
            Host.get().print(j.toString());
        }
    }

    public void runScript(String sql) throws SQLException {
        try (Statement st = keepAlive.createStatement()) {
            for (String part : sql.split(";\\s*(\\r?\\n|$)")) {
                String stmt = part.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!stmt.isEmpty() && st.execute(stmt)) {
                    printRows(st.getResultSet());
                }
            }
        }
    }
}
