/*
 * Checks that DebugLog writes each message to a file under the configured path, prefixed with the
 * calling class, method and source line, and that setting a new path sends later lines there. read
 * polls the directory for up to five seconds because the file may not yet contain a line when the
 * logging call returns.
 */
package com.evrozo.android.cameraview;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesEachLineWithItsCallerToTheLogFile() throws Exception {
        DebugLog.configure(true, true);
        DebugLog.setLogPath(folder.getRoot().getPath());
        DebugLog.error("engine load bitmap faild");
        DebugLog.logInfo("second line");

        String log = read(folder.getRoot(), "second line");
        String caller = "DebugLogTest writesEachLineWithItsCallerToTheLogFile() line:";
        // 23 and 24 are the source lines of the error and logInfo calls above. Adding or removing
        // lines before those calls changes the expected text.
        assertTrue(log, log.contains(caller + 23 + "] --> engine load bitmap faild"));
        assertTrue(log, log.contains(caller + 24 + "] --> second line"));
    }

    @Test
    public void aNewLogPathTakesTheNextLines() throws Exception {
        DebugLog.configure(true, true);
        DebugLog.setLogPath(folder.newFolder("a").getPath());
        DebugLog.logInfo("in a");
        // Waits until "in a" has reached the first folder before switching paths, so that line
        // cannot land in the second folder.
        read(new File(folder.getRoot(), "a"), "in a");
        DebugLog.setLogPath(folder.newFolder("b").getPath());
        DebugLog.logInfo("in b");
        assertTrue(read(new File(folder.getRoot(), "b"), "in b").contains("in b"));
    }

    /** The log file's text in dir, once it holds line or after five seconds. */
    private static String read(File dir, String line) throws Exception {
        String log = "";
        for (int i = 0; i < 50 && !log.contains(line); i++) {
            Thread.sleep(100);
            File[] files = dir.listFiles();
            // Only the first file listed is read. An empty folder counts as no text yet.
            log = files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        }
        return log;
    }
}
