/*
 * Each test caches a fresh SecurityEvent as the thread's transaction event and clears it
 * afterwards, so InfrequentEvents records onto that event. The tests check event names, SQL and
 * cookie masking, the blocking flag, single recording of a repeated class, cookie exclusion and
 * the global switch, and that an exception event sets the blocked reason.
 */
package com.cisco.argento.events;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.utils.EventUtils;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EventsTest
{
	static InfrequentEvents infrequentEvents;
	static EventUtils eventUtils;
	SecurityEvent se;

	@BeforeAll
	static void startTenant() throws Exception
	{
		TestTenant.start();
		infrequentEvents = ArgentoPicoContainer.getInstance(InfrequentEvents.class);
		eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
	}

	@BeforeEach
	void startTransaction()
	{
		se = new SecurityEvent();
		se.startSecurityEvent();
		// Without this the events would go to the batch's non-transaction event instead.
		eventUtils.initTransactionSecurityEventCache(se);
	}

	@AfterEach
	void endTransaction()
	{
		// The thread-local would otherwise carry into a later test run on the same thread.
		eventUtils.clearTransactionSecurityEventCache();
	}

	private GenericEvent last()
	{
		List<GenericEvent> events = se.transaction_generic_event_list;
		return events.get(events.size() - 1);
	}

	@Test
	void sixEventKindsAreRecordedOnTheTransaction()
	{
		assertTrue(infrequentEvents.addUnencryptedHttpEvent("http://localhost/a"));
		assertEquals("Clear text HTTP communications used", last().name);
		assertFalse(last().will_block);
		assertTrue(infrequentEvents.addUnauthenticatedUserEvent("http://localhost/a"));
		assertEquals("Unauthenticated User in communications", last().name);
		assertTrue(infrequentEvents.addUnsafeSerializableEvent("com.example.Payload"));
		assertEquals("Class com.example.Payload is being de-serialized", last().msg);
		assertTrue(infrequentEvents.addInvokedMethodEvent(true, "com.example.Admin", "reset", null));
		assertTrue(last().will_block);
		assertEquals("com.example.Admin.reset", last().class_method);
		assertTrue(infrequentEvents.addUnsafeSQLEvent("select * from users where name = 'bob' and id = 42", "Dao.find"));
		// String and number literals become ?, as done by maskMessageForEvent.
		assertEquals("select * from users where name = ? and id = ?", last().msg);
		assertTrue(infrequentEvents.addUnsafeCookieGenericEvent("SESSION=abc123; Path=/", "http://localhost/a"));
		assertEquals("Unsafe Cookie set by application", last().name);
		assertFalse(last().msg.contains("abc123"), last().msg);
		assertTrue(last().msg.contains("SESSION=******"), last().msg);
		assertEquals(6, se.transaction_generic_event_list.size());
		assertTrue(last().stack_trace.contains("EventsTest"));
		// Null because no valid OpenTelemetry span is active during the test.
		assertNull(last().trace_id);
	}

	@Test
	void excludedCookiesRepeatsAndEventsOffRecordNothing()
	{
		assertFalse(infrequentEvents.addUnsafeCookieGenericEvent("trusted=1", "http://localhost/b"));
		for (int i = 0; i < 2; i++)
			assertEquals(i == 0, infrequentEvents.addUnsafeSerializableEvent("com.example.Twice"));
		// The flag lives on the single shared EventUtils, hence the finally that turns events back
		// on for later tests.
		eventUtils.disableEventsGlobal();
		try
		{
			assertFalse(infrequentEvents.addUnsafeSerializableEvent("com.example.Off"));
		}
		finally
		{
			eventUtils.enableEventsGlobal();
		}
		// Only the first serializable event was recorded.
		assertEquals(1, se.transaction_generic_event_list.size());
	}

	@Test
	void exceptionEventSetsTheBlockedReason()
	{
		ExceptionEvent.addExceptionEvent(new IllegalStateException("x"), "denied", "stack", new RuntimeException("cause"), se, 2);
		ExceptionEvent ee = se.transaction_exception_event_list.get(0);
		assertEquals("java.lang.IllegalStateException", ee.name);
		assertEquals("cause", ee.cause);
		assertEquals(2, ee.suppressed_events);
		assertEquals("Runtime Exception java.lang.IllegalStateException: denied", se.blocked_reason);
	}
}
