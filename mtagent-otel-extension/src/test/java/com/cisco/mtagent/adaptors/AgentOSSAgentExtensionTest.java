/*
 * Tests the OTEL extension's afterAgent: it finds a deployment jar in the extensions folder or
 * inside the agent jar, extracts it into a deploy folder, adds the adaptor jar to the system class
 * path and calls the adaptor class that the wrapper properties name. setUp installs a proxy
 * Instrumentation that records appended jar names, points the javaagent file holder at a jar in
 * the temp folder and sets resource attributes. RecordingAdaptor stores the arguments it receives,
 * and the tests compare them with the expected folder, attributes, class loader and jar name.
 * tearDown clears each property the tests set and restores java.io.tmpdir.
 */
package com.cisco.mtagent.adaptors;

import io.opentelemetry.javaagent.bootstrap.InstrumentationHolder;
import io.opentelemetry.javaagent.bootstrap.JavaagentFileHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

class AgentOSSAgentExtensionTest {

    // The adaptor the wrapper properties name: records its call and adds a line to the extension's log buffer.
    public static class RecordingAdaptor {
        /**
         * Static so the test can read it after afterAgent returns; setUp resets it to null, which
         * the tests treat as "never called".
         */
        static Object[] args;
        public static boolean fromOTELExtension(Instrumentation inst, List<String> log, String folder, Map<String,String> attributes, ClassLoader loader, String agentJarName) {
            args = new Object[] {inst, log, folder, attributes, loader, agentJarName};
            // This line must appear in the extension log, so the buffer is written out after the
            // adaptor returns.
            log.add("adaptor called from "+folder);
            return true;
        }
    }

    @TempDir
    Path tmp;
    /**
     * Names of the jars passed to appendToSystemClassLoaderSearch, in call order.
     */
    final List<String> appended = new ArrayList<String>();
    final String tmpDir = System.getProperty("java.io.tmpdir");

