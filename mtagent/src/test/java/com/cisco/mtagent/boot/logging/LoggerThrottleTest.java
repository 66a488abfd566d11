/*
 * Checks the Logger's rate throttle. With two messages written per interval and a queue of three,
 * a burst of ten gives two written, three queued and five discarded, and a background throttle
 * thread later writes the queued ones. The agent is marked started first, and the test waits for a
 * throttle tick so the whole burst falls inside one interval.
 */
package com.cisco.mtagent.boot.logging;

import com.cisco.mtagent.boot.Controller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerThrottleTest {

    @Test
    void messagesOverTheRateAreQueuedThenDiscardedAndTheQueueDrainsEachSecond(@TempDir Path dir) throws Exception {
        Logger logger = Logger.getLogger();
        logger.initLogging(dir.toString());
        logger.setLoggingConfig(1000000, 1000000, 2, 2, 3, false);
        Controller.getController().setAgentStarted(true, "throttle test");

        // Start right after a throttle tick, so the burst falls within one second.
        String checks = checks(logger);
        // Polls every 10 ms, for up to about 3 seconds, until the "Throttle Queue Checks" part of
        // the page changes, which marks a tick of the throttle thread.
        for (int i = 0; i < 300 && checks(logger).equals(checks); i++) {
            Thread.sleep(10);
        }
        // Counters are cleared after the wait, so only the burst below is counted.
        logger.resetLoggingForUT();
        for (int i = 0; i < 10; i++) {
            logger.log("burst " + i);
        }
        // Of the ten messages, burst 0 and 1 are written, 2 to 4 are queued, and 5 to 9 are
        // discarded.
        assertEquals(2, logger.getLogMessages());
        assertEquals(3, logger.getLogMessagesThrottled());
        assertEquals(5, logger.getLogMessagesDiscarded());
        assertEquals(3, logger.getThrottleQueueSize());

        // Waits up to about 3 seconds for the throttle thread to empty the queue.
        for (int i = 0; i < 300 && logger.getThrottleQueueSize() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, logger.getThrottleQueueSize());
        // the throttle thread takes the last message off the queue before it writes it
        String log = new String(Files.readAllBytes(new File(logger.getCurrentLogName()).toPath()));
        // Rereads the file every 10 ms, for up to about a second, until burst 4 appears.
        for (int i = 0; i < 100 && !log.contains("burst 4"); i++) {
            Thread.sleep(10);
            log = new String(Files.readAllBytes(new File(logger.getCurrentLogName()).toPath()));
        }
        assertTrue(log.contains("burst 4"));
        // Burst 5 was discarded, so it never reaches the file even after the queue drains.
        assertFalse(log.contains("burst 5"));
    }

    private String checks(Logger logger) {
        String page = logger.showLogging();
        // Takes the text between the checks label and the queue size label, so any difference
        // means the checks count moved.
        return page.substring(page.indexOf("Throttle Queue Checks:"), page.indexOf("<br>Throttle Queue Size"));
    }
}
