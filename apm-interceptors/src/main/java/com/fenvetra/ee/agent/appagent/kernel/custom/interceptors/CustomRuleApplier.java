/*
 * Applies custom bytecode-interception rules, read either from a file in the resolver's config
 * directory or from a node-property string, by replacing the active rule set of a BCIRuleApplier.
 * init must run first, because it sets configDir and interceptorFile, which parseFile and the
 * file-watch registration join into a path. onChange reapplies the file, onDelete applies an empty
 * set, and setCustomInterceptorsRules switches to the node-property source. Before a rule is
 * applied, its raw configuration context is replaced by a parsed one when its interceptor matches
 * a known class or a registered parser class. The public fields isConfigFromNodeProperty and
 * customMatchRulesFromNodeProperty tell the parser which source to read.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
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
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomRuleApplier implements IConfigFileChangeListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomRuleApplier");
    /**
     * Key of the node property handled by setCustomInterceptorsRules.
     */
    private static final String CUSTOM_INTERCEPTORS_RULES = "custom-interceptors-rules";

    private final BCIRuleApplier bciRuleApplier;
    private final BCIFixerService inheritanceRulesFixer;
    private final IConfigManager configManager;
    private final CustomRuleResolver resolver;
    private final CustomRuleApplierListeners listeners;
    private final IJava9Util java9Util;
    private final DebugInterceptor debugInterceptor;

    /**
     * Both are null until init runs, and updateInterceptorFile dereferences interceptorFile, so
     * init is a precondition for applying rules.
     */
    private String configDir, interceptorFile;
    public String customMatchRulesFromNodeProperty;
    /**
     * Set to false by applyCustomRules and to true by applyCustomRulesFromNodeProperty just before
     * parsing; the parser uses it to choose the string or the file.
     */
    public boolean isConfigFromNodeProperty;

    @Inject
    public CustomRuleApplier(BCIFixerService inheritanceRulesFixer, IBCIEngineService bciEngine,
                             IConfigManager configManager, CustomRuleResolver resolver, IJava9Util java9Util,
                             DebugInterceptor debugInterceptor) {
        //bind inner interceptors classes to bootclass loading engine
        this.inheritanceRulesFixer = inheritanceRulesFixer;
        // Each parseFile pass brackets its rules between startApplyingNewSet and
        // finishApplyingNewSet on this single applier.
        this.bciRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.configManager = configManager;
        this.java9Util = java9Util;
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new POJOPauseClockInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(debugInterceptor);
        this.resolver = resolver;
        // Supplies the parser classes consulted in the fallback branch of parseFile.
        this.listeners = new CustomRuleApplierListeners();
        // This same instance later parses the context of every DebugInterceptor rule.
        this.debugInterceptor = debugInterceptor;
    }

    public void init(final Map<String, String> props) {
        // The resolver is initialised first because the directory and file name are read from it.
        resolver.init(props);
        configDir = resolver.getConfigDir();
        interceptorFile = resolver.getCustomInterceptorFileName();
        addListener(interceptorFile);
    }


    public void addNodePropertyListener() {
        // This is a property-change registration, separate from the file watch that init sets up.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public void applyAllCustomRules() {
        applyCustomRules();
        // This object's own rules are applied first, then the fixer service's custom rules.
        inheritanceRulesFixer.applyCustomRules();
    }

    /**
     * apply custom rules from xml
     */
    private void applyCustomRules() {
        // Clearing the flag makes the parser read the file even if a node property was applied
        // earlier, and it also stops setCustomInterceptorsRules from skipping an unchanged string
        // afterwards.
        isConfigFromNodeProperty = false;
        // The resolver may now report a different file name; when it does, that path is registered
        // for watching too.
        updateInterceptorFile();
        parseFile();
    }

    /**
     * apply rules from node property
     */
    private void applyCustomRulesFromNodeProperty() {
        isConfigFromNodeProperty = true;
        // The flag is set before parsing so the parser takes customMatchRulesFromNodeProperty
        // instead of the file.
        parseFile();
    }

    private void updateInterceptorFile() {
        String customInterceptorFile = resolver.getCustomInterceptorFileName();
        if (!interceptorFile.equals(customInterceptorFile)) {
            interceptorFile = customInterceptorFile;
            addListener(customInterceptorFile);
        }
    }

    /**
     * remove all rules by applying an empty rule set
     */
    private void removeAllRules() throws UnableToRetransformException {
        // Nothing is applied between start and finish, so the resulting set contains no rules.
        bciRuleApplier.startApplyingNewSet();
        bciRuleApplier.finishApplyingNewSet();
    }

    /**
     * apply rules from xml file (or str configuration from node property)
     */
    private void parseFile() {
        // The path is built even when the node property is the source; the parser receives both
        // and the flag picks one.
        String filePath = configDir + File.separator + interceptorFile;
        CustomMatchRuleParser parser = new CustomMatchRuleParser(filePath, java9Util, customMatchRulesFromNodeProperty, isConfigFromNodeProperty);
        List<TransformationRule> rules = parser.getCustomRules();
        try {
            // One bracket wraps the whole list; an UnableToRetransformException from any rule
            // skips finishApplyingNewSet and is reported through sendError.
            bciRuleApplier.startApplyingNewSet();
            for (TransformationRule rule : rules) {
                // Class objects are compared by identity, so a subclass of a listed interceptor
                // falls through to the later branches.
                if(rule.getInterceptor() == DebugInterceptor.class) {
                    CustomRuleConfigurationContext context = (CustomRuleConfigurationContext) rule.getTransformationRuleContext();
                    rule.setTransformationRuleContext(debugInterceptor.parse(context.getConfigurationElement()));
                }
                else if( rule.getInterceptor() == TurboPOJOIdentifier.class) {
                    rule.setTransformationRuleContext(new TurboPOJOIdentifierContext((CustomRuleConfigurationContext)rule.getTransformationRuleContext()));
                }else if(rule.getInterceptor() == EUMJspServiceMarkerInterceptor.class){
                    CustomRuleConfigurationContext context = (CustomRuleConfigurationContext) rule.getTransformationRuleContext();
                    // The whole rule is replaced, not just its context; the rebuilt rule is what
                    // gets logged and applied.
                    rule = EUMJspParseConfig.parse(context.getConfigurationElement(), rule.getFilter()).createRule();
                    logger.info("Adding Jsp parser rule:"+rule);
                }
                else {
                    // Each registered parser class equal to the rule's interceptor is instantiated
                    // through its no-arg constructor; a failure is logged and the rule keeps its
                    // original context.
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
                // Every rule is applied, whether or not its context was converted.
                bciRuleApplier.applyInterceptor(rule);
            }

            bciRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".parseFile()");
        }
    }

    private void addListener(String interceptorFile) {
        // The watched path joins directory and name with the platform separator, for example
        // "conf" and "custom.xml" give "conf/custom.xml" on Unix.
        configManager.registerConfigFileChange(this.configDir + File.separator + interceptorFile, this);
    }

    @Override
    public void onChange(String fileName, long lastModifiedTime, long newModifiedTime) {
        // File name and timestamps are ignored; any change reparses from the file and switches the
        // source back from a node property.
        applyCustomRules();
    }

    @Override
    public void onDelete(String filePath) {
        try {
            // The flag and the stored string are left unchanged, so a later identical
            // node-property value is still skipped.
            removeAllRules();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".onDelete()");
        }
    }

    //node property handler for configuration string
    @NodeProperty(key = CUSTOM_INTERCEPTORS_RULES, description = "apply custom interceptors rules from string containing configuration", defaultValue = "")
    public void setCustomInterceptorsRules(String newCustomMatchRules) {
        // A reapply is skipped only when the last source was the node property and the new value
        // either equals the stored one or both are empty. For example, stored "A" and new "A"
        // under the node-property source skips, but after onChange the same "A" is applied again.
        boolean applyRules = true;
        boolean lastCustomRuleConfigFromNP = isConfigFromNodeProperty;
        if (lastCustomRuleConfigFromNP) {
            if (StringOperations.isEmpty(newCustomMatchRules)) {
                if (StringOperations.isEmpty(customMatchRulesFromNodeProperty)) {
                    applyRules = false;
                }
            } else if (newCustomMatchRules.equals(customMatchRulesFromNodeProperty)) {
                applyRules = false;
            }
        }
        if (applyRules) {
            logger.info("Using Node Property " + CUSTOM_INTERCEPTORS_RULES + " to get custom interceptors configuration");
            // The value is stored before parsing because parseFile reads this field.
            customMatchRulesFromNodeProperty = newCustomMatchRules;
            applyCustomRulesFromNodeProperty();
        }
    }
}
