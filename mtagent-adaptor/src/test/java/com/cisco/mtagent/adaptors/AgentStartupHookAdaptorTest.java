/*
 * Tests the startup hook adaptor by copying its class into a jar in a temporary launch folder,
 * loading it through a separate class loader and calling its static methods by reflection. Each
 * launch test writes the launch properties (and, in one case, a real agent jar) and calls
 * fromOTELExtension. It then checks the returned flag, the system properties the launch set and
 * the single startup log file, and sometimes moves that log with
 * renameAgentStartupAdaptorLogToFinalLogDir. tearDown clears every property a test touches and
 * restores java.io.tmpdir, so tests sharing the JVM do not see each other's settings.
 */
package com.cisco.mtagent.adaptors;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

class AgentStartupHookAdaptorTest {

	/**
	 * JUnit gives each test a fresh folder; every jar, properties file and log the tests build
	 * sits under it.
	 */
	@TempDir
	Path tmp;
	/**
	 * Read when the test instance is built, before any test redirects the temp folder, so tearDown
	 * can put it back.
	 */
	final String tmpDir = System.getProperty("java.io.tmpdir");

	@AfterEach
	void tearDown() {
		// These are the properties the tests set or expect a launch to set; clearing them keeps
		// one test's values from reaching the next.
		for (String name : new String[] {"t.premain", "t.sys.both", "t.sys.kept", "multi.tenant.agent.logs.dir", "multi.tenant.agent.runtime.dir"}) {
			System.clearProperty(name);
		}
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/**
	 * Writes a jar holding exactly one entry, with a manifest only when one is given.
	 */
	static void jar(Path file, Manifest mf, String name, byte[] content) throws Exception {
		Files.createDirectories(file.getParent());
		// The manifest constructor of JarOutputStream needs a non-null manifest, so a null mf
		// picks the plain constructor and the jar gets no manifest.
		try (JarOutputStream out = mf == null ? new JarOutputStream(new FileOutputStream(file.toFile())) : new JarOutputStream(new FileOutputStream(file.toFile()), mf)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
		}
	}

	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
	}

	// The adaptor must run from its own jar; a fresh loader gives a fresh one-shot launch state.
	static Class<?> adaptorIn(Path adaptorDir) throws Exception {
		// The launch folder decides where the adaptor looks for its properties, so the class is
		// placed there rather than run from the test class path.
		Path jar = adaptorDir.resolve("mtagent-adaptor.jar");
		jar(jar, null, "com/cisco/mtagent/adaptors/AgentStartupHookAdaptor.class", Files.readAllBytes(Paths.get(AgentStartupHookAdaptor.class.getResource("AgentStartupHookAdaptor.class").toURI())));
		// With a null parent only the bootstrap loader sits above this loader, so the test's own
		// copy of the class is never reached and static state starts empty each time.
		return new URLClassLoader(new URL[] {jar.toUri().toURL()}, null).loadClass(AgentStartupHookAdaptor.class.getName());
	}

	static boolean fromOTELExtension(Class<?> adaptor, Instrumentation inst, List<String> log, String extensionFolder) throws Exception {
		// Reflection is needed because the class comes from another loader; the attributes are
		// fixed to service.name=svc and the OSS loader is null.
		return (Boolean) adaptor.getMethod("fromOTELExtension", Instrumentation.class, List.class, String.class, Map.class, ClassLoader.class, String.class)
				.invoke(null, inst, log, extensionFolder, Collections.singletonMap("service.name", "svc"), null, "opentelemetry-javaagent.jar");
	}

	static String logIn(Path dir) throws Exception {
		// Asserts there is exactly one startup log, found by its file name prefix, and returns its
		// text.
		File[] logs = dir.toFile().listFiles((d, n) -> n.startsWith("ossAgentArgentoExtensionService_"));
		assertEquals(1, logs.length);
		return new String(Files.readAllBytes(logs[0].toPath()));
	}

