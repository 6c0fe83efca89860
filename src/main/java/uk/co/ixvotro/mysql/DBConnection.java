/*
 * Builds a JDBC URL from the preferences node of the selected server, keeps it with the chosen
 * RDBMS in two static fields, and checks it by opening one connection and reading the server
 * version. The two static fields are shared by every method. setConnection, or
 * forceConnectionString, must run before getConnection, which opens a new connection from the
 * stored URL on each call. close acts only for hsqldb, where it sends a shutdown to the in-process
 * database.
 */
package uk.co.ixvotro.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * manage database connections
 */
final class DBConnection {

    private static final org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger();

    /**
     * Null until setConnection or forceConnectionString assigns it; getConnection hands it
     * straight to DriverManager.
     */
    private static String connString;
    /**
     * Chooses the version query in setConnection and the shutdown behaviour in close, so it must
     * be set before either switch runs.
     */
    static RDBMS_ENUM DB_IN_USE;

    private DBConnection() {
        // this should never be called
    }

    /**
     * establish a connection
     *
     * @param p the preferences node holding the selected server and a child node per server
     * @return boolean - whether connection is confirmed
     */
    static boolean setConnection(Preferences p) throws SQLException {
        // Serves MySQL and MariaDB; the hsqldb branch replaces it with a CALL, and the MSSQLServer
        // branch uses its own query.
        String sqlVer = "select version()";

        LOGGER.traceEntry("setConnection(prefs): prefs {}", p);

        // decide which RDBMS we are trying to connect to
        Preferences p1;
        // Stored in seconds and multiplied by 1000 for the URL, so a stored timeout of 5 becomes
        // connectTimeout=5000.
        int timeOut = 1;
        // The match ignores case; a missing selectedServer key gives "", which matches no branch
        // and ends in the false return.
        if ("MySQL".equalsIgnoreCase(p.get("selectedServer", ""))) {
            p1 = p.node("MySQL");
            // create a connection string; the driver's default sslMode (PREFERRED) takes TLS where the server offers it
            connString = "jdbc:mysql://" + p1.get("host", "localhost") + ":"
                    + p1.get("port", "3306")
                    + "/" + p1.get("database", "ixvotro") + "?user=" + p1.get("user", "") + "&password="
                    + p1.get("password", "") + "&allowPublicKeyRetrieval=true"
                    + "&connectTimeout=" + p1.getInt("timeout", timeOut) * 1000;
            // add parameters to use cached prepared statements
            connString += "&cachePrepStmts=true"
                    + "&prepStmtCacheSize=250&prepStmtCacheSqlLimit=2048&maintainTimeStats=false&disableMariaDbDriver=true"
                    + "&serverTimezone=UTC"
            ;
            DB_IN_USE = RDBMS_ENUM.MySQL;
        } else if ("MariaDB".equalsIgnoreCase(p.get("selectedServer", ""))) {
            p1 = p.node("MariaDB");
            // create a connection string
            connString = "jdbc:mariadb://" + p1.get("host", "localhost") + ":" + p1.get("port", "3307")
                    + "/" + p1.get("database", "ixvotro") + "?user=" + p1.get("user", "") + "&password="
                    + p1.get("password", "") + "&useSSL=false&allowPublicKeyRetrieval=true&sslMode=DISABLED&pool"
                    + "&minPoolSize=2&connectTimeout=" + p1.getInt("timeout", timeOut) * 1000;
            DB_IN_USE = RDBMS_ENUM.MariaDB;
        } else if ("hsqldb".equalsIgnoreCase(p.get("selectedServer", ""))) {
            sqlVer = "call database_version()";
            p1 = p.node("hsqldb");
            // create a connection string
            String defDir;
            // On Windows the default directory sits under APPDATA; elsewhere it sits under
            // user.home, so a home of /home/x gives /home/x/IxvoTro/hsqldb.
            if (System.getProperty("os.name").startsWith("Window")) {
                LOGGER.debug("using Windows");
                defDir = System.getenv("APPDATA")
                        + System.getProperty("file.separator") + "IxvoTro" + System.getProperty("file.separator") + "hsqldb";
            } else {
                LOGGER.debug("not Windows");
                defDir = System.getProperty("user.home") + System.getProperty("file.separator") + "IxvoTro"
                        + System.getProperty("file.separator") + "hsqldb";
            }
            // URL connection options: ifexists=true;close_result=true
            connString = "jdbc:" + "hsqldb:" + "file:" + p1.get("directory", defDir) + "/"
                    + p1.get("database", "ixvotro") + "?user=" + p1.get("user", "SA")
                    + "&password=" + p1.get("password", "") + ";ifexists=true;close_result=true";

            DB_IN_USE = RDBMS_ENUM.hsqldb;
        } else if ("MSSQLServer".equalsIgnoreCase(p.get("selectedServer", ""))) {
            p1 = p.node("MSSQLServer");
            String hostName = p1.get("host", "localhost");
            String instanceName = p1.get("instance", "SQLEXPRESS");
            String port = p1.get("port", "");
            String database = p1.get("database", "ixvotro");
            boolean isIntegratedSecurity = p1.getBoolean("integratedsecurity", true);
            String userName = p1.get("user", "");
            String password = p1.get("password", "");
            int timeout = p1.getInt("timeout", 1);

            connString = "jdbc:sqlserver://" + hostName;

            if (!instanceName.isEmpty()) connString += ("\\" + instanceName);
            if (!port.isEmpty()) connString += (":" + port);
            connString += ";encrypt=false;";

            // With integrated security no user or password goes into the URL; otherwise both are
            // appended as plain key=value pairs.
            if (isIntegratedSecurity) connString += "integratedSecurity=true;";
            else connString += "user=" + userName + ";password=" + password + ";";

            connString += "databasename=" + database + ";";

            connString += "TRUSTED_CONNECTION=YES;";

            DB_IN_USE = RDBMS_ENUM.MSSQLServer;
        } else {
            LOGGER.error("No suitable connection could be made");
            return false;
        }
        // keep the password out of the log
        LOGGER.debug("connection string: {}", connString.replaceAll("password=[^&;]*", "password=****"));

        // getConnection throws rather than returning null on failure, so any SQLException leaves
        // this method before good is tested.
        Connection conn = getConnection();
        boolean good = conn != null;
        if (good) {
            ResultSet rs = null;
            String ver;
            switch (DBConnection.DB_IN_USE) {
                case MySQL, MariaDB -> {
                    rs = conn.createStatement().executeQuery(sqlVer);
                }
                case hsqldb -> {
                    // hsqldb reads its version through a CALL statement, so it uses prepareCall
                    // instead of a plain Statement.
                    rs = conn.prepareCall(sqlVer).executeQuery();
                }
                case MSSQLServer -> {
                    rs = conn.createStatement().executeQuery("select @@version");
                }
                default -> {
                    LOGGER.debug("setConnection: no DB_IN_USE: {}", DBConnection.DB_IN_USE);
                    return false;
                }
            }
            // Each row returned overwrites dbversion in the selected server's node, so the last
            // row read is the one kept.
            while (rs.next()) {
                ver = rs.getString(1);
                LOGGER.info("database {}, version: {}", DBConnection.DB_IN_USE, ver);

                // store full version for later (if needed)
                p1.put("dbversion", ver);
            }
            // Only the probe connection is closed here; later work gets its own connections from
            // getConnection.
            conn.close();
        }
        return good;
    }

