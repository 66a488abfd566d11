/*
 * Builds an argentoDynamicService directory whose agent jar names the Multi-Tenant Agent premain,
 * then starts it through a hand-polled DynamicServiceManager. The one tenant registers a
 * service-change listener when it is constructed, so each lifecycle change it sees lands as a
 * string in the shared calls list. Launches happen on named startup threads, and joinLaunches
 * waits for them before the test acts or checks.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.cisco.mtagent.boot.*;
import com.cisco.mtagent.tenant.*;
import com.fenvetra.ee.agent.appagent.*;
import net.bytebuddy.agent.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.jar.*;

import static org.junit.jupiter.api.Assertions.*;

// argentoDynamicService's changes reach the tenants of the Multi-Tenant Agent it launched; a start after a stop launches none
public class ArgentoDynamicServiceTest {

    /**
     * Static and copy-on-write so that entries added on launch threads are visible to the test
     * thread that reads them.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    // loaded by the agent's premain
    public static class Tenant {
        public Tenant(MTAgentTenantAPI api) {
            calls.add("loaded");
            api.addNotifyServiceChange(calls::add);
        }
        public List<MTAgentTenantAPI.TenantLoadHandler> getLoadHandlers() { return Collections.emptyList(); }
        public Map<String, MTAgentTenantAPI.TenantMethodHandler> getMethodHandlers() { return Collections.emptyMap(); }
    }

    @TempDir
    Path tmp;

    Path service() throws Exception {
        Path dir = DynamicServiceManagerTest.argento(tmp.resolve("external-services"),
                "dynamic.service.java.agent.jar=mtagent.jar\nlaunch.adaptor.java.agent.params=" + tmp.resolve("params.yaml") + "\n");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Premain-Class", MTAgentPremain.class.getName());
        new JarOutputStream(Files.newOutputStream(dir.resolve("mtagent.jar")), mf).close();
        return dir;
    }

    // waits for the premain threads the adaptor started
    static void joinLaunches() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Cisco-Multi-Tenant-Agent-Startup-Hook-Adapter-Thread")) {
                t.join();
            }
        }
    }

    @Test
    void hotDisableHotEnableAndStopReachTheTenantAndARestartLaunchesNoSecondAgent() throws Exception {
        // the APM agent stand-in keeps the instrumentation the service hands to the adaptor
        AgentEntryPoint.premain(null, ByteBuddyAgent.install());
        System.setProperty("fenvetra.agent.install.dir", tmp.toString());
        System.setProperty("multi.tenant.agent.logs.dir", Files.createDirectories(tmp.resolve("logs")).toString());
        Files.write(tmp.resolve("params.yaml"), ("tenants:\n  - name: test\n    startClass: " + Tenant.class.getName() + "\n").getBytes());
        Path dir = service();
        DynamicServiceManager dsm = DynamicServiceManagerTest.manager(new DynamicServiceMBeanManager());
        dsm.run();
        joinLaunches();

        dsm.deactivateService("argentoDynamicService");
        dsm.activateService("argentoDynamicService");
        // Deleting the directory lets the next poll see the service gone and stop it, which the
        // tenant reports as STOP.
        Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        dsm.run();
        service();
        dsm.run();
        joinLaunches();
        dsm.hotDisable();
        // Expected order: the first load, deactivate, activate, the stop caused by deletion, then
        // the manager-wide hot disable.
        assertEquals(Arrays.asList("loaded", "DISABLED", "ENABLED", "STOP", "DISABLED"), calls);
    }
}
