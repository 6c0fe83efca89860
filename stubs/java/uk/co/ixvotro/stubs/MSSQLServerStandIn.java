/*
 * A stand-in for Microsoft SQL Server, for the tests and the start with stubs only; the real
 * mssql-jdbc stays the program's driver. Setting: the system property ixvotro.mssql.stub.dir
 * names a folder for the database files; without it the databases are held in memory.
 * The SQL Server syntax it hands hsqldb as hsqldb's equivalent is listed in the class comment.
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
 * schema file {@code /sql/mssql_schema.sql} from the class path; it also gets the to-do list
 * procedure {@code LoadTodoList} in hsqldb's form, as {@code /hsqldb/empty_ixvotro.script} holds it.
 * <p>
 * The connection, and the statements it makes, are wrapped so that the SQL Server syntax the
 * program's SQL Server branches send and hsqldb lacks is handed to hsqldb as its equivalent
 * ({@link #RULES}, in order):
 * <ul>
 * <li>{@code @@version} is read as {@code database_version()};
 * <li>{@code X.STAsText()} is {@code X}, and {@code geometry::STGeomFromText(?, 0)} is {@code ?}, as
 * geometry is kept as its text;
 * <li>{@code ALTER TABLE t NOCHECK CONSTRAINT c} and {@code ALTER TABLE t WITH NOCHECK CHECK CONSTRAINT c}
 * (the JSON load) turn all foreign key checks off and on
 * ({@code SET DATABASE REFERENTIAL INTEGRITY FALSE / TRUE});
 * <li>{@code SET IDENTITY_INSERT t ON / OFF} is not run: hsqldb takes given values into an identity
 * column as they are and moves the identity on past them;
 * <li>the lifecycle analysis's {@code #temp} tables: {@code create table #t (..)} and
 * {@code with .. select .. into #t from ..} make hsqldb's local temporary table {@code t}
 * ({@code on commit preserve rows}, the {@code with} made {@code with recursive}),
 * {@code delete s from t as s inner join u as c on ..} is {@code delete from t as s where exists
 * (select 1 from u as c where ..)}, and every other {@code #t} is {@code t};
 * <li>a call ({@code prepareCall}) of a bare procedure name, as {@code LoadTodoList}, is
 * {@code call LoadTodoList()}.
 * </ul>
 * All other SQL goes to hsqldb as it is.
 */
public final class MSSQLServerStandIn implements Driver {

    /** the system property naming the folder for the database files */
    public static final String DIR_PROPERTY = "ixvotro.mssql.stub.dir";

    private static final String URL_PREFIX = "jdbc:sqlserver:";

    private static final Driver HSQLDB = org.hsqldb.jdbc.JDBCDriver.driverInstance;

    /** SQL Server syntax and hsqldb's equivalent, as regular expression and replacement, applied in order */
    private static final String[][] RULES = {
            {"(?i)@@version\\b", "database_version()"},
            {"(?i)\\.STAsText\\(\\)", ""},
            {"(?i)geometry::STGeomFromText\\(([^,()]*),\\s*\\d+\\)", "$1"},
            {"(?is)^\\s*alter\\s+table\\s+\\w+\\s+nocheck\\s+constraint\\s+\\w+[\\s;]*$",
                    "SET DATABASE REFERENTIAL INTEGRITY FALSE"},
            {"(?is)^\\s*alter\\s+table\\s+\\w+\\s+with\\s+nocheck\\s+check\\s+constraint\\s+\\w+[\\s;]*$",
                    "SET DATABASE REFERENTIAL INTEGRITY TRUE"},
            {"(?is)^\\s*set\\s+identity_insert\\s+\\w+\\s+(on|off)[\\s;]*$", ""},
            {"(?is)^\\s*create\\s+table\\s+#(\\w+)\\s*(\\(.*\\))[\\s;]*$",
                    "declare local temporary table $1 $2 on commit preserve rows"},
            {"(?is)^\\s*with\\s+(.*\\bselect\\s.*?)\\s+into\\s+#(\\w+)\\s+(from\\s.*?)[\\s;]*$",
                    "declare local temporary table $2 as (with recursive $1 $3) with data on commit preserve rows"},
            {"(?is)^\\s*delete\\s+(\\w+)\\s+from\\s+(\\S+)\\s+as\\s+\\1\\s+inner\\s+join\\s+(\\S+\\s+as\\s+\\w+)\\s+on\\s+(.*?)[\\s;]*$",
                    "delete from $2 as $1 where exists (select 1 from $3 where $4)"},
            {"(?<![\\w'#])#(?=[A-Za-z_])", ""},
    };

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
        String schema = read("/sql/mssql_schema.sql");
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

            // hsqldb's LoadTodoList, as the hsqldb database has it; here singleShot is BIT, not BOOLEAN
            for (String line : read("/hsqldb/empty_ixvotro.script").split("\n")) {
                if (line.startsWith("CREATE PROCEDURE PUBLIC.LOADTODOLIST(")) {
                    stmt.execute(line.replace("NOT SINGLESHOT", "SINGLESHOT=0").replace("SINGLESHOT OR", "SINGLESHOT=1 OR"));
                }
            }
        }
    }

    /** the text of a file on the class path */
    private static String read(String name) throws SQLException {
        try (InputStream in = MSSQLServerStandIn.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new SQLException("MSSQLServerStandIn: " + name + " is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new SQLException("MSSQLServerStandIn: cannot read " + name, ex);
        }
    }

    /**
     * Wraps hsqldb's connection, and the statements it makes, so that the SQL they are given is
     * rewritten by {@link #RULES}; a statement the rules leave empty is not run.
     */
    private static <T> T wrap(Class<T> type, T target) {
        return type.cast(Proxy.newProxyInstance(MSSQLServerStandIn.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (args != null && args.length > 0 && args[0] instanceof String sql
                            && (name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch"))) {
                        for (String[] rule : RULES) {
                            sql = sql.replaceAll(rule[0], rule[1]);
                        }
                        if (name.equals("prepareCall")) {
                            sql = sql.replaceAll("^\\s*(\\w+)\\s*$", "call $1()");
                        }
                        if (sql.isEmpty()) {
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : Integer.valueOf(0);
                        }
                        args[0] = sql;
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
        // Gives no properties at all, whereas mssql-jdbc describes the connection properties it
        // understands.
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
        // Throws, whereas mssql-jdbc's driver returns its logger.
        throw new SQLFeatureNotSupportedException("MSSQLServerStandIn: no parent logger");
    }
}
