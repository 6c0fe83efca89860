/*
 * A stand-in for Microsoft SQL Server, for the tests and the start with stubs only; the real
 * mssql-jdbc stays the program's driver. Setting: the system property ixvotro.mssql.stub.dir
 * names a folder for the database files; without it the databases are held in memory.
 */
package uk.co.ixvotro.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A stand-in for Microsoft SQL Server, for the tests and the start with stubs
 * ({@code mvn -Pstubs javafx:run}) only; the real mssql-jdbc stays the program's driver.
 * <p>
 * A JDBC driver for {@code jdbc:sqlserver:} URLs that hands each connection on to hsqldb in its
 * SQL Server syntax mode ({@code sql.syntax_mss=true}). Host, instance and port are ignored;
 * {@code databasename}, {@code user} and {@code password} (unless {@code integratedSecurity=true})
 * are passed on to hsqldb.
 * <p>
 * Setting: the system property {@value #DIR_PROPERTY} names a folder, in which each database is
 * kept as the hsqldb files {@code <folder>/<databasename>.*}; without it the databases are held
 * in memory for the life of the JVM. A database is created on first use and loaded with the
 * schema file {@code /sql/mssql_schema.sql} from the class path.
 * <p>
 * hsqldb cannot read {@code @@version}, so the connection is wrapped and {@code @@version} is
 * read as hsqldb's {@code database_version()}; all other SQL goes to hsqldb as it is.
 */
public final class MSSQLServerStandIn implements Driver {

    /** the system property naming the folder for the database files */
    public static final String DIR_PROPERTY = "ixvotro.mssql.stub.dir";

    private static final String URL_PREFIX = "jdbc:sqlserver:";

    private static final Driver HSQLDB = org.hsqldb.jdbc.JDBCDriver.driverInstance;

    static {
        try {
            DriverManager.registerDriver(new MSSQLServerStandIn());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }

        // the settings after the first ';' of the URL, e.g. ;user=x;password=y;databasename=z;
        Properties props = new Properties();
        for (String key : info.stringPropertyNames()) {
            props.setProperty(key.toLowerCase(), info.getProperty(key));
        }
        String[] parts = url.split(";");
        for (int ix = 1; ix < parts.length; ix++) {
            int eq = parts[ix].indexOf('=');
            if (eq > 0) {
                props.setProperty(parts[ix].substring(0, eq).trim().toLowerCase(), parts[ix].substring(eq + 1));
            }
        }

        Properties hsqldbProps = new Properties();
        if (!"true".equalsIgnoreCase(props.getProperty("integratedsecurity", "false"))) {
            if (props.containsKey("user")) hsqldbProps.setProperty("user", props.getProperty("user"));
            if (props.containsKey("password")) hsqldbProps.setProperty("password", props.getProperty("password"));
        }

        String database = props.getProperty("databasename", "master");
        String dir = System.getProperty(DIR_PROPERTY);
        String hsqldbUrl = (dir == null || dir.isEmpty() ? "jdbc:hsqldb:mem:" : "jdbc:hsqldb:file:" + dir + "/")
                + database + ";sql.syntax_mss=true";

        Connection conn;
        // one at a time, so a new database is loaded with the schema only once
        synchronized (MSSQLServerStandIn.class) {
            conn = HSQLDB.connect(hsqldbUrl, hsqldbProps);
            if (isEmpty(conn)) {
                loadSchema(conn);
            }
        }
        return wrap(Connection.class, conn);
    }

    /** true for a database without tables, i.e. one hsqldb has just created */
    private static boolean isEmpty(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select count(*) from information_schema.tables"
                     + " where table_schema = 'PUBLIC' and table_type = 'BASE TABLE'")) {
            rs.next();
            return rs.getInt(1) == 0;
        }
    }

    /**
     * Runs the statements of /sql/mssql_schema.sql. hsqldb has no GEOMETRY type, so it is made
     * first as a text domain, and hsqldb starts IDENTITY columns at 0 where SQL Server starts at
     * 1, so each is restarted at 1 afterwards.
     */
    private static void loadSchema(Connection conn) throws SQLException {
        String schema;
        try (InputStream in = MSSQLServerStandIn.class.getResourceAsStream("/sql/mssql_schema.sql")) {
            if (in == null) {
                throw new SQLException("MSSQLServerStandIn: /sql/mssql_schema.sql is not on the class path");
            }
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new SQLException("MSSQLServerStandIn: cannot read /sql/mssql_schema.sql", ex);
        }
        // drop the -- comments, then split at the ; that ends each statement
        schema = schema.replaceAll("--[^\\n]*", "");

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE DOMAIN GEOMETRY AS VARCHAR(4000)");
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    stmt.execute(sql);
                }
            }

            List<String> restarts = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery("select table_name, column_name from information_schema.columns"
                    + " where table_schema = 'PUBLIC' and is_identity = 'YES'")) {
                while (rs.next()) {
                    restarts.add("ALTER TABLE \"" + rs.getString(1) + "\" ALTER COLUMN \"" + rs.getString(2)
                            + "\" RESTART WITH 1");
                }
            }
            for (String sql : restarts) {
                stmt.execute(sql);
            }
        }
    }

    /**
     * Wraps hsqldb's connection, and the statements it makes, so that {@code @@version} in the
     * SQL they are given is read as {@code database_version()}.
     */
    private static <T> T wrap(Class<T> type, T target) {
        return type.cast(Proxy.newProxyInstance(MSSQLServerStandIn.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (args != null && args.length > 0 && args[0] instanceof String sql
                            && (name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch"))) {
                        args[0] = sql.replaceAll("(?i)@@version\\b", "database_version()");
                    }
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                    if (name.equals("createStatement")) {
                        return wrap(Statement.class, (Statement) result);
                    }
                    return result;
                }));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /** hsqldb's major version, as hsqldb does the work */
    @Override
    public int getMajorVersion() {
        return HSQLDB.getMajorVersion();
    }

    /** hsqldb's minor version, as hsqldb does the work */
    @Override
    public int getMinorVersion() {
        return HSQLDB.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("MSSQLServerStandIn: no parent logger");
    }
}
