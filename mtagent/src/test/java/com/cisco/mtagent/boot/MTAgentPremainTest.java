/*
 * Runs the agent's premain in-process against a temporary YAML params file that binds one tenant's
 * handler to testapp.TestTarget.greet, then checks the tenant's load handler ran and that entry
 * and exit handlers wrap each call. It also checks that a thrown exception reaches the exit
 * handler and that handler faults are written to the agent log.
 */
package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.logging.Logger;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testapp.TestTarget;
import testapp.TestTenant;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MTAgentPremainTest {

    @Test
    void premainLoadsTheTenantFromTheParamsFileAndRunsItsHandlers(@TempDir Path dir) throws Exception {
        Path params = dir.resolve("params.yaml");
        // The handler key seen by the tenant is the tenant name and handler name joined by a
        // slash, "test/GreetHandler".
        Files.write(params, Arrays.asList(
                "tenants:",
                "  - name: test",
                "    startClass: testapp.TestTenant",
                "    args: some-args",
                "    methods:",
                "      - handler: GreetHandler",
                "        className: testapp.TestTarget",
                "        method: greet"));

        // ByteBuddyAgent.install() supplies an Instrumentation at runtime, and the logs directory
        // sits in the temp dir so the log can be read back below.
        MTAgentPremain.dynamicServiceAndOSSExtensionPremain("otel", params.toString(), ByteBuddyAgent.install(), null, null,
                dir.resolve("logs").toString(), null, null, dir.toString(), true, null, null, null, false);

        assertTrue(Controller.getController().isAgentStarted() && Controller.getController().isAgentInitted());
        assertEquals(Arrays.asList("init TestLoadHandler some-args true"), TestTenant.calls);
        TestTenant.calls.clear();

        TestTarget target = new TestTarget();
        assertEquals("hello world", target.greet("world"));
        assertEquals(Arrays.asList("entry testapp.TestTarget.greet(Ljava/lang/String;)Ljava/lang/String; world test/GreetHandler",
                "exit hello world"), TestTenant.calls);

        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> target.greet("fail"));
        // Index 3 is the exit of the "fail" call: indices 0 and 1 hold the first call's entry and
        // exit, and 2 holds this call's entry.
        assertEquals("exit " + thrown, TestTenant.calls.get(3));

        // A handler's SecurityException blocks the call; any other handler fault is only logged.
        assertThrows(SecurityException.class, () -> target.greet("block"));
        assertEquals("hello break", target.greet("break"));

        String log = new String(Files.readAllBytes(Paths.get(Logger.getLogger().getCurrentLogName())));
        assertTrue(log.contains("entry world") && log.contains("handler fault"));
    }
}
