/*
 * Checks that an error logged after initLogging also appears on standard error with the agent
 * kernel logger's prefix and the Multi-Tenant-Agent wording, and that the logger reports error
 * forwarding to that logger as enabled.
 */
package com.cisco.mtagent.boot.logging;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerApmTest {

    @Test
    void errorsAreForwardedToTheApmAgentLogger(@TempDir Path dir) throws Exception {
        Logger logger = Logger.getLogger();
        logger.initLogging(dir.toString());
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is swapped before logError so that the kernel logger's console output lands
        // in the buffer, and auto-flush makes each write visible there at once.
        System.setErr(new PrintStream(captured, true));
        try {
            logger.logError(false, "disk failed");
        } finally {
            // Restoring in finally keeps later tests writing to the real error stream even when
            // logError throws.
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("[ERROR] com.fenvetra.AgentKernel - Error from Multi-Tenant-Agent: disk failed"), captured.toString());
        assertTrue(logger.isEnableLoggingErrorsToAPM());
    }
}
