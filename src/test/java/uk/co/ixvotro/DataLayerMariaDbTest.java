package uk.co.ixvotro;

import java.nio.file.Path;
import java.util.prefs.Preferences;

/** The data layer on the MariaDB server through MariaDB Connector/J. */
class DataLayerMariaDbTest extends DataLayerTest {

    @Override
    protected Preferences settings(Path dir) throws Exception {
        // The directory is not used; the server's settings come from the saved preferences.
        return TestSupport.savedSettings("MariaDB");
    }
}
