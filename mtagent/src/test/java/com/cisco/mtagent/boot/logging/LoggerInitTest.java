/*
 * Exercises the Logger's start-up path. A message logged before initLogging still reaches the
 * initial log file, whose name is built from the directory, a fixed prefix and the process id.
 * Sensitive values are masked before they are written, and the HTML page from showLogging reports
 * the file and the counts. Two smaller tests check masking of an over-long value and that debug
 * messages leave the error count at zero.
 */
package com.cisco.mtagent.boot.logging;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerInitTest {

    @Test
    void initLoggingWritesBufferedAndMaskedMessagesToTheInitialLog(@TempDir Path dir) throws Exception {
        Logger logger = Logger.getLogger();
        logger.log("logged before init");
        logger.initLogging(dir.toString());

        // The process id is the part of the JVM runtime name before "@", which is the form the log
        // file name ends with.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        String name = logger.getCurrentLogName();
        assertTrue(name.startsWith(dir + File.separator + "mt-agent-initial-") && name.endsWith("_" + pid + ".log"), name);

        logger.log("connect db.password=secret1 as a@b.com ssn 123-45-6789");
        logger.log(true, "<account-access-key>xyz123</account-access-key>");
        String log = new String(Files.readAllBytes(new File(name).toPath()));
        assertTrue(log.contains("logged before init"));
        assertTrue(log.contains("db.password=*******"));
        assertTrue(log.contains("<account-access-key>******</"));
        // None of the four raw values may reach the file, so masking happens before the write and
        // not only on display.
        assertFalse(log.contains("secret1") || log.contains("a@b.com") || log.contains("123-45-6789") || log.contains("xyz123"));

        String page = logger.showLogging();
        assertTrue(page.contains("<br>Initial Log: " + name));
        // Three log calls are made in this test, so one more counted message comes from
        // initLogging or from earlier use of the shared logger.
        assertTrue(page.contains("<br>Messages: 4<br>"), page);
        assertTrue(page.contains("<br>Log Files Created: 1<br>"));
    }

    @Test
    void aValueLongerThanTheMaskIsMaskedAndTheRestOfTheMessageKept() {
        // A fresh Logger keeps the patterns added here apart from the shared logger's state.
        Logger logger = new Logger();
        logger.addMaskSensitiveDataPattern(logger.maskProperty("access_key"));
        logger.addMaskSensitiveDataPattern(logger.maskProperty("pass"));
        // The key is 200 characters, much longer than the seven stars that replace "secret1", so
        // the expected mask comes from getMaskReplacement(key) and the text after the key must
        // survive intact.
        String key = String.join("", Collections.nCopies(200, "k"));
        assertEquals("access_key=" + logger.getMaskReplacement(key) + " db.password=*******",
                logger.maskMessageSensitiveData("access_key=" + key + " db.password=secret1"));
    }

    @Test
    void debugMessagesAreNotCountedAsErrors() {
        Logger logger = new Logger();
        logger.logDebug("step one");
        logger.logDebug(false, "step two");
        // logDebug with and without the leading flag both leave getLogErrors at 0.
        assertEquals(0, logger.getLogErrors());
    }
}