	@Test
	void launchesAgentPremainWithSettingsClassPathsAndStartupLog() throws Exception {
		Path dir = tmp.resolve("argentoDynamicService"), ext = tmp.resolve("ext"), src = tmp.resolve("src");
		// a tiny premain in the agent jar; the Controller it needs sits in a Class-Path jar whose long name wraps the manifest line
		write(src.resolve("com/cisco/mtagent/boot/Controller.java"), "package com.cisco.mtagent.boot; public class Controller {}");
		// P has the same fourteen parameters as the agent premain and stores the params, the OSS
		// flag, the service name, the jar name, the running thread's name and a new Controller in
		// t.premain, so one property shows what the adaptor passed.
		write(src.resolve("t/P.java"), "package t; public class P { public static void dynamicServiceAndOSSExtensionPremain(String mode, String params,"
				+ " java.lang.instrument.Instrumentation i, String apmDir, java.io.FileOutputStream log, String logsDir, String logFile, Object adaptor,"
				+ " String runtimeDir, boolean oss, java.util.Map attrs, ClassLoader cl, String ossJar, boolean onPrem) { System.setProperty(\"t.premain\","
				+ " params + '|' + oss + '|' + attrs.get(\"service.name\") + '|' + ossJar + '|' + Thread.currentThread().getName() + '|' + new com.cisco.mtagent.boot.Controller()); } }");
		// The compiler returns 0 on success; with no output folder the class files land beside
		// their sources, where the next lines read them.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.resolve("t/P.java").toString(), src.resolve("com/cisco/mtagent/boot/Controller.java").toString()));
		// The name is long enough that the Class-Path manifest line must wrap onto a continuation
		// line, which the adaptor has to rejoin to find Controller.
		String lib = "lib/controller-with-a-name-long-enough-to-wrap-the-manifest-class-path-line.jar";
		jar(dir.resolve(lib), null, "com/cisco/mtagent/boot/Controller.class", Files.readAllBytes(src.resolve("com/cisco/mtagent/boot/Controller.class")));
		jar(dir.resolve("lib/boot.jar"), null, "t-boot.txt", "boot".getBytes());
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Premain-Class", "t.P");
		mf.getMainAttributes().putValue("Class-Path", lib);
		mf.getMainAttributes().putValue("Boot-Class-Path", "lib/boot.jar");
		jar(dir.resolve("mtagent.jar"), mf, "t/P.class", Files.readAllBytes(src.resolve("t/P.class")));
		// The agent jar is named relative to the launch folder, and the params value is expected
		// as the premain's second argument.
		write(dir.resolve("argentoDynamicService.properties"), "dynamic.service.java.agent.jar=mtagent.jar\nlaunch.adaptor.java.agent.params=mtagent-params.yaml\n");
		// t.sys.both is set in both files and t.sys.kept is already set, so the asserts below show
		// the extension file wins and a property already set is not overwritten.
		write(dir.resolve("argentoDynamicService-system.properties"), "t.sys.both=adaptor\nt.sys.kept=adaptor\n");
		write(ext.resolve("otel-extension-system.properties"), "t.sys.both=ext\n");
		System.setProperty("t.sys.kept", "preset");
		// Mutable because the launch drains it into the startup log; it is asserted empty
		// afterwards.
		List<String> extensionLog = new ArrayList<String>(Collections.singletonList("hello from the extension"));
		Class<?> adaptor = adaptorIn(dir);

		// ByteBuddyAgent.install attaches to this JVM and returns a real Instrumentation, which
		// the launch needs for its class path changes.
		assertTrue(fromOTELExtension(adaptor, ByteBuddyAgent.install(), extensionLog, ext.toString()));

		// The premain runs on the adaptor's own thread, so this polls up to 100 times at 50 ms,
		// about 5 seconds, for the log line written once the agent is running.
		for (int i = 0; i < 100 && !logIn(dir).contains("agent should be running"); i++) {
			Thread.sleep(50);
		}
		// Reading left to right: params file, OSS flag true, service name, OSS jar name, launch
		// thread name, and a Controller instance that only loads if the wrapped Class-Path was
		// applied.
		assertTrue(System.getProperty("t.premain").startsWith("mtagent-params.yaml|true|svc|opentelemetry-javaagent.jar|Cisco-Multi-Tenant-Agent-Startup-Hook-Adapter-Thread|com.cisco.mtagent.boot.Controller@"));
		assertEquals("ext", System.getProperty("t.sys.both"));
		assertEquals("preset", System.getProperty("t.sys.kept"));
		assertTrue(extensionLog.isEmpty());
		String log = logIn(dir);
		assertTrue(log.contains("(From OTEL Extension Launch) hello from the extension"), log);
		assertTrue(log.contains("Adding jar " + dir.resolve(lib) + " to system loader classpath"), log);
		assertTrue(log.contains("Adding Adaptor Agent jar " + dir.resolve("lib/boot.jar") + " to boot loader classpath"), log);

		Path logs = Files.createDirectories(tmp.resolve("logs"));
		StringBuilder errors = new StringBuilder();
		// The method is static, hence the null target; it returns the moved log's path and writes
		// any failure into errors.
		String moved = (String) adaptor.getMethod("renameAgentStartupAdaptorLogToFinalLogDir", String.class, StringBuilder.class).invoke(null, logs.toString(), errors);
		assertEquals("", errors.toString());
		assertEquals(logs.toFile(), new File(moved).getParentFile());
		assertTrue(logIn(logs).contains("Now moving Agent Startup Adaptor Log"));
		// After a successful move no startup log is left in the launch folder.
		assertEquals(0, dir.toFile().listFiles((d, n) -> n.startsWith("ossAgentArgentoExtensionService_")).length);
	}

