package uk.co.ixvotro;

import java.nio.file.Path;
import java.util.prefs.Preferences;

/** The data layer on hsqldb, made from the shipped empty database. */
class DataLayerHsqldbTest extends DataLayerTest {

    /**
     * The directory is where this class's settings put the database files.
     */
    @Override
    protected Preferences settings(Path dir) throws Exception {
        return TestSupport.hsqldbSettings(dir, false);
    }

    /** A new database from the shipped resources, after the old one is closed as at the program's end. */
    @Override
    protected Preferences emptyDatabase() throws Exception {
        // Closed first so the old database's files are released; the same trug is then pointed at
        // the new settings.
        trug.close();
        // A separate directory from the one under "db", so the load starts from the shipped empty
        // database.
        return settings(tmp.resolve("empty"));
    }
}
