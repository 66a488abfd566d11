/*
 * Checks size-based rotation. With small limits every message opens a new numbered file, only the
 * newest two numbered files stay beside the initial log, and the status page counts every file
 * created. A second test logs from eight threads at once and checks that every message is counted
 * and that rotation leaves the configured number of files.
 */
package com.cisco.mtagent.boot.logging;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerRotationTest {

    @Test
    void logsRotateBySizeAndKeepOnlyTheNewestCount(@TempDir Path dir) throws Exception {
        Logger logger = Logger.getLogger();
        logger.initLogging(dir.toString());
        // Each message below is over 300 characters, past both 300 limits, so each write causes a
        // switch to a new file; the 2 matches the two numbered files the test expects to remain.
        logger.setLoggingConfig(300, 300, 2, 0, 0, false);
        char[] filler = new char[300];
        Arrays.fill(filler, 'x');
        for (int i = 1; i <= 5; i++) {
            logger.log("message " + i + " " + new String(filler));
        }

        String[] names = dir.toFile().list();
        Arrays.sort(names);
        // Five messages made files count-1 to count-5; counts 1 to 3 were removed, leaving 4 and
        // 5, and the initial file sorts last by its prefix.
        assertEquals(3, names.length);
        assertTrue(names[0].startsWith("mt-agent-count-4-dated-") && names[1].startsWith("mt-agent-count-5-dated-")
                && names[2].startsWith("mt-agent-initial-"), Arrays.toString(names));
        File fourth = dir.resolve(names[0]).toFile();
        // Count 4 holds message 5, so a message is written to the current file before the switch,
        // and count 5 is the file opened after the last message.
        assertTrue(new String(Files.readAllBytes(fourth.toPath())).contains("message 5"));
        // Six files created: the initial log plus counts 1 to 5, of which two are still active.
        assertTrue(logger.showLogging().contains("<br>Log Files Created: 6<br>Active Additional Log Files: 2<br>"));
    }

    @Test
    void concurrentLoggingRotatesOnceAtATimeAndCountsEveryMessage(@TempDir Path dir) throws Exception {
        // A fresh Logger keeps this test's message count apart from the shared logger's.
        Logger logger = new Logger();
        logger.initLogging(dir.toString());
        // Each line is about 60 characters, so 8 threads × 500 lines is roughly 240 KB against a
        // 2000-byte limit, forcing many rotations while the threads race.
        logger.setLoggingConfig(2000, 2000, 3, 0, 0, false);
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 500; i++) {
                    logger.log("line " + i + " ..................................................");
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        logger.log("after the threads");

        // 4000 thread lines plus "after the threads" make 4001, so one more counted message comes
        // from initLogging or setLoggingConfig.
        assertEquals(4002, logger.getLogMessages());
        // Four files: the initial log plus the 3 numbered files the config keeps.
        assertEquals(4, dir.toFile().list().length, Arrays.toString(dir.toFile().list()));
        // The last message must be in the current file, which shows that logging still reaches the
        // right file after the concurrent rotations.
        assertTrue(new String(Files.readAllBytes(new File(logger.getCurrentLogName()).toPath())).contains("after the threads"));
    }
}
