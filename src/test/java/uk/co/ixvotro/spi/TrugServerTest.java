/*
 * Checks that TrugServer's service map lists four named servers under "SQL", and that every listed
 * server is marked supported with a two-part driver version.
 */
package uk.co.ixvotro.spi;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrugServerTest {

    @Test
    void theSqlServiceReportsEveryDriverOnTheClassPath() {
        Map<String, Map<String, Properties>> services = TrugServer.getTrugServer().getServices();
        Map<String, Properties> servers = services.get("SQL");
        assertTrue(servers.keySet().containsAll(java.util.List.of("MariaDB", "MySQL", "hsqldb", "MSSQLServer")),
                servers.keySet().toString());
        for (Properties server : servers.values()) {
            assertEquals("Y", server.getProperty("supported"));
            // matches needs the whole string, so "2.7" passes while "2.7.1" fails.
            assertTrue(server.getProperty("driverversion").matches("\\d+\\.\\d+"));
        }
    }
}
