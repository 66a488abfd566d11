/*
 * Checks the records that event helpers append to the current transaction's SecurityEvent: span
 * ids on generic events, an erased stack and a blocked reason on exception events, and the info
 * map of a permission event raised by AgentSecurityManager. The tenant starts once for the class
 * with a policy holding one execute filter for /bin/sh paths. Each test registers a fresh
 * SecurityEvent as the transaction cache, so every list index starts at 0.
 */
package com.cisco.argento.events;

import com.cisco.argento.TestStart;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Scope;

import java.io.FilePermission;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Events v3 reached through the tenant's InfrequentEvents and its security manager
class EventsV3Test {
    /**
     * W3C-sized ids, 32 hex digits for the trace and 16 for the span, so SpanContext.create builds
     * a valid context that the events can read.
     */
    static final String TRACE_ID = "0af7651916cd43dd8448eb211c80319c";
    static final String SPAN_ID = "b7ad6b7169203331";
    static EventUtils eventUtils;
    SecurityEvent se;

    @BeforeAll
    static void startTenant() throws Exception {
        // The filter's message is the prefix the permission test expects, and eventBlockEraseStack
        // is on for the exception test, which expects an emptied stack.
        TestStart.start("eventExcludeStackList: [\"*NoSuchFrame*\"]\neventBlockEraseStack: true\npermissionFilters:\n"
                + "  - {permission: FilePermission, actions: execute, sections: [{message: Process execution, targets: {include: [\"/bin/sh*\"]}}]}\n");
        eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
    }

    @BeforeEach
    void startTransaction() {
        se = new SecurityEvent();
        se.startSecurityEvent();
        eventUtils.initTransactionSecurityEventCache(se);
    }

    @AfterEach
    void endTransaction() {
        eventUtils.clearTransactionSecurityEventCache();
    }

    /**
     * The caller must close the returned Scope; closing it makes the previous context current
     * again.
     */
    private static Scope spanScope() {
        return Span.wrap(SpanContext.create(TRACE_ID, SPAN_ID, TraceFlags.getSampled(), TraceState.getDefault())).makeCurrent();
    }

    @Test
    void genericEventsCarryTheCurrentSpanIds() {
        InfrequentEvents infrequentEvents = ArgentoPicoContainer.getInstance(InfrequentEvents.class);
        try (Scope scope = spanScope()) {
            // The literal 42 comes back as ? in the stored message.
            assertTrue(infrequentEvents.addUnsafeSQLEvent("select * from t where id = 42", "Dao.find"));
            // the tenant's InfrequentEvents calls the form with the class method
            assertTrue(infrequentEvents.addInvokedMethodEvent(true, "com.example.Admin", "reset", null));
        }
        // Recorded after the scope closed, so this third event has no trace id.
        assertTrue(infrequentEvents.addUnsafeSerializableEvent("com.example.Payload"));
        GenericEvent sql = se.transaction_generic_event_list.get(0);
        assertEquals("select * from t where id = ?", sql.msg);
        assertEquals(TRACE_ID, sql.trace_id);
        assertEquals(SPAN_ID, sql.span_id);
        assertEquals("Invoked Method Execution", se.transaction_generic_event_list.get(1).name);
        assertEquals(SPAN_ID, se.transaction_generic_event_list.get(1).span_id);
        assertNull(se.transaction_generic_event_list.get(2).trace_id);
    }

    @Test
    void exceptionEventErasesTheStackAndSetsTheBlockedReason() {
        IllegalStateException exception = new IllegalStateException("x");
        try (Scope scope = spanScope()) {
            ExceptionEvent.addExceptionEvent(exception, "denied", "stack", new RuntimeException("cause"), se, 2);
        }
        assertEquals(0, exception.getStackTrace().length);
        // Built from the prefix, the exception class name and the message passed in.
        assertEquals("Runtime Exception java.lang.IllegalStateException: denied", se.blocked_reason);
        ExceptionEvent ee = se.transaction_exception_event_list.get(0);
        assertEquals("java.lang.IllegalStateException", ee.name);
        assertEquals("cause", ee.cause);
        assertEquals(TRACE_ID, ee.trace_id);
    }

    @Test
    void permissionEventTakesTheCommandIntoItsInfoMap() {
        AgentSecurityManager asm = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
        asm.setPermissionChecksEnabled(true);
        Thread.currentThread().setName("SM-Unit-Test");
        // The command text set on the thread context ends up in the event's info map under the
        // same key.
        ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class).setThreadContext(SecurityEvent.EXECUTE_COMMAND_ARG_CONTEXT, "-c ls");
        // The path /bin/sh matches the include pattern /bin/sh* of the execute filter, which gives
        // the event its Process execution message.
        asm.checkPermission(new FilePermission("/bin/sh", "execute"));
        PermissionEvent pe = se.transaction_permission_event_list.get(0);
        assertTrue(pe.permission.startsWith("Process execution - Permission requested:"), pe.permission);
        assertEquals("-c ls", pe.security_event_info_map.get(SecurityEvent.EXECUTE_COMMAND_ARG_CONTEXT));
    }
}
