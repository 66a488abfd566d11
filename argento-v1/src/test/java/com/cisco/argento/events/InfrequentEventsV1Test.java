/*
 * Drives the generic-event helpers of InfrequentEvents through a started tenant and checks what
 * lands in one transaction's SecurityEvent. A callback registered once records the name of each
 * event that reaches it, and each test gets a fresh transaction event. The tests cover the quiet
 * period, the cookie exclude list, and a changed policy with stack reporting off and global events
 * off.
 */
package com.cisco.argento.events;

import com.cisco.argento.TestStart;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Generic events v1 reached through the tenant's InfrequentEvents, as the servlet handler reaches them
class InfrequentEventsV1Test {
	/**
	 * The cookie exclude pattern is the one the "trusted=1" cookie below is expected to match.
	 */
	static final String POLICY = "eventExcludeStackList: [\"*NoSuchFrame*\"]\neventExcludeUnsafeCookiesList: [\"trusted=*\"]\n";
	/**
	 * A concurrent list, because the callback fills it while the tests clear and read it.
	 */
	static final List<String> called = new CopyOnWriteArrayList<String>();
	static InfrequentEvents infrequentEvents;
	static EventUtils eventUtils;
	SecurityEvent se;

	@BeforeAll
	static void startTenant() throws Exception {
		TestStart.start(POLICY);
		infrequentEvents = ArgentoPicoContainer.getInstance(InfrequentEvents.class);
		eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		// Registered once for the whole class, so it must record only names and must not hold
		// per-test state.
		SecurityEventInlineCallbackManager.getManager().addCallback(new SecurityEventInlineCallbackManager.SecurityEventCallback() {
			public void genericEvent(String eventName, String msg, String stackTrace, SecurityEvent se) {
				called.add(eventName);
			}
		});
	}

	/**
	 * Each test starts with an empty name list and a new transaction event in the cache, so counts
	 * start from zero.
	 */
	@BeforeEach
	void startTransaction() {
		called.clear();
		se = new SecurityEvent();
		se.startSecurityEvent();
		eventUtils.initTransactionSecurityEventCache(se);
	}

	@AfterEach
	void endTransaction() {
		// Clears the cache so a later test cannot add to this test's event.
		eventUtils.clearTransactionSecurityEventCache();
	}

	/**
	 * Throws if nothing was recorded, so only call it after an add that returned true.
	 */
	private GenericEvent last() {
		return se.transaction_generic_event_list.get(se.transaction_generic_event_list.size() - 1);
	}

	@Test
	void fiveEventsAreRecordedOnceWithinTheQuietPeriod() {
		assertTrue(infrequentEvents.addUnsafeCookieGenericEvent("SESSION=abc123; Path=/", "http://localhost/a"));
		// v1 keeps the cookie as it is
		assertEquals("Application is setting an unsafe cookie: SESSION=abc123; Path=/ for request http://localhost/a", last().msg);
		// This cookie matches the exclude pattern, so it is refused and not recorded.
		assertFalse(infrequentEvents.addUnsafeCookieGenericEvent("trusted=1", "http://localhost/a"));
		assertTrue(infrequentEvents.addUnauthenticatedUserEvent("http://localhost/a"));
		assertTrue(infrequentEvents.addUnencryptedHttpEvent("http://localhost/a"));
		assertTrue(infrequentEvents.addUnsafeSerializableEvent("com.example.Payload"));
		assertEquals("Class com.example.Payload is being de-serialized", last().msg);
		// The second identical query falls within the quiet period, so only the first call returns
		// true.
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0, infrequentEvents.addUnsafeSQLEvent("select * from users where id = 42", "Dao.find"));
		}
		assertEquals("select * from users where id = 42", last().msg);
		assertTrue(last().stack_trace.contains("InfrequentEventsV1Test"), last().stack_trace);
		// Five events: the cookie, unauthenticated user, clear text, deserialization, and one SQL
		// query.
		assertEquals(5, se.transaction_generic_event_list.size());
		// The callback runs only for recorded events, in the order they were added.
		assertEquals("[Unsafe Cookie set by application, Unauthenticated User in communications, Clear text HTTP communications used, "
				+ "Class Deserialization, Non Parameterized SQL Query detected]", called.toString());
	}

	@Test
	void blockingClearTextIsNeverSuppressedStackOffAndEventsOff() throws Exception {
		TestStart.policy(POLICY + "eventProvideStack: false\nblockNonEncryptedHttp: true\n");
		try {
			for (int i = 0; i < 2; i++) {
				// Blocking mode is on, so both calls are recorded despite the quiet period.
				assertTrue(infrequentEvents.addUnencryptedHttpEvent("http://localhost/b"));
			}
			// Stack reporting is off in this policy, so the trace is the "N/A" placeholder.
			assertEquals("N/A", last().stack_trace);
			eventUtils.disableEventsGlobal();
			assertFalse(infrequentEvents.addUnsafeSerializableEvent("com.example.Off"));
		} finally {
			// Restores global events and the base policy even if an assertion fails, so other
			// tests see the start state.
			eventUtils.enableEventsGlobal();
			TestStart.policy(POLICY);
		}
		// Only the two clear-text events count; the call made with events off adds nothing.
		assertEquals(2, se.transaction_generic_event_list.size());
	}
}
