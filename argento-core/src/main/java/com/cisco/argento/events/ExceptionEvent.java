/*
 * Records a runtime exception from monitored code as an event on a SecurityEvent's transaction
 * exception list. addExceptionEvent first applies the stack policies, then builds the event with
 * business-transaction, request and trace ids taken from EventUtils. It then hands the cause to
 * the OTEL span pipeline and to the inline exception callbacks.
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

/**
 * With NON_NULL, Jackson omits null fields when serializing this event.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class ExceptionEvent extends AEvent {
    public String name;
    public String msg;
    public String cause;

    public ExceptionEvent() {
    }
    
    /**
     * Private, so only addExceptionEvent builds filled events. The base class always gets false
     * for blocking and "N/A" for the class method.
     */
    private ExceptionEvent(String name, String msg, String stackTrace, String cause, long suppressedEvents, long btId,
            String requestGuid, String traceId, String spanId) {
        super(stackTrace, suppressedEvents, btId, requestGuid, traceId, spanId, false, "N/A");
        this.name = HandlerUtils.checkAndFixNullString(name);
        this.msg = HandlerUtils.checkAndFixNullString(msg);
        this.cause = HandlerUtils.checkAndFixNullString(cause);
    }

    public static void addExceptionEvent(Object inst, String msg, String stackTrace, Throwable cause, SecurityEvent se,
            long suppressedEvents) {
        // When policy withholds stacks, the text becomes "N/A" before both the stored event and
        // the callback see it.
        if (!AgentPolicy.getPolicy().isEventProvideStack()) {
            stackTrace = "N/A";
        }
        // inst must be an Exception here, or the cast throws ClassCastException.
        if (AgentPolicy.getPolicy().isEventBlockEraseStack()) {
            MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
            mtAgentTenantAPI.eraseStackTrace((Exception) inst);
        }
        EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
        try {
            // For example, an IOException with msg "disk full" gives "Runtime Exception
            // java.io.IOException: disk full".
            se.setBlocked_reason("Runtime Exception " + inst.getClass().getName() + ": " + msg);
            // Only the cause's message is kept, and a null cause passes null.
            ExceptionEvent ee = new ExceptionEvent(inst.getClass().getName(), msg, stackTrace,
                    cause != null ? cause.getMessage() : null, suppressedEvents, eventUtils.extractBtIdFromAPM(),
                    eventUtils.extractRequestGuidFromAPM(), eventUtils.getTraceId(), eventUtils.getSpanId());
            se.transaction_exception_event_list.add(ee);
        } catch (NullPointerException e) {
            MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("\nWe have a NullPointerException in ExceptionEvent: " + e);
            sbuf.append("\neventUtils: " + eventUtils);
            sbuf.append("\nse: " + se);
            sbuf.append("\ninst: " + inst);

            mtAgentTenantAPI.logWarning(sbuf.toString());
        }
        eventUtils.addOTELSpanExceptionToPipeline(cause);
        SecurityEventInlineCallbackManager.getManager().callExceptionEventCallback(inst, msg, stackTrace, cause, se);
    }
}
