/*
 * Drives CustomRuleApplier end to end against a custom-interceptors XML file in a temporary
 * directory. It writes five rules, applies them through a real BCIEngineService, then rewrites and
 * deletes the file, calling checkForChanges each time so the applied set is first replaced and
 * then emptied. The calls must come in the order init, applyAllCustomRules, checkForChanges,
 * because parseFile builds its path from the config directory that init sets.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.java9.*;
import com.fenvetra.ee.agent.appagent.services.bciengine.*;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.*;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.*;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.*;
import com.fenvetra.ee.agent.appagent.services.retransformation.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.*;
import com.fenvetra.ee.agent.configuration.impl.*;
import com.fenvetra.ee.agent.resolver.*;
import com.fenvetra.ee.agent.util.log4j.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class CustomRuleApplierTest {

    /**
     * Marker context returned by OwnParser, so the test can tell that the listener branch of
     * parseFile replaced the rule's context.
     */
    public static class Parsed extends ATransformationRuleContext {
    }

    /**
     * parseFile creates this through clazz.newInstance(), so it needs to stay a public static
     * class with a usable no-arg constructor.
     */
    public static class OwnParser implements ICustomInterceptorConfigParser {
        public ATransformationRuleContext parse(CustomRuleConfigurationContext context) {
            return new Parsed();
        }
    }

    @TempDir
    Path tmp;

    /**
     * Builds one rule element for the given interceptor on com.acme.Shop.checkout; extra carries
     * any attributes that interceptor reads, for example level='info'.
     */
    static String rule(Class<?> interceptor, String extra) {
        return "<rule interceptor='" + interceptor.getName() + "' class='com.acme.Shop' method='checkout' " + extra + "/>";
    }

    /**
     * The modification time is pushed 5000 ms forward so each rewrite carries a later timestamp
     * than the one before, even when two writes fall within the same clock tick.
     */
    void write(File file, String rules) throws Exception {
        Files.write(file.toPath(), ("<custom-interceptors>" + rules + "</custom-interceptors>").getBytes());
        file.setLastModified(file.lastModified() + 5000);
    }

    @Test
    void appliesRulesFromTheFileAgainOnChangeAndRemovesThemOnDelete() throws Exception {
        File file = tmp.resolve("custom-interceptors.xml").toFile();
        // One rule per branch of parseFile: debug, Turbo POJO, the EUM JSP marker and a listener
        // parser, plus String.class, which matches no branch and keeps its plain configuration
        // context.
        write(file, rule(DebugInterceptor.class, "level='info'") + rule(TurboPOJOIdentifier.class, "name='Checkout'")
                + rule(EUMJspServiceMarkerInterceptor.class, "") + rule(OwnParser.class, "") + rule(String.class, ""));
        ConfigManager configManager = new ConfigManager(null);
        BCIEngineService engine = new BCIEngineService(null);
        CustomRuleApplier applier = new CustomRuleApplier(new BCIFixerService(engine), engine, configManager, new CustomRuleResolver(),
                new Java9Util(), new DebugInterceptor());
        // Registered before init and apply so that the listener loop in parseFile already sees
        // OwnParser.
        CustomRuleApplierListeners.add(OwnParser.class);
        applier.init(Collections.singletonMap("config-dir", tmp.toString()));

        applier.applyAllCustomRules();

        List<TransformationRule> rules = engine.getAppliedRules();
        assertEquals(5, rules.size());
        assertEquals(ADLevel.INFO, ((DebugInterceptor.Context) rules.get(0).getTransformationRuleContext()).getLevel());
        assertEquals("Checkout", ((TurboPOJOIdentifierContext) rules.get(1).getTransformationRuleContext()).getTransactionName());
        // The EUM branch swaps in a freshly built rule, so only its filter is checked, which is
        // expected to read class plus method.
        assertEquals("com.acme.Shop.checkout", rules.get(2).getFilter().toString());
        assertTrue(rules.get(3).getTransformationRuleContext() instanceof Parsed);
        assertTrue(rules.get(4).getTransformationRuleContext() instanceof CustomRuleConfigurationContext);

        // A single rule with no name attribute; the transaction name is expected to fall back to
        // "com.acme.Shop.checkout".
        write(file, rule(TurboPOJOIdentifier.class, ""));
        // The change is expected to reach onChange, which reloads the whole file and applies a new
        // set that replaces the previous five rules.
        configManager.checkForChanges();
        assertEquals("com.acme.Shop.checkout", ((TurboPOJOIdentifierContext) engine.getAppliedRules().get(0).getTransformationRuleContext()).getTransactionName());
        assertEquals(1, engine.getAppliedRules().size());

        // Deleting the watched file is expected to reach onDelete, whose empty start/finish pair
        // removes every applied rule.
        assertTrue(file.delete());
        configManager.checkForChanges();
        assertTrue(engine.getAppliedRules().isEmpty());
    }
}
