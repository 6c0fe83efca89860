package uk.co.ixvotro;

import com.sun.javafx.application.ParametersImpl;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command line of IxvoTro.init: --reset, --msi, and (through the README's main, which the
 * launcher ends without a window) --version and --env. The JavaFX toolkit is started only by the
 * last test, as main starts it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandLineTest {

    /** IxvoTro as the launcher makes it: the command line, then init. */
    private static void init(String... args) {
        IxvoTro program = new IxvoTro();
        // Parameters are registered before init, as the launcher does, because init reads the
        // command line.
        ParametersImpl.registerParameters(program, new ParametersImpl(List.of(args)));
        program.init();
    }

    @Test
    @Order(1)
    void resetClearsTheSavedSettings() throws Exception {
        // Settings are saved first so that --reset has something to clear.
        TestSupport.savedSettings("hsqldb");
        init("--reset");
        Preferences prefs = Preferences.userNodeForPackage(IxvoTro.class);
        // Both the keys and the child nodes have to be gone.
        assertEquals(0, prefs.keys().length);
        assertEquals(0, prefs.childrenNames().length);
    }

    @Test
    @Order(2)
    void msiMarksTheLicenceAsAgreed() throws Exception {
        // Fresh preferences, so no licenceAgreed value can carry over from an earlier run.
        TestSupport.freshPrefs();
        init("--msi");
        assertTrue(Preferences.userNodeForPackage(IxvoTro.class).getBoolean("licenceAgreed", false));
    }

    /**
     * Must stay last: main starts the JavaFX toolkit, which the earlier tests run without.
     */
    @Test
    @Order(3)
    @Timeout(60)
    void versionAndEnvPrintAndEndWithoutAWindow() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so everything printed is in the buffer before System.out is restored.
        System.setOut(new PrintStream(printed, true));
        try {
            // returns only once the program has ended: start, which would show a window, is skipped
            IxvoTro.main(new String[] {"--version", "--env"});
        } finally {
            System.setOut(out);
        }
        List<String> lines = printed.toString().lines().toList();
        // The first line is the bare version; the labelled version appears on a later line.
        assertEquals(IxvoTro.NOTEBOOK_VERSION, lines.get(0));
        assertTrue(lines.contains("IxvoTro version " + IxvoTro.NOTEBOOK_VERSION), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Java version: " + System.getProperty("java.version"))));
    }
}
