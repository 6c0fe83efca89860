package uk.co.ixvotro;

import java.nio.file.Path;
import java.util.prefs.Preferences;

/** The data layer through MySQL Connector/J, against the MariaDB server standing in for MySQL. */
class DataLayerMySqlTest extends DataLayerTest {

    @Override
    protected Preferences settings(Path dir) throws Exception {
        // The directory is not used; the server's settings come from the saved preferences.
        return TestSupport.savedSettings("MySQL");
    }
}
