/*
 * Ordered tests drive the security manager load handler through the tenant. The first test starts
 * the tenant, initializes the load handler at index 1, releases its launch thread by marking the
 * agent started, and fills the static handler and asm fields that the later tests depend on, so
 * those tests cannot run alone. The second fakes a Java 18 version to take the override path, and
 * the third points sun.java.command at generated jars to test the Spring Boot check.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.TestStart;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.mtagent.boot.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// v3 handed to the agent by the tenant's start (the surefire fork has JBOSS_HOME set)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityManagerLoadHandlerV3Test {
    static SecurityManagerLoadHandler handler;
    static AgentSecurityManager asm;

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, and evaluates once more at the end so a
     * condition met on the last wait still passes.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    @Order(1)
    void installsOnAgentStartAndDisables() throws Exception {
        TestStart.start("eventExcludeStackList: [\"*NoSuchFrame*\"]\n").getLoadHandlers().get(1).initHandler("SecurityManagerLoadHandler", "/tmp", "", null);
        handler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
        asm = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
        Controller.getController().setAgentStarted(true, "test");
        // Installation happens on the handler's daemon launch thread, so the test waits for it
        // instead of asserting at once.
        assertTrue(waitFor(() -> System.getSecurityManager() == asm));
        assertFalse(handler.isSecurityManagerDeprecated());
        // not a JBoss log manager
        assertNull(System.getProperty("sun.util.logging.disableCallerCheck"));
        String stats = ArgentoPicoContainer.getInstance(DiagnosticsServer.class).processInternalMessage("security-manager");
        assertTrue(stats.contains("Instrument Security Manager: false"), stats);
        // Clears the enabled flag, which stops the check thread, then removes the manager and puts
        // back the saved policy.
        handler.enableOrDisableMySecurityManager(false);
        assertNull(System.getSecurityManager());
    }

    @Test
    @Order(2)
    void fromJava18TheManagerIsHandedOverOnlyWithTheEnablerProperty() {
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "18.0.2");
        try {
            // Proceeds because test 1 left the manager disabled; without the enabler property the
            // launch returns early, so nothing is handed over.
            handler.enableOrDisableMySecurityManager(true);
            assertTrue(handler.isSecurityManagerDeprecated());
            assertFalse(handler.isSecurityManagerEnabled());
            assertNull(Controller.getController().getReturnBackOverrideObject(SecurityManagerLoadHandler.RETURN_BACK_OVERRIDE_SEC_MGR_NAME));

            System.setProperty(SecurityManagerLoadHandler.USE_SECURITY_MANAGER_ENABLER_HANDLER_PROPERTY, "true");
            // With JBOSS_HOME set in the fork, this logging manager value turns on the JBoss fix.
            System.setProperty("java.util.logging.manager", "org.jboss.logmanager.LogManager");
            handler.enableOrDisableMySecurityManager(true);
            assertSame(asm, Controller.getController().getReturnBackOverrideObject(SecurityManagerLoadHandler.RETURN_BACK_OVERRIDE_SEC_MGR_NAME));
            assertEquals("true", System.getProperty("sun.util.logging.disableCallerCheck"));
            // The override path hands the manager over without calling System.setSecurityManager.
            assertNull(System.getSecurityManager());
        } finally {
            handler.enableOrDisableMySecurityManager(false);
            System.setProperty("java.version", version);
        }
    }

    @Test
    @Order(3)
    void springBootVersionRiskFromTheApplicationJarManifest(@TempDir Path dir) throws Exception {
        String command = System.getProperty("sun.java.command");
        System.setProperty("java.protocol.handler.pkgs", "org.springframework.boot.loader");
        try {
            // The trailing 8080 is a program argument and is dropped; 2.3.11.RELEASE trims to
            // 2.3.11, and release 11 is below 12, so it is at risk.
            System.setProperty("sun.java.command", jar(dir, "2.3.11.RELEASE") + " 8080");
            assertTrue(handler.isSpringBootIssueRisk());
            // Minor 4 with release 7 reaches the fixed release, so there is no risk.
            System.setProperty("sun.java.command", jar(dir, "2.4.7"));
            assertFalse(handler.isSpringBootIssueRisk());
        } finally {
            System.clearProperty("java.protocol.handler.pkgs");
            System.setProperty("sun.java.command", command);
        }
    }

    private static String jar(Path dir, String springBootVersion) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Spring-Boot-Version", springBootVersion);
        File file = dir.resolve("app-" + springBootVersion + ".jar").toFile();
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file.getPath();
    }
}
