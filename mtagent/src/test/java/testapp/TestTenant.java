/*
 * The tenant exposes one load handler and one method handler registered under "GreetHandler". Each
 * handler call appends a line to the shared static calls list, which a test can read back to see
 * what ran and in what order. The entry handler throws for the first arguments "block" and "break"
 * instead of logging and recording.
 */
package testapp;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tenant as the agent loads it: constructor taking the API, load and method handlers.
 */
public class TestTenant {

    /**
     * The list is static, so it is shared by all instances and keeps its lines across tests unless
     * cleared. Copy-on-write lets handler threads add to it while a test reads it without locking.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    private final MTAgentTenantAPI api;

    public TestTenant(MTAgentTenantAPI api) {
        this.api = api;
    }

    public static class TestLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {
        @Override
        public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {
            super.initHandler(handlerName, agentHome, agentArgs, instrumentation);
            // Records the handler name, the agent arguments and whether an Instrumentation was
            // passed, after the superclass call.
            calls.add("init " + handlerName + " " + agentArgs + " " + (instrumentation != null));
        }
    }

    public List<MTAgentTenantAPI.TenantLoadHandler> getLoadHandlers() {
        // A new load handler is created on each call.
        return Collections.<MTAgentTenantAPI.TenantLoadHandler>singletonList(new TestLoadHandler());
    }

    public Map<String, MTAgentTenantAPI.TenantMethodHandler> getMethodHandlers() {
        return Collections.<String, MTAgentTenantAPI.TenantMethodHandler>singletonMap("GreetHandler", new MTAgentTenantAPI.TenantMethodHandler() {
            @Override
            public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
                // args[0] is read without a length check, so the handled method must take at least
                // one argument. Both throws come before logging and recording, so a blocked or
                // broken call leaves no "entry" line.
                if (args[0].equals("block")) {
                    throw new SecurityException("blocked");
                }
                if (args[0].equals("break")) {
                    throw new IllegalArgumentException("handler fault");
                }
                // Logs through the tenant API, then records class, method, signature, argument and
                // id in a single line.
                api.log("entry " + args[0]);
                calls.add("entry " + className + "." + method + signature + " " + args[0] + " " + id);
            }

            @Override
            public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
                // Exit records only the return value; for a call returning "hello bob" this adds
                // "exit hello bob".
                calls.add("exit " + returnVal);
            }
        });
    }
}
