/*
 * Records generic security events on the current security event, or on a new non-transaction one.
 * Every addGenericEvent overload funnels into the seven-argument form. That form captures the
 * stack and asks learned-event tracking whether to drop or count the event. It masks cookie and
 * SQL messages, builds the stack text by policy and truncation mode, and appends a GenericEvent.
 * Last, it emits OTEL span data and fires inline callbacks. It returns false when no security
 * event is available or the event is excluded. The stack skip-to class name is static and shared
 * by all calls.
 */
package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.ToString;

@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericEvent extends AEvent {
    public String name ;
    public String msg;

    /**
     * Only 0 selects the full trace; 2 passes true to stackTraceToStringMethodHandler, and any
     * other value, including 1, passes false.
     */
    public static final int NO_STACK_TRUNCATE = 0 ;      // Full stack trace
    public static final int ENTRY_HANDLER_TRUNCATE = 1 ;         // Stack trace truncated for an entry handler
    public static final int EXIT_HANDLER_TRUNCATE = 2 ;          // Stack trace truncated for an exit handler

    // pre-defined types for GENERIC events
    public static final int UNDEFINED_GENERIC_EVENT = 0;
    /**
     * Of these types, only COOKIE and UNSAFE_SQL change behaviour in this class, by choosing how
     * the message is masked.
     */
    public static final int COOKIE_GENERIC_EVENT = 1;
    public static final int UNSAFE_SQL_GENERIC_EVENT = 2;
    public static final int UNENCRYPTED_GENERIC_EVENT = 3;
    public static final int UNAUTHENTICATED_GENERIC_EVENT = 4;
    public static final int UNSAFE_SERIALIZATION_GENERIC_EVENT = 5;
    public static final int INVOKED_METHOD_GENERIC_EVENT = 6;

    /**
     * Stands in for null args so the learned-event check always receives an array.
     */
    private static final String[] NO_ARGS = {"NoArgs"};

    public GenericEvent() {}

    public GenericEvent(String name, String msg, String stackTrace, long suppressedEvents, long btId, String requestGuid, String traceId, String spanId) {
        super(stackTrace, suppressedEvents, btId, requestGuid, traceId, spanId);
        this.name = HandlerUtils.checkAndFixNullString(name);
        this.msg = HandlerUtils.checkAndFixNullString(msg);
    }

    /**
     * Fetched lazily on first use and then cached; eventUtils, by contrast, is reassigned from the
     * container on every call.
     */
    private static LearnedEventExcludeUtils learnedEventExcludeUtils;
    private static EventUtils eventUtils;
    /**
     * Passed to the learned-event check as the skip-to marker; setStackKeySkipTo replaces it for
     * all later calls.
     */
    private static String defaultGenericEventStackSkipTo = GenericEvent.class.getName();

    public static boolean addGenericEvent(
            String eventName,
            String msg,
            String[] args,
            long quietPeriod,
            int stackTruncate
    ) {
        // Defaults to non-blocking and UNDEFINED_GENERIC_EVENT, so no masking is applied.
        return addGenericEvent(false, UNDEFINED_GENERIC_EVENT, eventName, msg, args, quietPeriod, stackTruncate);
    }

    public static boolean addGenericEvent(
            int genericEventType,
            String eventName,
            String msg,
            String[] args,
            long quietPeriod,
            int stackTruncate
    ) {
        return addGenericEvent(false, genericEventType, eventName, msg, args, quietPeriod, stackTruncate);
    }

    // The form the invoked-method event uses; this version records no class method
    public static boolean addGenericEvent(boolean isBlocking, String classMethod, int genericEventType, String eventName,
            String msg, String[] args, long quietPeriod, int stackTruncate) {
        return addGenericEvent(isBlocking, genericEventType, eventName, msg, args, quietPeriod, stackTruncate);
    }

    public static boolean addGenericEvent(
            boolean isBlocking,
            int genericEventType,
            String eventName,
            String msg,
            String[] args,
            long quietPeriod,
            int stackTruncate
    ) {
        eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
        SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
        // Without a security event nothing is recorded and no callback fires.
        if (se == null) {
            return false;
        }

        if (args == null) {
            args = NO_ARGS;
        }
        if (learnedEventExcludeUtils == null) {
            learnedEventExcludeUtils = ArgentoPicoContainer.getInstance(LearnedEventExcludeUtils.class);
        }

        // Captured once so the learned-event check and the recorded stack text see the same
        // frames.
        StackTraceElement[] currentStack = new Throwable().getStackTrace();

        long suppressedEvents = 0;
        // When tracking is off, suppressedEvents stays 0 and nothing is excluded.
        if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
            suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(
                    isBlocking, 2, args, defaultGenericEventStackSkipTo, currentStack, msg, quietPeriod
            );
            // -1 means the event is excluded
            if (suppressedEvents == LearnedEventExcludeUtils.SKIP_THIS_LEARNED_EVENT) {
                return false;
            }
        }

        // Mask the message for cookie and SQL events
        if (genericEventType == COOKIE_GENERIC_EVENT) {
            // Masking happens before the event and callback are built, so both see only the masked
            // message.
            msg = eventUtils.maskMessageForEventUsingDefaultMasking(msg);
        }
        else if (genericEventType == UNSAFE_SQL_GENERIC_EVENT) {
            msg = eventUtils.maskMessageForEvent(msg);
        }

        // Stays "N/A" unless policy allows stacks.
        String stackTrace = "N/A";
        if (AgentPolicy.getPolicy().isEventProvideStack()) {
            MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
            if (stackTruncate == NO_STACK_TRUNCATE) {
                stackTrace = mtAgentTenantAPI.getStackTrace(currentStack);
            }
            else {
                // EXIT_HANDLER_TRUNCATE passes true here; ENTRY_HANDLER_TRUNCATE passes false.
                stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(currentStack, stackTruncate == EXIT_HANDLER_TRUNCATE);
            }
        }

        se.transaction_generic_event_list.add(new GenericEvent(
                eventName, msg, stackTrace, suppressedEvents, eventUtils.extractBtIdFromAPM(), eventUtils.extractRequestGuidFromAPM(), eventUtils.getTraceId(), eventUtils.getSpanId()
        ));
        eventUtils.addOTELSpanEventToPipeline("generic");
        eventUtils.addOTELSpanAttributeToPipeline("key", "value");

        SecurityEventInlineCallbackManager.getManager().callGenericEventCallback(eventName, msg, stackTrace, se);
        // True means the event was appended and the callback invoked.
        return true;
    }

    public static void setStackKeySkipTo(String newUTSkipTo) {
        // Null restores the default of this class's own name.
        if (newUTSkipTo == null) {
            newUTSkipTo = GenericEvent.class.getName();
        }
        defaultGenericEventStackSkipTo = newUTSkipTo;
    }

}
