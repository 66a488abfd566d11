/*
 * Records generic security findings, such as unsafe cookies, non-parameterized SQL, cleartext
 * HTTP, deserialization and invoked methods, on the thread's current SecurityEvent or on a newly
 * created non-transaction one. The short addGenericEvent overloads feed the full one. It fetches
 * the SecurityEvent, asks the learned-event logic whether to skip, masks the message by type and
 * formats the stack per policy. It then appends the event, notifies the OTEL pipeline and the
 * inline callbacks. The static helper references and the stack skip-to class name are shared by
 * all callers.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class GenericEvent extends AEvent {
    public String name;
    public String msg;
    /**
     * Values for stackTruncate, which choose how the captured stack is formatted.
     */
    public static final int NO_STACK_TRUNCATE = 0;
    public static final int ENTRY_HANDLER_TRUNCATE = 1;
    public static final int EXIT_HANDLER_TRUNCATE = 2;
    /**
     * Event type codes. In this class, only COOKIE and UNSAFE_SQL change how msg is handled.
     */
    public static final int UNDEFINED_GENERIC_EVENT = 0;
    public static final int COOKIE_GENERIC_EVENT = 1;
    public static final int UNSAFE_SQL_GENERIC_EVENT = 2;
    public static final int UNENCRYPTED_GENERIC_EVENT = 3;
    public static final int UNAUTHENTICATED_GENERIC_EVENT = 4;
    public static final int UNSAFE_SERIALIZATION_GENERIC_EVENT = 5;
    public static final int INVOKED_METHOD_GENERIC_EVENT = 6;

    /**
     * Used in place of null args, so the learned-event check always gets an array.
     */
    private static final String[] NO_ARGS = new String[] { "NoArgs" };

    /**
     * Fetched lazily on the first call and then reused.
     */
    private static LearnedEventExcludeUtils learnedEventExcludeUtils;
    /**
     * Reassigned from the container on every call to the full addGenericEvent.
     */
    private static EventUtils eventUtils;
    /**
     * Class name the learned-event check skips to in the stack. It defaults to GenericEvent and is
     * changed by setStackKeySkipTo.
     */
    private static String defaultGenericEventStackSkipTo = GenericEvent.class.getName();

    public GenericEvent() {
    }
    
    public GenericEvent(String name, String msg, String stackTrace, long suppressedEvents, long btId,
            String requestGuid, String traceId, String spanId, boolean willBlock, String classMethod) {
        super(stackTrace, suppressedEvents, btId, requestGuid, traceId, spanId, willBlock, classMethod);
        this.name = HandlerUtils.checkAndFixNullString(name);
        this.msg = HandlerUtils.checkAndFixNullString(msg);
    }

    /**
     * Non-blocking, with class method "N/A" and UNDEFINED type, so msg is not masked.
     */
    public static boolean addGenericEvent(String eventName, String msg, String[] args, long quietPeriod,
            int stackTruncate) {
        return addGenericEvent(false, "N/A", UNDEFINED_GENERIC_EVENT, eventName, msg, args, quietPeriod,
                stackTruncate);
    }

    public static boolean addGenericEvent(int genericEventType, String eventName, String msg, String[] args,
            long quietPeriod,
            int stackTruncate) {
        return addGenericEvent(false, "N/A", genericEventType, eventName, msg, args, quietPeriod,
                stackTruncate);
    }

    /**
     * Returns true only when an event was appended. It returns false when no SecurityEvent is
     * available or the learned-event check says to skip.
     */
    public static boolean addGenericEvent(boolean isBlocking, String classMethod, int genericEventType,
            String eventName, String msg, String[] args, long quietPeriod, int stackTruncate) {

        eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
        SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
        if (se == null) {
            return false;
        }

        if (args == null) {
            args = NO_ARGS;
        }

        if (learnedEventExcludeUtils == null) {
            learnedEventExcludeUtils = ArgentoPicoContainer.getInstance(LearnedEventExcludeUtils.class);
        }
        long suppressedEvents = 0;
        // Captured once, so the same frames feed both the suppression check and the stack text.
        StackTraceElement currentStack[] = new Throwable().getStackTrace();
        if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
            // Any result other than SKIP_THIS_LEARNED_EVENT is stored as the event's
            // suppressed-event count.
            suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(
                    isBlocking,
                    2, args,
                    defaultGenericEventStackSkipTo, currentStack, msg, quietPeriod);
            if (suppressedEvents == LearnedEventExcludeUtils.SKIP_THIS_LEARNED_EVENT) {
                return false;
            }
        }

        // Cookie values use the default masking and SQL uses the general event masking. Other
        // types keep msg as given.
        if (genericEventType == COOKIE_GENERIC_EVENT) {
            msg = eventUtils.maskMessageForEventUsingDefaultMasking(msg);
        } else if (genericEventType == UNSAFE_SQL_GENERIC_EVENT) {
            msg = eventUtils.maskMessageForEvent(msg);
        }

        // Stays "N/A" when policy withholds stacks.
        String stackTrace = "N/A";
        if (AgentPolicy.getPolicy().isEventProvideStack()) {
            MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
            // NO_STACK_TRUNCATE renders the full stack. Otherwise the method-handler formatter is
            // used, with the flag true only for EXIT_HANDLER_TRUNCATE.
            if (stackTruncate == NO_STACK_TRUNCATE) {
                stackTrace = mtAgentTenantAPI.getStackTrace(currentStack);
            } else {
                stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(currentStack,
                        stackTruncate == EXIT_HANDLER_TRUNCATE);
            }
        }
        se.transaction_generic_event_list.add(new GenericEvent(eventName, msg, stackTrace,
                suppressedEvents, eventUtils.extractBtIdFromAPM(),
                eventUtils.extractRequestGuidFromAPM(), eventUtils.getTraceId(),
                eventUtils.getSpanId(), isBlocking, classMethod));
        eventUtils.addOTELSpanEventToPipeline("generic");

        eventUtils.addOTELSpanAttributeToPipeline("key", "value");

        SecurityEventInlineCallbackManager.getManager().callGenericEventCallback(eventName, msg, stackTrace, se);
        return true;
    }

    /**
     * A null value restores the GenericEvent class name as the skip-to point.
     */
    public static void setStackKeySkipTo(String newUTSkipTo) {
        if (newUTSkipTo == null) {
            newUTSkipTo = GenericEvent.class.getName();
        }
        defaultGenericEventStackSkipTo = newUTSkipTo;
    }
}
