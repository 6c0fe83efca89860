package uk.co.ixvotro;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assumptions.abort;

/**
 * The data layer through the SQL Server branches, against the stand-in of stubs/ (hsqldb in its
 * SQL Server syntax mode). The branches hsqldb cannot run as written are skipped, each with its reason.
 */
class DataLayerMSSQLServerTest extends DataLayerTest {

    @Override
    protected Preferences settings(Path dir) throws Exception {
        return TestSupport.savedSettings("MSSQLServer");
    }

    @Override
    protected Connection jdbc() throws SQLException {
        Preferences node = prefs.node("SQL/MSSQLServer");
        return DriverManager.getConnection("jdbc:sqlserver://" + node.get("host", "") + ":" + node.get("port", "")
                + ";databasename=" + node.get("database", ""), node.get("user", ""), node.get("password", ""));
    }

    @Override
    String noLocationList() {
        return "hsqldb cannot run SQL Server's location list (geometry.STAsText() in LocationLister),"
                + " which a location's save runs for its name check";
    }

    @Override
    String noRefusal() {
        return "the stand-in makes a database on first use, so it refuses no database name";
    }

    @Test
    @Override
    void croppingPlanAndActual() {
        abort("a cropping plan needs a location: " + noLocationList());
    }

    @Test
    @Override
    void lifecycleAnalysis() {
        abort("hsqldb cannot run SQL Server's lifecycle analysis (the #temp tables of LifecycleAnalysisLister)");
    }

    @Test
    @Override
    void dueRemindersMoveToTheToDoList() {
        abort("hsqldb cannot run SQL Server's to-do list build (the T-SQL procedure LoadTodoList, ReminderLister)");
    }

    @Test
    @Override
    void jsonDumpLoadsIntoAnEmptyDatabaseGivingTheSameRows() {
        abort("hsqldb cannot run SQL Server's JSON dump, which builds the full to-do list (LoadTodoList),"
                + " nor its JSON load (SET IDENTITY_INSERT, NOCHECK CONSTRAINT)");
    }
}
