/*
 * Drives CustomRuleApplier end to end against a temporary config directory. The rules file is
 * applied first, then a rules node property replaces it, then a direct set replaces that, then a
 * rewritten file wins again, and deleting the file clears every applied rule. Each step reads the
 * transaction names back from the engine's applied rules, in order.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.java9.*;
import com.fenvetra.ee.agent.appagent.services.bciengine.*;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.*;
import com.fenvetra.ee.agent.appagent.services.retransformation.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.*;
import com.fenvetra.ee.agent.configuration.impl.*;
import com.fenvetra.ee.agent.resolver.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class CustomRuleApplierTest {

    @TempDir
    Path tmp;

    /**
     * Every rule targets the same class and method and differs only by name, so the names are all
     * the assertions can tell apart; with no names the root element is empty.
     */
    static String rules(String... names) {
        StringBuilder sb = new StringBuilder("<custom-interceptors>");
        for (String name : names) {
            sb.append("<rule interceptor='").append(TurboPOJOIdentifier.class.getName()).append("' class='com.acme.Shop' method='pay' name='").append(name).append("'/>");
        }
        return sb.append("</custom-interceptors>").toString();
    }

    static List<String> names(BCIEngineService engine) {
        List<String> names = new ArrayList<String>();
        for (TransformationRule rule : engine.getAppliedRules()) {
            // The cast holds because each rule built by rules() names TurboPOJOIdentifier as its
            // interceptor; any other context type would fail the test here with
            // ClassCastException.
            names.add(((TurboPOJOIdentifierContext) rule.getTransformationRuleContext()).getTransactionName());
        }
        return names;
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
        // Stamps the file 5000 ms ahead of the clock instead of keeping the time of the write
        // itself.
        file.setLastModified(System.currentTimeMillis() + 5000);
    }

    @Test
    void appliesRulesFromTheFileOrTheNodePropertyAndRemovesThemOnDelete() throws Exception {
        File file = tmp.resolve("custom-interceptors.xml").toFile(), nodeProperties = tmp.resolve("node.properties").toFile();
        write(file, rules("FileA", "FileB"));
        ConfigManager configManager = new ConfigManager(nodeProperties);
        BCIEngineService engine = new BCIEngineService(null);
        CustomRuleApplier applier = new CustomRuleApplier(new BCIFixerService(engine), engine, configManager, new CustomRuleResolver(),
                new Java9Util(), new DebugInterceptor());
        applier.init(Collections.singletonMap("config-dir", tmp.toString()));
        // Registered before the first apply, since the property and file steps below expect the
        // applier to react to checkForChanges.
        applier.addNodePropertyListener();
        applier.applyAllCustomRules();
        assertEquals(Arrays.asList("FileA", "FileB"), names(engine));

        write(nodeProperties, "custom-interceptors-rules=" + rules("Property"));
        configManager.checkForChanges();
        assertEquals(Collections.singletonList("Property"), names(engine));
        List<TransformationRule> applied = engine.getAppliedRules();
        applier.setCustomInterceptorsRules(rules("Property"));
        // Setting the same rules text again leaves the applied list as the very same object, so
        // unchanged text is not reapplied.
        assertSame(applied, engine.getAppliedRules());
        applier.setCustomInterceptorsRules(rules("Set"));
        assertEquals(Collections.singletonList("Set"), names(engine));

        write(file, rules("FileC"));
        configManager.checkForChanges();
        assertEquals(Collections.singletonList("FileC"), names(engine));

        assertTrue(file.delete());
        configManager.checkForChanges();
        assertTrue(engine.getAppliedRules().isEmpty());
    }
}
