// An example doing the APM agent's part, as the agent that calls these pieces is not rebuilt here: it builds
// apm-agent's pieces (or, with apm-interceptors' jar ahead on the class path, its CustomRuleApplier) on the stand-ins as the
// agent would, sets the injector, runs each piece on the given files and prints what comes back.
// Arguments: the custom interceptor rules file, the scrubber XML and the node properties file (see README).
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.java9.Java9Util;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.CustomRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRegistryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaProducerExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.CurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.impl.ConfigManager;
import com.fenvetra.ee.agent.resolver.CustomRuleResolver;
import com.fenvetra.ee.agent.util.AnteMortemCleanable;
import com.fenvetra.ee.agent.util.ThreadMapContainer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Runs each agent piece in turn on one thread, sharing the config manager, the scrubber, the rule
 * engine and one transaction context between the steps, then blocks until the engine's applied
 * rule list changes.
 */
public class AgentPiecesExample {

    /**
     * A missing argument throws ArrayIndexOutOfBoundsException at its first use: args[0] and
     * args[2] are read first, then args[1] when the scrubber XML is parsed.
     */
    public static void main(String[] args) throws Exception {
        // Made absolute so that getParent below returns a directory even for a bare name: new
        // File("rules.xml").getParent() is null, while the absolute form yields the working
        // directory.
        File rulesFile = new File(args[0]).getAbsoluteFile();
        ConfigManager configManager = new ConfigManager(new File(args[2]));
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();
        scrubber.parseAndSetFiltersFromXml(Element.of(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1])).getDocumentElement()));
        // The injector is set before any piece runs. Each getOpenTelemetryModule call builds a new
        // module, while getSensitiveDataScrubber always returns the one scrubber that is also used
        // directly at the end.
        LifeCycleManager.setInjector(new ServiceComponent() {
            public SensitiveDataScrubber getSensitiveDataScrubber() { return scrubber; }
            public OpenTelemetryModule getOpenTelemetryModule() { return new OpenTelemetryModule(); }
        });

        // Custom interceptor rules from the file, then from the node property (apm-interceptors' version takes it when it registers)
        BCIEngineService engine = new BCIEngineService(null);
        // This is the same engine whose getAppliedRules is printed below and polled in the final
        // loop, so the printed lists show what the applier did.
        CustomRuleApplier applier = new CustomRuleApplier(new BCIFixerService(engine), engine, configManager, new CustomRuleResolver(),
                new Java9Util(), new DebugInterceptor());
        Map<String, String> props = new HashMap<String, String>();
        // The path is split into directory and name because the applier rebuilds it as configDir +
        // separator + name, and init registers a file-change listener on that rebuilt path.
        props.put("config-dir", rulesFile.getParent());
        props.put("custom-interceptors-file", rulesFile.getName());
        applier.init(props);
        System.out.println("CustomRuleApplier from " + CustomRuleApplier.class.getProtectionDomain().getCodeSource().getLocation());
        // Fails if init has not run first, since the applier's interceptor file name would still
        // be null.
        applier.applyAllCustomRules();
        System.out.println("Rules from the file: " + engine.getAppliedRules());
        // The list is printed again straight after registering to show whether registration
        // changed the applied rules.
        configManager.registerConfigPropertyChangeListener(applier);
        System.out.println("Rules once registered for node properties: " + engine.getAppliedRules());

        // A transaction from the node properties, and its correlation header for a downstream call
        List<ComponentLink> callerChain = new ArrayList<ComponentLink>();
        // The property holds comma-separated "caller->callee" pairs, each trimmed: "web->db,
        // db->cache" gives (web, db) and (db, cache). A pair without "->" throws
        // ArrayIndexOutOfBoundsException.
        for (String link : configManager.getNodeProperty("example-caller-chain").split(",")) {
            callerChain.add(new ComponentLink(link.split("->")[0].trim(), link.split("->")[1].trim()));
        }
        // example-bt-id must parse as a long, or NumberFormatException ends the run; the
        // traceparent and tracestate properties go unchanged into a TraceContext.
        CurrentTransactionContext ctc = new CurrentTransactionContext(new AgentBusinessTransaction(Long.parseLong(configManager.getNodeProperty("example-bt-id"))),
                callerChain, null, false, new TraceContext(configManager.getNodeProperty("example-traceparent"), configManager.getNodeProperty("example-tracestate")), null);
        TransactionIdentificationContext tic = new TransactionIdentificationContext(ctc, false, true, ctc.getRequestGuid());
        // incrementAndGet returns the counter's new value, so the segment number prepared for the
        // downstream call is one past the counter's previous value.
        tic.prepareSnapshotSequenceStringForDownstream(ctc.getInProcessSegmentsCounter().incrementAndGet());
        System.out.println("Correlation header for a downstream call: " + tic.getRequestGuidOrCorrelationHeader());

        String url = configManager.getNodeProperty("example-url"), message = configManager.getNodeProperty("example-message");
        // A registry config with an empty set is registered before the first getErrorObject call
        // below.
        ErrorObjectFactory.registerErrorRegistryConfig(new ErrorRegistryConfig(Collections.<String>emptySet()));
        System.out.println("Error object: " + ErrorObjectFactory.getErrorObject(new IllegalStateException(message), url).getEventSummary());

        ProducerRecord<String, String> record = new ProducerRecord<String, String>("example", message);
        // The transaction is current only around onMethodBegin, so the interceptor sees ctc;
        // clearing it afterwards leaves this thread with no current transaction for the later
        // steps.
        TransactionMonitoringService.setCurrentTransaction(ctc);
        new KafkaProducerExitInterceptor().onMethodBegin(null, "KafkaProducer", "send", new Object[]{record}, 1);
        TransactionMonitoringService.setCurrentTransaction(null);
        // Lists the headers the interceptor added to the record; values are decoded with the
        // platform default charset.
        for (Header header : record.headers()) {
            System.out.println("Kafka record header " + header.key() + ": " + new String(header.value()));
        }

        ThreadMapContainer<AnteMortemCleanable> contexts = new ThreadMapContainer<AnteMortemCleanable>(
                ADLoggerFactory.getLogger("com.fenvetra.example.ThreadMapContainer"), AgentSchedulerManager::getAgentGlobalScheduler);
        Thread thread = Thread.currentThread();
        // The context is a lambda whose message prints only if the container runs its cleanup on
        // it.
        contexts.saveContextForThread(thread, () -> System.out.println("ThreadMapContainer cleaned up the context of transaction " + tic.getBtID()));
        System.out.println("ThreadMapContainer keeps a context for thread " + thread.getName() + ": " + (contexts.retrieveContextForThread(thread) != null));
        contexts.removeContextForThread(thread);
        System.out.println("ThreadMapContainer keeps a context after removal: " + (contexts.retrieveContextForThread(thread) != null));

        // Both calls go through the scrubber configured from args[1], on the same URL and message
        // used for the error object and the Kafka record.
        System.out.println("Scrubbed URL: " + scrubber.scrubURL(url));
        System.out.println("Scrubbed message: " + scrubber.maskErrorObjectIfSensitive(new ErrorPageObject(new ErrorPageConfig("error page", message), url)).getEventDetail());

        // The agent's config manager checks its files periodically; the rules are printed again once they change
        System.out.println("Waiting for " + rulesFile + " or " + args[2] + " to change");
        List<TransformationRule> applied = engine.getAppliedRules();
        // Compares list references, not contents: the loop ends once getAppliedRules returns a
        // different list object, even one with equal rules, and a change made in place to the same
        // list does not end it.
        while (applied == engine.getAppliedRules()) {
            Thread.sleep(1000);
            // Each pass sleeps one second, then asks the config manager to check its files, which
            // is how the applier, registered for the rules file in init and for node properties
            // above, gets to reapply rules.
            configManager.checkForChanges();
        }
        System.out.println("Rules after the change: " + engine.getAppliedRules());
    }
}
