/*
 * Starts the Multi-Tenant Agent from the adaptor's call: it records the home, instance folder and
 * adaptor in the Controller, starts logging and moves the adaptor's startup log into the agent's
 * logs folder. It then reads the YAML params file, applies its logging limits and builds one Byte
 * Buddy AgentBuilder. For each tenant, startTenant extends that builder: it adds the tenant's jars
 * to the system class path, creates its start class, initializes its load handlers and registers a
 * method advice for each method entry. The builder is installed only after every tenant is
 * processed, and the agent is marked started last, which starts the threads waiting on it.
 */
package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.instrument.HandlerAdvice;
import com.cisco.mtagent.boot.instrument.MethodDispatcher;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;

/**
 * The Multi-Tenant Agent's start (the jar's Premain-Class). The agent params file (YAML) names
 * the tenants: each tenant's start class is created with its MTAgentTenantAPI, its load handlers
 * are initialized and its method handlers run around the methods the file lists.
 */
public class MTAgentPremain {

    /**
     * Called by the adaptor with its launch settings, in this order.
     */
    public static void dynamicServiceAndOSSExtensionPremain(String agentDeploymentMode, String agentParams, Instrumentation instrumentation,
            String apmRuntimeDir, FileOutputStream adaptorLogStream, String overrideLogsDir, String adaptorLog, Object adaptor,
            String runtimeDir, boolean fromOSSAgent, Map resourceAttributes, ClassLoader ossAgentClassLoader, String ossAgentJarName,
            boolean isOnPremSet) throws Exception {

        Logger logger = Logger.getLogger();
        Controller controller = Controller.getController();
        try {
            // Agent home is the folder holding the jar (or class folder) this class loaded from;
            // going through a URI decodes escapes such as %20.
            String agentHome = new File(MTAgentPremain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            controller.setAgentHome(agentHome);
            // Without a runtime dir the instance folder is the agent home.
            controller.setInstanceDir(runtimeDir != null ? runtimeDir : agentHome);
            controller.setAdaptor(adaptor);
            // Logging is initialized before the first log call, and its logs folder is the one the
            // adaptor log is moved into below.
            logger.initLogging(overrideLogsDir);
            logger.log("Multi-Tenant Agent starting from " + agentHome + ", mode: " + agentDeploymentMode + ", params: " + agentParams
                    + ", from OSS agent: " + fromOSSAgent + ", adaptor log: " + adaptorLog + ", Java " + MTAgentTenantAPI.getJavaVersion());
            if (adaptor != null) {
                // The adaptor's startup log joins the agent's logs
                StringBuilder errorBuffer = new StringBuilder();
                // Reflection is used because the adaptor's class comes from another loader; the
                // method is static, so the target is null.
                Object movedLog = adaptor.getClass().getMethod("renameAgentStartupAdaptorLogToFinalLogDir", String.class, StringBuilder.class)
                        .invoke(null, logger.getLogsDir(), errorBuffer);
                logger.log("Agent Startup Adaptor log is now " + movedLog + " " + errorBuffer);
            }

            // A relative params path is tried against the working directory first, then the agent
            // home; "params.yaml" becomes agentHome/params.yaml unless the working directory has
            // one.
            File paramsFile = new File(agentParams);
            if (!paramsFile.exists()) {
                paramsFile = new File(agentHome, agentParams);
            }
            Map<String, Object> params;
            InputStream in = new FileInputStream(paramsFile);
            try {
                // The file's top level must be a mapping; only its logging and tenants keys are
                // read here.
                params = new Yaml().load(in);
            } finally {
                in.close();
            }

            // Without a logging section the map is empty and each limit takes the default given
            // beside it; useLocking is on only for a YAML boolean true.
            Map<String, Object> logging = map(params.get("logging"));
            logger.setLoggingConfig(number(logging, "initialLogMaxSize", 10000000), number(logging, "logMaxSize", 10000000),
                    number(logging, "maxLogs", 5), number(logging, "maxLogMsgsPerSecond", 100),
                    number(logging, "maxLoggingQueueSize", 1000), Boolean.TRUE.equals(logging.get("useLocking")));

            AgentBuilder agentBuilder = new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    // One class a batch: a loaded class another agent changed fails alone
                    .with(AgentBuilder.RedefinitionStrategy.BatchAllocator.ForFixedSize.ofSize(1))
                    .with(new AgentBuilder.Listener.Adapter() {
                        @Override
                        public void onError(String typeName, ClassLoader classLoader, net.bytebuddy.utility.JavaModule module, boolean loaded, Throwable throwable) {
                            logger.logError(false, "Could not instrument " + typeName + ": " + throwable);
                        }
                    })
                    .ignore(nameStartsWith("net.bytebuddy.").or(nameStartsWith("com.cisco.mtagent.")));

            // Tenants are processed in YAML order; AgentBuilder returns a new builder each time,
            // so the result has to be reassigned.
            for (Object tenantEntry : list(params.get("tenants"))) {
                agentBuilder = startTenant(map(tenantEntry), agentHome, instrumentation, agentBuilder);
            }
            // Initted is set before install, while started is set only after the transforms are in
            // place, so deferred threads start with instrumentation active.
            controller.setAgentInitted(true);
            agentBuilder.installOn(instrumentation);
            controller.setAgentStarted(true, "Multi-Tenant Agent premain done");
        } catch (Throwable t) {
            logger.logError(true, "Multi-Tenant Agent could not start: " + logger.getStackTrace(t));
            logger.flushLoggingForPremainError();
            throw t instanceof Exception ? (Exception) t : new Exception(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static AgentBuilder startTenant(Map<String, Object> tenant, String agentHome, Instrumentation instrumentation,
            AgentBuilder agentBuilder) throws Exception {

        Logger logger = Logger.getLogger();
        // A missing name becomes the text "null" through String.valueOf.
        String tenantName = String.valueOf(tenant.get("name"));
        // Class path entries are jars, or folders of jars, relative to the agent home.
        for (Object entry : list(tenant.get("classPath"))) {
            File file = new File(String.valueOf(entry));
            if (!file.isAbsolute()) {
                file = new File(agentHome, file.getPath());
            }
            if (!file.exists()) {
                logger.logWarning(false, "Tenant " + tenantName + " class path entry " + file + " does not exist");
                continue;
            }
            // A folder contributes only its .jar files; sorting by path fixes the order in which
            // they join the class path.
            File[] jars = file.isDirectory() ? file.listFiles((dir, name) -> name.endsWith(".jar")) : new File[] { file };
            Arrays.sort(jars);
            for (File jar : jars) {
                logger.log("Tenant " + tenantName + " adds " + jar + " to the system class path");
                // The jars must be appended before the start class is loaded below through the
                // system class loader.
                instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar));
            }
        }

        String startClass = String.valueOf(tenant.get("startClass"));
        logger.log("Loading tenant " + tenantName + " from " + startClass);
        Class<?> tenantClass = Class.forName(startClass, true, ClassLoader.getSystemClassLoader());
        // The start class needs a public constructor taking an MTAgentTenantAPI and public
        // getLoadHandlers and getMethodHandlers methods.
        Object tenantInstance = tenantClass.getConstructor(MTAgentTenantAPI.class).newInstance(new MTAgentTenantAPI());
        List<MTAgentTenantAPI.TenantLoadHandler> loadHandlers = (List<MTAgentTenantAPI.TenantLoadHandler>) tenantClass.getMethod("getLoadHandlers").invoke(tenantInstance);
        Map<String, MTAgentTenantAPI.TenantMethodHandler> methodHandlers = (Map<String, MTAgentTenantAPI.TenantMethodHandler>) tenantClass.getMethod("getMethodHandlers").invoke(tenantInstance);

        // A missing args key passes null to the handlers rather than the text "null".
        String agentArgs = tenant.get("args") == null ? null : String.valueOf(tenant.get("args"));
        for (MTAgentTenantAPI.TenantLoadHandler loadHandler : loadHandlers) {
            String handlerName = loadHandler.getClass().getSimpleName();
            logger.log("Tenant " + tenantName + " initializing load handler " + handlerName);
            // Each load handler is initialized in list order, under its class's simple name,
            // before any method advice is installed.
            loadHandler.initHandler(handlerName, agentHome, agentArgs, instrumentation);
        }

        for (Object methodEntry : list(tenant.get("methods"))) {
            Map<String, Object> method = map(methodEntry);
            String handlerName = String.valueOf(method.get("handler"));
            // A method entry naming a handler the tenant does not provide is logged and skipped,
            // so other entries still apply.
            MTAgentTenantAPI.TenantMethodHandler handler = methodHandlers.get(handlerName);
            if (handler == null) {
                logger.logError(false, "Tenant " + tenantName + " has no method handler " + handlerName);
                continue;
            }
            // The key is tenant name plus handler name, such as "t1/TimingHandler"; it is
            // registered with MethodDispatcher and bound into the advice as a constant, so the
            // woven code finds its handler by key.
            String key = tenantName + "/" + handlerName;
            MethodDispatcher.addHandler(key, handler);
            // className matches one class exactly; otherwise implements matches every
            // non-interface type that has the named supertype.
            ElementMatcher.Junction<TypeDescription> types = method.get("className") != null
                    ? named(String.valueOf(method.get("className")))
                    : hasSuperType(named(String.valueOf(method.get("implements")))).and(not(isInterface()));
            String methodName = String.valueOf(method.get("method"));
            logger.log("Tenant " + tenantName + " instruments " + method + " with " + key);
            // The advice goes on every non-abstract method with that name, whatever its
            // parameters.
            agentBuilder = agentBuilder.type(types).transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                    builder.visit(Advice.withCustomMapping().bind(HandlerAdvice.HandlerKey.class, key).to(HandlerAdvice.class)
                            .on(named(methodName).and(not(isAbstract())))));
        }
        return agentBuilder;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {

        // A missing value reads as an empty map; a value that is not a mapping fails with a
        // ClassCastException.
        return value == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) value;
    }

    private static List<?> list(Object value) {

        // A missing value reads as an empty list, so a tenant without classPath or methods skips
        // those loops.
        return value == null ? new ArrayList<Object>() : (List<?>) value;
    }

    private static int number(Map<String, Object> map, String name, int defaultValue) {

        // YAML integers arrive as Number and are narrowed with intValue; a non-numeric value fails
        // with a ClassCastException.
        return map.get(name) == null ? defaultValue : ((Number) map.get(name)).intValue();
    }
}
