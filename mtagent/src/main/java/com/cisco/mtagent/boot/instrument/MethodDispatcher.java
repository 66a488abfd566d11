package com.cisco.mtagent.boot.instrument;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Called from the code inlined into instrumented methods; runs the tenant's method handler
 * registered under the key ("tenant/handler"). It must be visible to the application's class
 * loaders, so the agent jar sits on the system class path.
 */
public class MethodDispatcher {

    private static final Map<String, MTAgentTenantAPI.TenantMethodHandler> handlers = new ConcurrentHashMap<String, MTAgentTenantAPI.TenantMethodHandler>();

    public static void addHandler(String key, MTAgentTenantAPI.TenantMethodHandler handler) {

        handlers.put(key, handler);
    }

    /**
     * Handlers run only while the agent is enabled and not shut down.
     */
    private static MTAgentTenantAPI.TenantMethodHandler getActiveHandler(String key) {

        Controller controller = Controller.getController();
        return controller.isAgentEnabled() && !controller.isShutdown() ? handlers.get(key) : null;
    }

    /**
     * A SecurityException from a handler (a tenant blocking the call) reaches the application;
     * any other failure is logged and the method runs on.
     */
    public static void entry(String key, Object inst, Object[] args, String className, String method, String signature) {

        MTAgentTenantAPI.TenantMethodHandler handler = getActiveHandler(key);
        if (handler != null) {
            try {
                handler.handlerEntry(inst, args, className, method, signature, key);
            } catch (SecurityException e) {
                throw e;
            } catch (Throwable t) {
                Logger.getLogger().logError(false, "Method handler " + key + " entry failed on " + className + "." + method + ": " + Logger.getLogger().getStackTrace(t));
            }
        }
    }

    public static void exit(String key, Object returnVal, Object inst, Object[] args, String className, String method, String signature) {

        MTAgentTenantAPI.TenantMethodHandler handler = getActiveHandler(key);
        if (handler != null) {
            try {
                handler.handlerExit(returnVal, inst, args, className, method, signature, key);
            } catch (SecurityException e) {
                throw e;
            } catch (Throwable t) {
                Logger.getLogger().logError(false, "Method handler " + key + " exit failed on " + className + "." + method + ": " + Logger.getLogger().getStackTrace(t));
            }
        }
    }
}