	@Test
	void disabledServiceDoesNotLaunchAndSecondLaunchOnlyReportsIt() throws Exception {
		Path dir = tmp.resolve("argentoDynamicService"), logs = Files.createDirectories(tmp.resolve("logs"));
		write(dir.resolve("argentoDynamicService.properties"), "enabled=false\nlaunch.adaptor.java.agent.params=p.yaml\n");
		System.setProperty("multi.tenant.agent.logs.dir", logs.toString());
		Class<?> adaptor = adaptorIn(dir);

		// Null instrumentation and log are enough here because a disabled service stops before
		// using them.
		assertFalse(fromOTELExtension(adaptor, null, null, tmp.toString()));
		// The second call on the same loaded class meets the one-shot launch state that the first
		// call already used.
		assertFalse(fromOTELExtension(adaptor, null, null, tmp.toString()));

		String log = logIn(logs);
		assertTrue(log.contains("Initial logging set from the override logs dir: " + logs), log);
		assertTrue(log.contains("Not launching as Dynamic Service is not enabled"), log);
		// Splitting on the marker gives two pieces only when it occurs once, so the second call
		// does not log a new launch.
		assertEquals(2, log.split("Now launching the AgentStartupHookAdaptor").length);
	}

	@Test
	void missingAgentJarFailsTheLaunchLoggedInTempDirUnderApmRuntimeDir() throws Exception {
		Path dir = tmp.resolve("argentoDynamicService"), temp = Files.createDirectories(tmp.resolve("temp"));
		write(dir.resolve("argentoDynamicService.properties"), "dynamic.service.java.agent.jar=missing.jar\nlaunch.adaptor.java.agent.params=p.yaml\n");
		System.setProperty("multi.tenant.agent.runtime.dir", tmp.toString());
		// The temp folder is redirected so the test can find the log written when no logs folder
		// override is set.
		System.setProperty("java.io.tmpdir", temp.toString());

		assertFalse(fromOTELExtension(adaptorIn(dir), null, null, tmp.toString()));

		String log = logIn(temp);
		assertTrue(log.contains("Initial logging set from the APM Runtime setting: " + tmp), log);
		assertTrue(log.contains("Multi Tenant Agent Jar " + dir.resolve("missing.jar") + " does not exist"), log);
	}

	@Test
	void launchDirWithASpaceIsDecoded() throws Exception {
		Path dir = tmp.resolve("argento service");
		Class<?> adaptor = adaptorIn(dir);
		// The folder name contains a space, which a file URL encodes as %20; the launch dir must
		// come back decoded.
		assertEquals(dir.toString(), adaptor.getMethod("getAdaptorLaunchDir").invoke(adaptor.getMethod("getInstance").invoke(null)));
	}

	@Test
	void manifestClassPathWrappedAtTheSpaceBetweenJarsKeepsThemApart() throws Exception {
		// 12 bytes of "Class-Path: " and this 60-character name fill the first 72-byte line
		String first = "lib/" + String.join("", Collections.nCopies(52, "a")) + ".jar";
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Class-Path", first + " lib/b.jar");
		jar(tmp.resolve("mtagent.jar"), mf, "a.txt", "a".getBytes());
		Map<String, String> map = new HashMap<String, String>();
		// getManifestFile is private and called on the test's own copy of the class; the boolean
		// array argument is passed as null.
		Method getManifestFile = AgentStartupHookAdaptor.class.getDeclaredMethod("getManifestFile", String.class, Map.class, boolean[].class);
		getManifestFile.setAccessible(true);
		getManifestFile.invoke(new AgentStartupHookAdaptor(), tmp.resolve("mtagent.jar").toString(), map, null);
		// The separating space must survive the rejoin; losing it would merge the two jar names
		// into one path.
		assertEquals(first + " lib/b.jar", map.get("Class-Path"));
	}

	@Test
	void failedLogMoveKeepsTheStartupLog() throws Exception {
		Path dir = tmp.resolve("argentoDynamicService");
		write(dir.resolve("argentoDynamicService.properties"), "enabled=false\nlaunch.adaptor.java.agent.params=p.yaml\n");
		Class<?> adaptor = adaptorIn(dir);
		fromOTELExtension(adaptor, null, null, tmp.toString());
		StringBuilder errors = new StringBuilder();

		// The target folder does not exist, so the move fails and returns null.
		assertNull(adaptor.getMethod("renameAgentStartupAdaptorLogToFinalLogDir", String.class, StringBuilder.class).invoke(null, tmp.resolve("missing").toString(), errors));

		// The log must still be in the launch folder; errors.toString() serves as the failure
		// message so the reported error shows up if this fails.
		assertTrue(logIn(dir).contains("Now moving Agent Startup Adaptor Log"), errors.toString());
	}
}
