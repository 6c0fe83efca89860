package uk.co.ixvotro;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.prefs.Preferences;

/**
 * The data layer through the SQL Server branches, against the stand-in of stubs/ (hsqldb in its
 * SQL Server syntax mode), which hands hsqldb the SQL Server syntax those branches send as hsqldb's equivalent.
 */
class DataLayerMSSQLServerTest extends DataLayerTest {

    @Override
    protected Preferences settings(Path dir) throws Exception {
        return TestSupport.savedSettings("MSSQLServer");
    }

    @Override
    protected Connection jdbc() throws SQLException {
        // The connection is built from the same settings node the data layer reads.
        Preferences node = prefs.node("SQL/MSSQLServer");
        // SQL Server's URL form: the database name follows a semicolon rather than a slash after
        // the port.
        return DriverManager.getConnection("jdbc:sqlserver://" + node.get("host", "") + ":" + node.get("port", "")
                + ";databasename=" + node.get("database", ""), node.get("user", ""), node.get("password", ""));
    }

    @Override
    String noRefusal() {
        // Any non-null reason skips the refusal attempt in connect() and the refusal checks of the
        // first test.
        return "the stand-in makes a database on first use, so it refuses no database name";
    }
}