    @BeforeEach
    void setUp() throws Exception {
        RecordingAdaptor.args = null;
        // Every Instrumentation call on the proxy returns null; only
        // appendToSystemClassLoaderSearch is recorded, by the JarFile's name.
        InstrumentationHolder.setInstrumentation((Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Instrumentation.class}, (p, m, a) -> {
            if (m.getName().equals("appendToSystemClassLoaderSearch")) appended.add(((JarFile) a[0]).getName());
            return null;
        }));
        System.setProperty("otel.resource.attributes", "team=sec");
        Files.createDirectories(tmp.resolve("agent"));
        Files.createDirectories(tmp.resolve("ext"));
        // The javaagent file sits in agent/, which is also where extensionLog looks for the
        // extension's log.
        JavaagentFileHolder.setJavaagentFile(tmp.resolve("agent/opentelemetry-javaagent.jar").toFile());
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("otel.resource.attributes");
        System.clearProperty("otel.javaagent.extensions");
        System.clearProperty("oss-agent-mtagent-extension-deploy-to");
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Takes name/content pairs; ISO-8859-1 maps each char to one byte, so a nested jar held in a
     * String comes back byte for byte.
     */
    static byte[] jar(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i+1].getBytes("ISO-8859-1"));
            }
        }
        return bytes.toByteArray();
    }

    String deploymentJar(String deployTo) throws Exception {
        // The wrapper properties give the extension name, the deploy folder, the adaptor class
        // (RecordingAdaptor, found on the test class path) and the adaptor and implementation jar
        // paths inside the deployment jar.
        String wrapper = "deploy.extension.name=argentoDynamicService\ndeploy.extension.files.to="+deployTo
            +"\ndeploy.extension.adaptor.class="+RecordingAdaptor.class.getName()
            +"\ndeploy.extension.adaptor.jar=argentoDynamicService/adaptor.jar"
            +"\ndeploy.extension.component.implementation.jar=argentoDynamicService/mtagent.jar\n";
        // The deployment jar holds the wrapper properties, a nested adaptor jar containing only
        // a.txt, and the service's properties file.
        return new String(jar("oss-agent-mtagent-extension-wrapper-config.properties", wrapper,
            "argentoDynamicService/adaptor.jar", new String(jar("a.txt", "a"), "ISO-8859-1"),
            "argentoDynamicService/argentoDynamicService.properties", "enabled=true\n"), "ISO-8859-1");
    }

    void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            // Uses the same ISO-8859-1 mapping as jar, so jar bytes passed through a String are
            // written unchanged.
            out.write(content.getBytes("ISO-8859-1"));
        }
    }

    String extensionLog() throws Exception {
        // Exactly one log whose name starts with the error_shutdown prefix must exist next to the
        // agent jar.
        File[] logs = tmp.resolve("agent").toFile().listFiles((d, n) -> n.startsWith("ossAgentArgentoExtensionService_error_shutdown_"));
        assertEquals(1, logs.length);
        return new String(Files.readAllBytes(logs[0].toPath()));
    }

    @Test
    void unpacksDeploymentJarFromExtensionsFolderCleansAndLaunchesAdaptor() throws Exception {
        Path deploy = tmp.resolve("deploy");
        write(tmp.resolve("agent/opentelemetry-javaagent.jar"), new String(jar("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"), "ISO-8859-1"));
        write(tmp.resolve("ext/oss-agent-mtagent-extension-deployment.jar"), deploymentJar(deploy.toString()));
        // stale.txt is expected to be removed and keep.txt under the service folder to stay, so
        // cleaning clears the deploy root but not the service subfolder.
        write(deploy.resolve("stale.txt"), "old");
        write(deploy.resolve("argentoDynamicService/keep.txt"), "kept");
        System.setProperty("otel.javaagent.extensions", tmp.resolve("ext").toString());

        new AgentOSSAgentExtension().afterAgent(null);

        assertEquals(tmp.resolve("ext").toString(), RecordingAdaptor.args[2]);
        Map<?,?> attributes = (Map<?,?>) RecordingAdaptor.args[3];
        assertEquals("sec", attributes.get("team"));
        assertEquals("1.44.1", attributes.get("telemetry.sdk.version"));
        // From the extensions folder the adaptor gets the parent of the extension's loader; the
        // fat-jar case below expects the extension's own loader.
        assertSame(AgentOSSAgentExtension.class.getClassLoader().getParent(), RecordingAdaptor.args[4]);
        assertEquals("opentelemetry-javaagent.jar", RecordingAdaptor.args[5]);
        // Exactly one append, the extracted adaptor jar; the path is joined with "/", as on
        // Unix-like systems.
        assertEquals(Collections.singletonList(deploy+"/argentoDynamicService/adaptor.jar"), appended);
        assertFalse(Files.exists(deploy.resolve("stale.txt")));
        // The wrapper properties are read from the deployment jar but not extracted.
        assertFalse(Files.exists(deploy.resolve("oss-agent-mtagent-extension-wrapper-config.properties")));
        assertTrue(Files.exists(deploy.resolve("argentoDynamicService/keep.txt")));
        assertTrue(Files.exists(deploy.resolve("argentoDynamicService/argentoDynamicService.properties")));
        String log = extensionLog();
        assertTrue(log.contains("Extracting file argentoDynamicService/adaptor.jar"), log);
        assertTrue(log.contains("adaptor called from "+tmp.resolve("ext")), log);
    }

    @Test
    void fatJarWithoutResourceAttributesExtractsToTempFolderAndHonoursDeployFolderSetting() throws Exception {
        Path deploy = tmp.resolve("deploy2");
        // Here the agent jar carries the deployment jar, an inst/ entry for the util class and a
        // system properties file, as a fat agent jar would.
        write(tmp.resolve("agent/opentelemetry-javaagent.jar"), new String(jar("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
            "inst/com/cisco/mtagent/adaptors/AgentOSSAgentExtensionUtil.classdata", "x",
            "oss-agent-mtagent-extension-deployment.jar", deploymentJar(tmp.resolve("unused").toString()),
            "otel-extension-system.properties", "a=b\n"), "ISO-8859-1"));
        System.setProperty("java.io.tmpdir", tmp.toString());
        // This property is expected to override deploy.extension.files.to, which is why the unused
        // folder must never be created.
        System.setProperty("oss-agent-mtagent-extension-deploy-to", deploy.toString());
        // Without resource attributes, service.name is expected to fall back to
        // unknown_service:java.
        System.clearProperty("otel.resource.attributes");
        // a folder of the fixed name made beforehand (e.g. by another user) is neither used nor removed
        write(tmp.resolve("secureapp-tmp-extension-folder/other.txt"), "other");

        new AgentOSSAgentExtension().afterAgent(null);

        String folder = (String) RecordingAdaptor.args[2];
        // The extraction folder starts with the fixed name but is a different folder, and it is
        // gone once afterAgent returns.
        assertTrue(folder.startsWith(tmp.resolve("secureapp-tmp-extension-folder").toString()), folder);
        assertEquals("unknown_service:java", ((Map<?,?>) RecordingAdaptor.args[3]).get("service.name"));
        assertFalse(new File(folder).exists());
        assertTrue(Files.exists(tmp.resolve("secureapp-tmp-extension-folder/other.txt")));
        assertSame(AgentOSSAgentExtension.class.getClassLoader(), RecordingAdaptor.args[4]);
        assertTrue(Files.exists(deploy.resolve("argentoDynamicService/adaptor.jar")));
        assertFalse(Files.exists(tmp.resolve("unused")));
    }

    @Test
    void resourceAttributeValueWithACommaIsKeptWhole() {
        // The comma inside note's value is percent-encoded, so it must not split the pair; it
        // decodes to "a,b".
        System.setProperty("otel.resource.attributes", "team=sec,note=a%2Cb");

        Map<String,String> attributes = new AgentOSSAgentExtensionUtil().convertResourceToMap();

        assertEquals("a,b", attributes.get("note"));
        assertEquals("sec", attributes.get("team"));
    }

    @Test
    void missingDeploymentJarIsLoggedAndNothingLaunches() throws Exception {
        write(tmp.resolve("agent/opentelemetry-javaagent.jar"), new String(jar("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"), "ISO-8859-1"));
        System.setProperty("otel.javaagent.extensions", tmp.resolve("ext").toString());

        new AgentOSSAgentExtension().afterAgent(null);

        // With no deployment jar in the extensions folder or the agent jar, the adaptor is never
        // called.
        assertNull(RecordingAdaptor.args);
        assertTrue(extensionLog().contains("Could not find the deployment jar in the Extension folder: "+tmp.resolve("ext")));
    }
}
