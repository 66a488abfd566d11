package com.cisco.mtagent.tenant;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrument.MethodDispatcher;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * What the Multi-Tenant Agent offers a tenant: logging, stack traces, a per-thread context,
 * policy matching, the agent's state and waits, and reflection helpers. The agent creates one
 * per tenant and hands it to the tenant's start class.
 */
public class MTAgentTenantAPI {

    private final Controller controller = Controller.getController();
    private final Logger logger = Logger.getLogger();
    private final ReflectionUtils reflectionUtils = new ReflectionUtils();
    private final ThreadLocal<Map<String, Object>> threadContext = new ThreadLocal<Map<String, Object>>();
    private final boolean doUpperCaseMatch = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    /**
     * A tenant handler run once when the agent loads the tenant.
     */
    public static class TenantLoadHandler {

        public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {
        }
    }

    /**
     * A tenant handler run around each call of the methods the agent instruments for it.
     * handlerExit gets the return value, or the Throwable the method threw.
     */
    public static class TenantMethodHandler {

        public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        }

        public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        }
    }

    /**
     * Told of service changes from the host: DISABLED, ENABLED or STOP.
     */
    public interface TenantNotifyServiceChangeInterface {

        void notifyServiceChange(String change);
    }

    /**
     * One policy match entry. "*" stands for any run of characters and the whole text must
     * match, so "*.css" matches "/app/site.css" and "*File*" any text holding "File".
     */
    public static class TenantPolicyMatchObjectWrapper {

        private final Pattern pattern;

        public TenantPolicyMatchObjectWrapper(String matchString) {

            String[] parts = matchString.split("\\*", -1);
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
            }
            this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        }

        public boolean doesMatch(String toMatch) {

            return toMatch != null && pattern.matcher(toMatch).matches();
        }
    }

    public static String getProperty(String name, String defaultValue) {

        return BootUtils.getProperty(name, defaultValue);
    }

    public static int getJavaVersion() {

        return BootUtils.getVersion();
    }

    public void log(String msg) {

        logger.log(msg);
    }

    public void logError(String msg) {

        logger.logError(false, msg);
    }

    public void logWarning(String msg) {

        logger.logWarning(false, msg);
    }

    public void logDebug(String msg) {

        logger.logDebug(msg);
    }

    public boolean isDebug() {

        return controller.isDebug();
    }

    public boolean isUnitTesting() {

        return controller.isUnitTesting();
    }

    public boolean doTiming() {

        return controller.doTiming();
    }

    public String getStackTrace(Throwable t) {

        return logger.getStackTrace(t);
    }

    /**
     * The caller's stack.
     */
    public String getStackTrace() {

        StackTraceElement[] stack = new Throwable().getStackTrace();
        return stackTraceToString(Arrays.copyOfRange(stack, 1, stack.length));
    }

    /**
     * The caller's stack, at most maxFrames frames.
     */
    public String getStackTrace(int maxFrames) {

        StackTraceElement[] stack = new Throwable().getStackTrace();
        return stackTraceToString(Arrays.copyOfRange(stack, 1, Math.min(stack.length, maxFrames + 1)));
    }

    public String getStackTrace(StackTraceElement[] stack) {

        return stackTraceToString(stack);
    }

    public String stackTraceToString(StackTraceElement[] stack) {

        StringBuilder sbuf = new StringBuilder();
        for (StackTraceElement element : stack) {
            sbuf.append("\tat ").append(element).append('\n');
        }
        return sbuf.toString();
    }

    /**
     * The frames below the first run of frames of class skipTo (and of method skipToMethod,
     * unless it is "*"); the whole stack when no frame matches.
     */
    public String stackTraceToString(StackTraceElement[] stack, String skipTo, String skipToMethod) {

        int i = 0;
        while (i < stack.length && !isFrame(stack[i], skipTo, skipToMethod)) {
            i++;
        }
        if (i == stack.length) {
            return stackTraceToString(stack);
        }
        while (i < stack.length && isFrame(stack[i], skipTo, skipToMethod)) {
            i++;
        }
        return stackTraceToString(Arrays.copyOfRange(stack, i, stack.length));
    }

    private boolean isFrame(StackTraceElement element, String className, String method) {

        return element.getClassName().equals(className) && (method.equals("*") || element.getMethodName().equals(method));
    }

    /**
     * A stack taken inside a method handler, cut to the instrumented method and its callers.
     */
    public String stackTraceToStringMethodHandler(StackTraceElement[] stack, boolean isExitHandler) {

        return stackTraceToString(stack, MethodDispatcher.class.getName(), isExitHandler ? "exit" : "entry");
    }

    public void eraseStackTrace(Throwable t) {

        t.setStackTrace(new StackTraceElement[0]);
    }

    /**
     * Key of the calling context for learned events: the arguments and the stack below skipTo.
     */
    public String getCurrentContextId(String[] args, String skipTo, StackTraceElement[] stack) {

        return Arrays.toString(args) + "\n" + stackTraceToString(stack, skipTo, "*");
    }

    public Map<String, Object> getThreadContextMap() {

        Map<String, Object> map = threadContext.get();
        if (map == null) {
            map = new HashMap<String, Object>();
            threadContext.set(map);
        }
        return map;
    }

    public Object getThreadContext(String name) {

        return getThreadContext(name, false);
    }

    public Object getThreadContext(String name, boolean remove) {

        return remove ? getThreadContextMap().remove(name) : getThreadContextMap().get(name);
    }

    public void setThreadContext(String name, Object value) {

        getThreadContextMap().put(name, value);
    }

    public void clearThreadContext() {

        threadContext.remove();
    }

    /**
     * True when any wrapper matches; none given never matches.
     */
    public boolean doesMatchObjectWrapper(TenantPolicyMatchObjectWrapper[] wrappers, String toMatch) {

        return doesMatchObjectWrappers(false, wrappers, toMatch);
    }

    /**
     * True when any wrapper matches; with none given, the answer is matchIfEmpty.
     */
    public boolean doesMatchObjectWrappers(boolean matchIfEmpty, TenantPolicyMatchObjectWrapper[] wrappers, String toMatch) {

        if (wrappers == null || wrappers.length == 0) {
            return matchIfEmpty;
        }
        for (TenantPolicyMatchObjectWrapper wrapper : wrappers) {
            if (wrapper.doesMatch(toMatch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches each "name=value" of the servlet request's headers (isHeaders) or parameters; with
     * no wrappers the answer is matchIfEmpty, with no request false.
     */
    public boolean doesMatchObjectWrappersServletInfo(boolean matchIfEmpty, TenantPolicyMatchObjectWrapper[] wrappers, Object request, boolean isHeaders) {

        if (wrappers == null || wrappers.length == 0) {
            return matchIfEmpty;
        }
        if (request == null) {
            return false;
        }
        try {
            if (isHeaders) {
                Enumeration<?> names = (Enumeration<?>) reflectionUtils.executeMethod("getHeaderNames", request, new Class<?>[0], new Object[0]);
                while (names != null && names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    Enumeration<?> values = (Enumeration<?>) reflectionUtils.executeMethod("getHeaders", request, new Class<?>[] { String.class }, new Object[] { name });
                    while (values != null && values.hasMoreElements()) {
                        if (doesMatchObjectWrappers(false, wrappers, name + "=" + values.nextElement())) {
                            return true;
                        }
                    }
                }
            } else {
                Map<?, ?> parameters = (Map<?, ?>) reflectionUtils.executeMethod("getParameterMap", request, new Class<?>[0], new Object[0]);
                for (Map.Entry<?, ?> entry : parameters.entrySet()) {
                    for (String value : (String[]) entry.getValue()) {
                        if (doesMatchObjectWrappers(false, wrappers, entry.getKey() + "=" + value)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logWarning(false, "Could not read the servlet request for matching: " + e);
        }
        return false;
    }

    /**
     * Paths are matched in upper case where the file system ignores case (Windows).
     */
    public boolean isDoUpperCaseMatch() {

        return doUpperCaseMatch;
    }

    public String getAgentHome() {

        return controller.getAgentHome();
    }

    public String getAgentHomeUpperCase() {

        return getAgentHome() == null ? null : getAgentHome().toUpperCase();
    }

    public String getInstanceDirUpperCaseMatch() {

        String instanceDir = controller.getInstanceDir();
        return instanceDir != null && doUpperCaseMatch ? instanceDir.toUpperCase() : instanceDir;
    }

    /**
     * Runs the reflection chain named by the property mtagent.reflection.chain.NAME; null, with
     * the reason in errorBuffer, when there is none.
     */
    public Object executeReflectionChain(String name, StringBuilder errorBuffer) {

        String script = getProperty("mtagent.reflection.chain." + name, null);
        if (script == null) {
            errorBuffer.append("No reflection chain named ").append(name);
            return null;
        }
        return new ReflectionChainUtils(reflectionUtils, new BootUtils(), logger).executeScript(script, errorBuffer);
    }

    public Object getMethodValueNoException(String methodName, Object obj) {

        try {
            return reflectionUtils.executeMethod(methodName, obj, new Class<?>[0], new Object[0]);
        } catch (Exception e) {
            return null;
        }
    }

    public String getRuntimeOptionsString() {

        StringBuilder sbuf = new StringBuilder();
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            sbuf.append(sbuf.length() > 0 ? " " : "").append(option);
        }
        return sbuf.toString();
    }

    public boolean isAgentStarted() {

        return controller.isAgentStarted();
    }

    public void setAgentStarted(boolean started, String reason) {

        controller.setAgentStarted(started, reason);
    }

    public boolean isAgentEnabled() {

        return controller.isAgentEnabled();
    }

    public void setAgentEnabled(boolean enabled, String reason) {

        controller.setAgentEnabled(enabled, reason);
    }

    public boolean isAgentInitted() {

        return controller.isAgentInitted();
    }

    public boolean isShutdown() {

        return controller.isShutdown();
    }

    public void fullShutdown(String reason) {

        controller.fullShutdown(reason);
    }

    public void waitOnAgentStartBeforeStartingThread(Thread t, String reason) {

        controller.waitOnAgentStartBeforeStartingThread(t, reason);
    }

    public void waitOnAgentEnabled(String reason) {

        try {
            controller.waitOnAgentEnabled(reason);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void addNotifyServiceChange(TenantNotifyServiceChangeInterface listener) {

        controller.addNotifyServiceChange(listener);
    }

    /**
     * Keeps an object the agent returns in place of the named one (e.g. "sm", the security
     * manager, where the runtime no longer lets it be set).
     */
    public void setReturnBackOverrideObject(String name, Object object) {

        controller.setReturnBackOverrideObject(name, object);
    }
}