    /**
     * obtain a connection to the database
     *
     * @return Connection for methods to use
     */
    static Connection getConnection() throws SQLException {
        LOGGER.traceEntry("getConnection()");

        Connection con = null;
        try {
            // Each call opens a separate connection, which the caller owns and must close.
            con = DriverManager.getConnection(connString);
        }
        catch (SQLException ex) {
            con = null;
            LOGGER.error("getConnection(): SQLException: errorCode: {}, SQLstate: {}, message: {}", ex.getErrorCode(),
                    ex.getSQLState(), ex.getMessage());
            throw ex;
        }
        catch (Throwable t) {
            LOGGER.error("getConnection(): unexpected error: {}", t.getMessage());
            throw new SQLException("Unexpected error in getConnection: " + t.getMessage());
        }

        return con;
    }

    static void close() {
        LOGGER.traceEntry("close()");

        // hsqldb runs inside this process from files, so it is sent an explicit shutdown; the
        // server-based databases are left running.
        switch (DBConnection.DB_IN_USE) {
            case hsqldb -> {
                try {
                    DBConnection.getConnection().createStatement().execute("shutdown");
                }
                catch (SQLException ex) {
                    LOGGER.debug("close(): exception: {}", ex);
                    java.util.logging.Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            case MySQL, MariaDB, MSSQLServer -> {} // standalone servers - these remain running
            default -> {
                LOGGER.debug("close(): no known rdbms");
            }
        }
    }

    /**
     * Sets both static fields directly, without reading preferences, running the version query or
     * storing dbversion.
     */
    static void forceConnectionString(RDBMS_ENUM e, String connStrg) {
        DB_IN_USE = e;
        connString = connStrg;
    }

    enum RDBMS_ENUM {
        MySQL,
        MariaDB,
        hsqldb,
        MSSQLServer;
    }
}
