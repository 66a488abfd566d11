/*
 * Drives a DynamicServiceManager against temporary install and runtime directories of service
 * jars, polling it by hand through a scheduler that never fires and runs tasks inline.
 * TestService, packed alone into each service jar, records lifecycle calls tagged with its name in
 * the static events list. The tests check which roots services start from, how activate,
 * deactivate and hot disable reach them, how the command file runs with its results written back,
 * and how removed, broken or restored directories are handled across polls.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.cisco.mtagent.adaptors.*;
import com.fenvetra.ee.agent.appagent.java9.*;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.*;
import com.fenvetra.ee.agent.appagent.kernel.spi.*;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.*;
import com.fenvetra.ee.agent.appagent.services.jmxservice.*;
import com.fenvetra.ee.agent.configuration.impl.*;
import com.fenvetra.ee.util.javaspecific.threads.*;
import com.fenvetra.ee.util.spi.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

import java.io.*;
import java.lang.management.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.jar.*;
import java.util.stream.*;

import static org.junit.jupiter.api.Assertions.*;

public class DynamicServiceManagerTest {

    /**
     * Cleared before each checked phase; entries are sorted before they are compared, so the tests
     * do not rely on the order across services.
     */
    public static final List<String> events = new CopyOnWriteArrayList<String>();

    // loaded from the service jars; the events list stays in the test's loader
    public static class TestService implements IDynamicService {
        private String name;
        public String getName() { return name; }
        public void setServiceContext(IServiceContext serviceContext) { }
        /**
         * The name comes from the name=... line that service() writes to service.properties, which
         * lets the events tell services apart.
         */
        public void configure(IServiceConfig config) { name = config.getConfigProperties().get("name"); }
        public void setDynamicServiceManager(IDynamicServiceManager manager) { }
        /**
         * The loader's simple class name shows whether the class came from the service jar
         * (DynamicServiceClassLoader) or from the test classpath.
         */
        public void start() { events.add("start " + name + " " + getClass().getClassLoader().getClass().getSimpleName()); }
        public void stop() { events.add("stop " + name); }
        public void hotDisable() { events.add("disable " + name); }
        public void hotEnable() { events.add("enable " + name); }
    }

    @TempDir
    Path tmp;

    /**
     * With a null service, the manifest gets no implementation class or Class-Path, which gives a
     * plain library jar. Each entry is copied from root at the same relative path.
     */
    static void jar(Path jar, Class<?> service, String classPath, Path root, List<String> entries) throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (service != null) {
            mf.getMainAttributes().putValue("implementation-class-name", service.getName());
            mf.getMainAttributes().putValue("Class-Path", classPath);
        }
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(Files.readAllBytes(root.resolve(entry)));
            }
        }
    }

    static void jar(Path jar, Class<?> service, String classPath) throws Exception {
        // Entries are read as files under this location, so the class must come from a classes
        // directory.
        Path root = Paths.get(service.getProtectionDomain().getCodeSource().getLocation().toURI());
        jar(jar, service, classPath, root, Collections.singletonList(service.getName().replace('.', '/') + ".class"));
    }

    Path service(Path root, String name) throws Exception {
        jar(root.resolve(name + "/" + name + ".jar"), TestService.class, "");
        return Files.write(root.resolve(name + "/service.properties"), ("name=" + name).getBytes()).getParent();
    }

    // the tenant's service: its jar's Class-Path names the adaptor's jar beside it, which reads its properties there
    static Path argento(Path root, String properties) throws Exception {
        Path argento = root.resolve("argentoDynamicService");
        jar(argento.resolve("service.jar"), ArgentoDynamicService.class, "mtagent-adaptor.jar");
        Path adaptor = Paths.get(AgentStartupHookAdaptor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // When the adaptor classes sit in a directory, their com tree is packed into
        // mtagent-adaptor.jar; when they already come from a jar, that jar is copied as it is.
        if (Files.isDirectory(adaptor)) {
            try (Stream<Path> files = Files.walk(adaptor.resolve("com"))) {
                jar(argento.resolve("mtagent-adaptor.jar"), null, null, adaptor, files.filter(Files::isRegularFile)
                        .map(f -> adaptor.relativize(f).toString()).collect(Collectors.toList()));
            }
        } else {
            Files.copy(adaptor, argento.resolve("mtagent-adaptor.jar"));
        }
        return Files.write(argento.resolve("argentoDynamicService.properties"), properties.getBytes()).getParent();
    }

    // a manager polled by hand
    static DynamicServiceManager manager(DynamicServiceMBeanManager mbeans) throws Exception {
        // The scheduler supplier returns manualScheduler, so the manager's periodic polling never
        // runs and each run() call is exactly one poll.
        DynamicServiceManager dsm = new DynamicServiceManager(new DynamicServiceManagerCommandFileProcessor(mbeans), new DynamicServiceJarParser(),
                mbeans, () -> manualScheduler, new JMXServiceConfig(), new ConfigManager(null), new Java9Util(), new AgentInstallManager(), new DataPipelineConfiguration());
        dsm.configure(config);
        Thread.sleep(5);
        return dsm;
    }

    @Test
    void startsServicesFromEveryRootRunsCommandsAndStopsRemovedOnes() throws Exception {
        Path install = tmp.resolve("install/external-services"), runtime = tmp.resolve("runtime/external-services"), logs = tmp.resolve("logs");
        System.setProperty("fenvetra.agent.install.dir", tmp.resolve("install").toString());
        System.setProperty("appdynamics.agent.runtime.dir", tmp.resolve("runtime").toString());
        System.setProperty("appdynamics.agent.nodeName", "node1");
        // with an APM runtime dir, the adaptor opens its startup log in java.io.tmpdir
        System.setProperty("java.io.tmpdir", Files.createDirectories(logs).toString());
        service(install, "a");
        Path b = service(runtime, "b");
        // c lies under runtime/node1, matching the nodeName property set above.
        service(runtime.resolve("node1"), "c");
        // The argento service is registered but disabled, so its adaptor only logs that it will
        // not launch.
        argento(install, "enabled=false\nlaunch.adaptor.java.agent.params=p.yaml\n");
        File commands = runtime.resolve("serviceCommands.txt").toFile(), results = runtime.resolve("serviceCommandsResults.txt").toFile();
        // The first poll takes this file as already seen without running it, so no results file
        // exists yet.
        Files.write(commands.toPath(), "seen on the first poll only".getBytes());

        DynamicServiceMBeanManager mbeans = new DynamicServiceMBeanManager();
        DynamicServiceManager dsm = manager(mbeans);
        dsm.run();

        assertTrue(events.containsAll(Arrays.asList("start a DynamicServiceClassLoader", "start b DynamicServiceClassLoader", "start c DynamicServiceClassLoader")), events.toString());
        assertEquals(Arrays.asList("a", "argentoDynamicService", "b", "c"), sorted(dsm.getRegisteredDynamicServices().split(",")));
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(dsm.getObjectName()));
        File[] adaptorLogs = logs.toFile().listFiles((d, n) -> n.startsWith("argentoDynamicService_"));
        assertTrue(new String(Files.readAllBytes(adaptorLogs[0].toPath())).contains("Not launching as Dynamic Service is not enabled"));
        assertFalse(results.exists());

        events.clear();
        // deactivateService gives "disable a", and the manager-wide hot disable then reaches only
        // b and c. Of the two activations, only a's yields an enable.
        dsm.deactivateService("a");
        dsm.hotDisable();
        dsm.activateService("a");
        dsm.activateService("b");
        assertEquals(Arrays.asList("disable a", "disable b", "disable c", "enable a"), sorted(events.toArray(new String[0])));

        events.clear();
        Files.write(commands.toPath(), (dsm.getObjectName() + " deactivateService c\nnot-a-command\n").getBytes());
        // Moving the modification time ahead makes the next poll see the command file as changed
        // even within coarse timestamp resolution.
        commands.setLastModified(System.currentTimeMillis() + 5000);
        Files.walk(b).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        // After two polls, the command file has run once, with each line becoming an OK or FAILED
        // result in order, and b's deleted directory has been stopped.
        dsm.run();
        dsm.run();
        assertEquals(Arrays.asList("disable c", "stop b"), sorted(events.toArray(new String[0])));
        List<String> lines = Files.readAllLines(results.toPath());
        assertEquals("OK " + dsm.getObjectName() + " deactivateService c", lines.get(0));
        assertTrue(lines.get(1).startsWith("FAILED not-a-command: "), lines.get(1));
        mbeans.deregisterMBean(dsm.getObjectName());
    }

    @Test
    void unparsableUpdateKeepsPollingAndRestoredDirectoryStartsAgain() throws Exception {
        Path root = tmp.resolve("install/external-services");
        System.setProperty("fenvetra.agent.install.dir", tmp.resolve("install").toString());
        System.setProperty("appdynamics.agent.runtime.dir", tmp.resolve("runtime").toString());
        Path d = service(root, "d"), e = service(root, "e");
        DynamicServiceMBeanManager mbeans = new DynamicServiceMBeanManager();
        DynamicServiceManager dsm = manager(mbeans);
        dsm.run();

        // d's properties change while its jar is gone, so parsing gives no service info
        Files.delete(d.resolve("d.jar"));
        // The future timestamp marks d's properties as changed, so this poll parses d again.
        d.resolve("service.properties").toFile().setLastModified(System.currentTimeMillis() + 5000);
        Files.move(e, tmp.resolve("e"));
        events.clear();
        dsm.run();
        assertEquals(Arrays.asList("stop e"), events);
        // d stays registered even though its update gave no service info, and polling carries on.
        assertEquals("d", dsm.getRegisteredDynamicServices());

        // moved back with its modification time unchanged
        Files.move(tmp.resolve("e"), e);
        // Although e's files keep their old times, the directory's reappearance is enough for the
        // poll to start e again.
        dsm.run();
        assertEquals(Arrays.asList("stop e", "start e DynamicServiceClassLoader"), events);
        mbeans.deregisterMBean(dsm.getObjectName());
    }

    /**
     * scheduleAtFixedRate schedules nothing and returns a future whose single method always
     * answers true. execute runs tasks on the calling thread, so work the manager hands off
     * finishes before run() returns.
     */
    static final IAgentScheduledExecutorService manualScheduler = new IAgentScheduledExecutorService() {
        public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
            return mayInterrupt -> true;
        }

        public void execute(Runnable task) {
            task.run();
        }
    };

    /**
     * Empty properties for the manager's own configure call, naming DynamicServiceManager as the
     * implementation.
     */
    static final IServiceConfig config = new IServiceConfig() {
        public Map<String, String> getConfigProperties() { return Collections.emptyMap(); }
        public String getServiceImplementationClassName() { return DynamicServiceManager.class.getName(); }
    };

    static List<String> sorted(String[] items) {
        // Sorts in place, so the caller's array is reordered too.
        Arrays.sort(items);
        return Arrays.asList(items);
    }
}
