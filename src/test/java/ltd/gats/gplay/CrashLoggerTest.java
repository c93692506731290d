/*
 * Checks the default uncaught-exception handler that is in place once Live has opened. Invoking it
 * must write exactly one crash log under the app's external crashlogs folder and upload it to the
 * stub before exiting with status 1. A SecurityManager turns that exit into an exception so the
 * test survives, and it records the stub's reports at the moment of exit.
 */
package ltd.gats.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsLoggedAndUploadedBeforeTheProcessEnds() throws Exception {
        // Live installs the logger as it starts, as the other catalogue and player screens do.
        Context app = LiveActivityTest.openLive();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler ends the process; keep this one, the test's, alive, and note what the stub
        // holds as it would end.
        String[] reportsAtExit = new String[1];
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission so only the exit is intercepted.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) {
                reportsAtExit[0] = TestSupport.stored("reports");
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Called directly with a named dummy thread, whose name the log must contain.
            handler.uncaughtException(new Thread("player-thread"), new IllegalStateException("decoder gone"));
            fail("the handler did not end the process");
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            // Removed in finally so later tests run without this manager.
            System.setSecurityManager(null);
        }
        File[] logs = new File(app.getExternalFilesDir(null), "crashlogs").listFiles();
        assertEquals(1, logs.length);
        // The name must end in _crash_, then an eight-digit and a six-digit stamp joined by an
        // underscore, then .txt.
        assertTrue(logs[0].getName().matches(".+_crash_\\d{8}_\\d{6}\\.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Thread: player-thread"));
        assertTrue(log.contains("java.lang.IllegalStateException: decoder gone"));
        assertTrue(log.contains("Username: "));
        // The reports captured at exit must already name this file, showing that the upload
        // finished before the process would have ended.
        assertTrue(reportsAtExit[0].contains(logs[0].getName()));
    }
}
