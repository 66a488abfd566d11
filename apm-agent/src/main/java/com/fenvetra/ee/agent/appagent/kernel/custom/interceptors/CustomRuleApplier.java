/*
 * Reads custom interceptor rules from a config file, turns each rule's raw configuration into a
 * typed context, and applies the whole set through BCIRuleApplier. The set is applied again
 * whenever the config manager reports that the file changed, and an empty set is applied when the
 * file is deleted. init must run first, because it sets configDir and interceptorFile, and
 * parseFile and addListener build the file path from those two fields. applyAllCustomRules applies
 * these rules first and the inheritance fixer's rules after them.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.ICustomInterceptorConfigParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomMatchRuleParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMJspServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.POJOPauseClockInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifierContext;
import com.fenvetra.ee.agent.resolver.CustomRuleResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomRuleApplier implements IConfigFileChangeListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomRuleApplier");

    private final BCIRuleApplier bciRuleApplier;
    private final BCIFixerService inheritanceRulesFixer;
    private final IConfigManager configManager;
    private final CustomRuleResolver resolver;
    private final CustomRuleApplierListeners listeners;
    private final IJava9Util java9Util;
    private final DebugInterceptor debugInterceptor;

    private String configDir;
    private String interceptorFile;

    /**
     * The pause-clock interceptor and the injected debug interceptor are bound into
     * FastInterceptorClassRegistryBoot at construction, before any rule is applied.
     */
    @Inject
    public CustomRuleApplier(BCIFixerService inheritanceRulesFixer, IBCIEngineService bciEngine, IConfigManager configManager,
     CustomRuleResolver resolver, IJava9Util java9Util, DebugInterceptor debugInterceptor) {
        this.inheritanceRulesFixer = inheritanceRulesFixer;
        this.bciRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.configManager = configManager;
        this.java9Util = java9Util;
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new POJOPauseClockInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(debugInterceptor);
        this.resolver = resolver;
        this.listeners = new CustomRuleApplierListeners();
        this.debugInterceptor = debugInterceptor;
    }

    /**
     * resolver.init has to run before the getters, because the directory and file name are read
     * from the resolver after it has been given the props.
     */
    public void init(Map<String, String> props) {
        resolver.init(props);
        this.configDir = resolver.getConfigDir();
        this.interceptorFile = resolver.getCustomInterceptorFileName();
        addListener(interceptorFile);
    }

    public void applyAllCustomRules() {
        applyCustomRules();
        inheritanceRulesFixer.applyCustomRules();
    }

    private void applyCustomRules() {
        updateInterceptorFile();
        parseFile();
    }

    /**
     * If the resolver now reports a different file name, the new name is stored and a listener is
     * registered for the new path.
     */
    private void updateInterceptorFile() {
        String customInterceptorFile = resolver.getCustomInterceptorFileName();

        if (!interceptorFile.equals(customInterceptorFile)) {
            // The file path/name has changed we must re-register
            interceptorFile = customInterceptorFile;
            addListener(customInterceptorFile);
        }
    }

    /**
     * A start and finish pair with no applyInterceptor call between them gives BCIRuleApplier an
     * empty set.
     */
    private void removeAllRules() throws UnableToRetransformException {
            bciRuleApplier.startApplyingNewSet();
            bciRuleApplier.finishApplyingNewSet();
    }

    private void parseFile() {
        // For example, configDir "conf" and file "rules.xml" give "conf/rules.xml" on a system
        // whose separator is "/".
        String filePath = configDir + File.separator + interceptorFile;
        CustomMatchRuleParser parser = new CustomMatchRuleParser(filePath, this.java9Util);
        List<TransformationRule> rules = parser.getCustomRules();

        try {
            // The whole loop sits between start and finish; an UnableToRetransformException from
            // any of the three calls ends the run and is reported through sendError.
            bciRuleApplier.startApplyingNewSet();

            for (TransformationRule rule : rules) {
                // Interceptor classes are compared by identity, and the known types each get their
                // own context builder; the debug rule's context becomes what
                // debugInterceptor.parse makes from the raw configuration element.
                if (rule.getInterceptor() == DebugInterceptor.class) {
                    rule.setTransformationRuleContext(
                            debugInterceptor.parse(((CustomRuleConfigurationContext) rule.getTransformationRuleContext()).getConfigurationElement()));
                } else if (rule.getInterceptor() == TurboPOJOIdentifier.class) {
                    rule.setTransformationRuleContext(new TurboPOJOIdentifierContext((CustomRuleConfigurationContext) rule.getTransformationRuleContext()));
                } else if (rule.getInterceptor() == EUMJspServiceMarkerInterceptor.class) {
                    CustomRuleConfigurationContext context = (CustomRuleConfigurationContext) rule.getTransformationRuleContext();
                    // For a JSP marker, the rule itself is replaced by one built from the parsed
                    // config and the original filter, and that new rule is the one applied below.
                    rule = EUMJspParseConfig.parse(context.getConfigurationElement(), rule.getFilter()).createRule();
                    logger.info("Adding Jsp parser rule:" + rule);
                } else {
                    // Every registered parser class equal to the interceptor gets a fresh instance
                    // for this rule through newInstance, which needs an accessible no-argument
                    // constructor. If any step fails, the error is logged and the rule keeps its
                    // raw CustomRuleConfigurationContext.
                    for (Class<? extends ICustomInterceptorConfigParser> clazz : listeners.get()) {
                        if (rule.getInterceptor() == clazz) {
                            try {
                                ICustomInterceptorConfigParser configParser = clazz.newInstance();
                                CustomRuleConfigurationContext context = (CustomRuleConfigurationContext) rule.getTransformationRuleContext();
                                ATransformationRuleContext ruleContext = configParser.parse(context);

                                rule.setTransformationRuleContext(ruleContext);
                            } catch (Throwable t) {
                                logger.error("Failed to parse transformation rule context", t);
                            }
                        }
                    }
                }

                // Each rule is applied, including those whose context could not be parsed.
                bciRuleApplier.applyInterceptor(rule);
            }

            bciRuleApplier.finishApplyingNewSet();

        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".parseFile()");
        }
    }

    /**
     * The path is built from the argument, not from the field, so updateInterceptorFile can
     * register the new name.
     */
    private void addListener(String interceptorFile) {
        configManager.registerConfigFileChange(configDir + File.separator + interceptorFile, this);
    }

    /**
     * All three arguments are ignored; the file name is read again from the resolver and the whole
     * file is parsed again.
     */
    @Override
    public void onChange(String fileName, long lastModifiedTime, long newModifiedTime) {
        applyCustomRules();
    }

    /**
     * A retransformation failure while clearing the rules is reported through sendError and is not
     * thrown on.
     */
    @Override
    public void onDelete(String filePath) {
        try {
            removeAllRules();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".onDelete()");
        }
    }
}
