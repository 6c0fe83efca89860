/*
 * Finds ITrug providers through ServiceLoader and selects the one named by the user's preferences.
 * A single TrugServer holds the loader. getServices maps each provider's service type to its
 * servers. checkTrug keeps the first provider that matches the "selectedTrug" preference and
 * reports itself available, storing it in a static field that all callers share. getTrug returns
 * that provider, so it is null until checkTrug has succeeded.
 */
package uk.co.ixvotro.spi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

public final class TrugServer {

   private static final Logger LOGGER = LogManager.getLogger();

   private static TrugServer server;
   /**
    * Static, so once checkTrug has chosen a provider, later calls return "OK" at once without
    * reading the preferences again.
    */
   private static ITrug trug;
   private final ServiceLoader<ITrug> loader;

   private TrugServer() {
      LOGGER.traceEntry("private constructor");
      loader = ServiceLoader.load(ITrug.class);
      LOGGER.debug("loader: {}", loader);
   }

   public static TrugServer getTrugServer() {
      //Let's not worry about concurrency protection.
      if (server == null) {
         server = new TrugServer();
      }
      return server;
   }

   public Map<String, Map<String, Properties>> getServices() {
      EntryMessage em = LOGGER.traceEntry("getServices()");
      Map<String, Map<String, Properties>> servers = new HashMap<>();

      for (ITrug t : loader) {
         LOGGER.debug("getServices(); in loop");
         // Providers with the same service type overwrite each other in the map, so the last one
         // iterated wins.
         servers.put(t.getServiceType(), t.getServers());
      }
      return LOGGER.traceExit(em, servers);
   }

   /**
    *
    * @param prefs the preferences holding the selected trug.
    *
    * @return Either "OK" or an error message.
    */
   public String checkTrug(Preferences prefs) {
      EntryMessage em = LOGGER.traceEntry("checkTrug()");
      if (trug != null) {
         return "OK";
      }

      try {
         Iterator<ITrug> it = loader.iterator();
         LOGGER.debug("checkTrug(); iterator: {}: prefs.selectedserver: {}", it, prefs.get("selectedServer", ""));
         // The loop ends at the first matching provider that is available, so later providers are
         // not reached.
         while (trug == null && it.hasNext()) {
            LOGGER.debug("checkTrug(); in loop");
            ITrug t = it.next();
            // called only for its side effect; the result is not used
            t.getServers();
            LOGGER.trace("trug.serviceType: {}, trug.name: {}", t.getServiceType(), t.getName());
            if (!t.getServiceType().equals(prefs.get("selectedTrug", ""))) {
               continue;
            }
            LOGGER.debug("checkTrug(); in loop: selected service: {}", t.getName());
            // Availability is checked against the preference child node named after the selected
            // type; for example, selectedTrug "X" checks node "X".
            if (t.isAvailable(prefs.node(prefs.get("selectedTrug", "")))) {
               trug = t;
            }
         }
      } catch (ServiceConfigurationError ex) {
         // Both failures clear the selection and return the exception's message instead of
         // "FAILED".
         trug = null;
         LOGGER.catching(ex);
         return ex.getLocalizedMessage();
      } catch (GNDBException ex) {
         trug = null;
         return ex.getLocalizedMessage();
      }

      return LOGGER.traceExit(em, (trug != null ? "OK" : "FAILED"));
   }

   public ITrug getTrug() {
      EntryMessage em = LOGGER.traceEntry("getTrug()");
      if (trug == null) {

      }

      return LOGGER.traceExit(em, trug);
   }

}
