/*
 * Wraps each kind of infrequent finding in a method that turns raw details into a generic event.
 * Each method returns false at once when events are globally disabled. Otherwise it builds a
 * message and a one-element args array and calls GenericEvent.addGenericEvent. The call passes a
 * type code, a per-kind frequency from AgentPolicy as the quiet period, and a stack truncation
 * mode. The result is whatever GenericEvent returns. Only the cleartext HTTP method, under the
 * blocking policy, and addInvokedMethodEvent, when isBlock is set, mark the event as blocking.
 */
package com.cisco.argento.events;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

public class InfrequentEvents {
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;
    private final ServletUtils servletUtils;

    /**
     * Stands in for the cookie name when ServletUtils cannot extract one.
     */
    private final String DEFAULT_UNSAFE_COOKIE = "Unsafe Cookie";
    private final String DEFAULT_UNAUTHORIZED_USER = "No authenticated user";

    /**
     * Takes its collaborators by constructor, and they are held for the object's lifetime.
     */
    public InfrequentEvents(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, ServletUtils servletUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
        this.servletUtils = servletUtils;
    }

    /**
     * Cookies matching the policy's exclusion setting are skipped with false before any event
     * work.
     */
    public boolean addUnsafeCookieGenericEvent(String cookie, String request) {
        if (!eventUtils.isEnableEventsGlobal()) {
            return false;
        }
        if (mtAgentTenantAPI.doesMatchObjectWrapper(
                AgentPolicy.getPolicy().getEventExcludeUnsafeCookies(), cookie)) {
            return false;
        }
        // The size is adjusted before the cookie goes into the message, so the message text uses
        // the adjusted value.
        cookie = eventUtils.checkAndAdjustContentSize(cookie);
        String msg = "Application is setting an unsafe cookie: " + cookie + " for request " + request;
        String cookieName = servletUtils.getCookieName(cookie);
        // The cookie name is the args entry passed to GenericEvent's learned-event check, so
        // events are keyed by cookie name.
        String args[] = { cookieName != null ? cookieName : DEFAULT_UNSAFE_COOKIE };
        return GenericEvent
                .addGenericEvent(GenericEvent.COOKIE_GENERIC_EVENT, "Unsafe Cookie set by application", msg, args,
                        AgentPolicy.getPolicy().getUnsafeCookieFrequencyMs(), GenericEvent.EXIT_HANDLER_TRUNCATE);
    }

    public boolean addUnauthenticatedUserEvent(String request) {
        if (!eventUtils.isEnableEventsGlobal()) {
            return false;
        }
        String msg = "Application is using a communications with no authenticated user for request " + request;
        // A constant argument, so every unauthenticated-user event shares the same args entry.
        String args[] = { DEFAULT_UNAUTHORIZED_USER };
        return GenericEvent
                .addGenericEvent(GenericEvent.UNAUTHENTICATED_GENERIC_EVENT,
                        "Unauthenticated User in communications", msg, args,
                        AgentPolicy.getPolicy().getUnauthorizedUserFrequencyMs(), GenericEvent.EXIT_HANDLER_TRUNCATE);
    }

    public boolean addUnencryptedHttpEvent(String request) {
        if (!eventUtils.isEnableEventsGlobal()) {
            return false;
        }
        String msg = "Application is using standard HTTP communications for request " + request;
        String args[] = { "Unencrypted communications" };
        // Under the blocking policy, the event is recorded with the blocking flag true. Otherwise
        // the short overload records it as non-blocking.
        if (AgentPolicy.getPolicy().isBlockNonEncryptedHttp()) {
            String blockMsg = "Unauthorized use of non encrypted HTTP communications...";
            // ENTRY_HANDLER_TRUNCATE is used for this event, unlike the cookie, user and
            // deserialization events.
            return GenericEvent.addGenericEvent(true, "N/A",
                    GenericEvent.UNENCRYPTED_GENERIC_EVENT,
                    "Clear text HTTP communications used",
                    msg, args, AgentPolicy.getPolicy().getNonEncryptedHttpFrequencyMs(),
                    GenericEvent.ENTRY_HANDLER_TRUNCATE);
        } else {
            return GenericEvent.addGenericEvent(GenericEvent.UNENCRYPTED_GENERIC_EVENT,
                    "Clear text HTTP communications used",
                    msg, args, AgentPolicy.getPolicy().getNonEncryptedHttpFrequencyMs(),
                    GenericEvent.ENTRY_HANDLER_TRUNCATE);
        }
    }

    /**
     * The SQL text itself becomes the message. UNSAFE_SQL type has GenericEvent mask it before
     * storage.
     */
    public boolean addUnsafeSQLEvent(String sql, String classMethod) {
        if (!eventUtils.isEnableEventsGlobal()) {
            return false;
        }
        // For example, classMethod "Dao.find" gives the args entry "Unsafe SQL from: Dao.find".
        String args[] = { "Unsafe SQL from: " + classMethod };
        return GenericEvent.addGenericEvent(GenericEvent.UNSAFE_SQL_GENERIC_EVENT,
                "Non Parameterized SQL Query detected", sql, args,
                AgentPolicy.getPolicy().getUnsafeQueryFrequencyMs(), GenericEvent.ENTRY_HANDLER_TRUNCATE);
    }

    public boolean addUnsafeSerializableEvent(String serializedClass) {
        if (!eventUtils.isEnableEventsGlobal()) {
            return false;
        }
        String msg = "Class " + serializedClass + " is being de-serialized";
        String args[] = { "Serialized Class: " + serializedClass };
        return GenericEvent.addGenericEvent(GenericEvent.UNSAFE_SERIALIZATION_GENERIC_EVENT,
                "Class Deserialization", msg, args,
                AgentPolicy.getPolicy().getUnsafeSerializationFrequencyMs(), GenericEvent.EXIT_HANDLER_TRUNCATE);
    }

    /**
     * className "java.lang.Runtime" and method "exec" give classMethod "java.lang.Runtime.exec".
     * That value is used as both the args entry and the event's class method.
     */
    public boolean addInvokedMethodEvent(boolean isBlock, String className, String method, Object[] methodArgs) {
        if (!eventUtils.isEnableEventsGlobal()) {
            return false;
        }
        String classMethod = className + "." + method;
        String msg = "Method " + classMethod + " is being invoked";
        String args[] = { classMethod };
        return GenericEvent.addGenericEvent(isBlock, classMethod,
                GenericEvent.INVOKED_METHOD_GENERIC_EVENT,
                "Invoked Method Execution", msg, args,
                AgentPolicy.getPolicy().getInvokedMethodFrequencyMs(), GenericEvent.EXIT_HANDLER_TRUNCATE);
    }
}
