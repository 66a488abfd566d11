/*
 * Records a runtime exception against a security event. addExceptionEvent first applies agent
 * policy to the stack: it replaces the trace text with "N/A", erases the exception's own stack, or
 * both. It then sets the event's blocked reason and appends an ExceptionEvent to the security
 * event's exception list. The entry holds the exception class name, message, cause message and APM
 * and trace identifiers. Finally the cause goes to the OTEL pipeline and inline callbacks run.
 * Null fields are left out of JSON output.
 */
package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.ToString;

@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExceptionEvent extends AEvent {
    public String name;
    public String msg;
    public String cause;

    public ExceptionEvent() {}

    private ExceptionEvent(String name, String msg, String stackTrace, String cause, long suppressedEvents, long btId, String requestGuid, String traceId, String spanId) {
        super(stackTrace, suppressedEvents, btId, requestGuid, traceId, spanId);
        this.name = HandlerUtils.checkAndFixNullString(name);
        this.msg = HandlerUtils.checkAndFixNullString(msg);
        this.cause = HandlerUtils.checkAndFixNullString(cause);
    }

    public static void addExceptionEvent(
            Object inst, String msg, String stackTrace, Throwable cause, SecurityEvent se, long suppressedEvents
    ) {
        // The replacement happens before recording, so both the stored event and the callback get
        // "N/A" when policy withholds stacks.
        if (!AgentPolicy.getPolicy().isEventProvideStack()) {
            stackTrace = "N/A";
        }

        if (AgentPolicy.getPolicy().isEventBlockEraseStack()) {
            MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
            // The cast requires inst to be an Exception whenever this policy flag is on; any other
            // object would throw ClassCastException here.
            mtAgentTenantAPI.eraseStackTrace((Exception)inst);
        }

        EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
        // For an IllegalStateException with msg "bad", the reason becomes "Runtime Exception
        // java.lang.IllegalStateException: bad".
        se.setBlocked_reason("Runtime Exception " + inst.getClass().getName() + ": " + msg);
        // A null cause passes null here, and the same null cause still goes on to the OTEL and
        // callback calls.
        se.transaction_exception_event_list.add(new ExceptionEvent(
                inst.getClass().getName(), msg, stackTrace, (cause != null ? cause.getMessage() : null), suppressedEvents, eventUtils.extractBtIdFromAPM(), eventUtils.extractRequestGuidFromAPM(), eventUtils.getTraceId(), eventUtils.getSpanId()
        ));
        eventUtils.addOTELSpanExceptionToPipeline(cause);
        SecurityEventInlineCallbackManager.getManager().callExceptionEventCallback(inst, msg, stackTrace, cause, se);
    }
}
