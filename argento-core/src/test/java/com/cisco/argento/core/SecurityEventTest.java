/*
 * Exercises security events against one tenant started once for the class, with the container's
 * EventProcessor. The lifecycle test records details and permission events on one event, checks
 * display and JSON output and completion callbacks, then flushes and waits on the processor's test
 * metrics. The other tests build SecurityEventBatch objects directly to check the flush threshold,
 * the non-transaction event, retransmit dropping, the max-events report and null checks. Because
 * every test shares the processor, its counters are read as deltas or lower bounds.
 */
package com.cisco.argento.core;

import com.cisco.argento.TestTenant;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SecurityEventTest
{
	static MTAgentTenantAPI api;
	static EventProcessor processor;

	@BeforeAll
	static void startTenant() throws Exception
	{
		TestTenant.start();
		api = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
		processor = ArgentoPicoContainer.getInstance(EventProcessor.class);
	}

	private static SecurityEvent started()
	{
		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		return se;
	}

	@Test
	void eventLifecycleFromStartToSentBatch() throws Exception
	{
		List<String> completed = new ArrayList<String>();
		// Records event ids in completion order, so the test can see that both ends of the event
		// call back.
		SecurityEventInlineCallbackManager.getManager().addCallback(new SecurityEventInlineCallbackManager.SecurityEventCallback() {
			public void securityEventComplete(String eventId, SecurityEvent se) { completed.add(eventId); }
		});
		SecurityEvent se = started();
		se.setApplicationStaticDetails(Collections.singletonMap("tx.detail.appname", "shop"));
		se.initTransactionDetails();
		se.addTransactionDetail("tx.detail.url", "http://localhost/cart");
		api.setThreadContext(SecurityEvent.EXECUTE_COMMAND_PATH_CONTEXT, "/srv");
		api.setThreadContext(SecurityEvent.HOST_NAME_CONTEXT_SOCKET_RESOLVE, "db");
		// A read permission leaves the temporary info map empty, while the execute permission
		// below copies the command path into it.
		se.addToTempSecurityEventInfoMap(api.getThreadContextMap(), new FilePermission("/bin/ls", "read"), api);
		assertTrue(se.getTempSecurityEventInfoMap().isEmpty());
		se.addToTempSecurityEventInfoMap(api.getThreadContextMap(), new FilePermission("/bin/ls", "execute"), api);
		assertEquals("/srv", se.getTempSecurityEventInfoMap().get(SecurityEvent.EXECUTE_COMMAND_PATH_CONTEXT));
		// The command path is taken out of the thread context, while the socket host name is left
		// in place.
		assertNull(api.getThreadContext(SecurityEvent.EXECUTE_COMMAND_PATH_CONTEXT));
		assertEquals("db", api.getThreadContext(SecurityEvent.HOST_NAME_CONTEXT_SOCKET_RESOLVE));
		PermissionEvent.addPermissionEvent("Process execution", new FilePermission("/bin/ls", "execute"), "stack", "lib", se, 0, false);
		// The permission event carries the temporary map's contents.
		assertEquals("/srv", se.transaction_permission_event_list.get(0).security_event_info_map.get(SecurityEvent.EXECUTE_COMMAND_PATH_CONTEXT));

		assertTrue(se.toDisplayString().contains("tx.detail.appname:shop"));
		assertTrue(se.toDisplayString().contains("Process execution"));
		String json = new ObjectMapper().writeValueAsString(se);
		assertTrue(json.contains("\"tx.detail.url\":\"http://localhost/cart\""), json);
		// The temporary map, blocked reason and event id are kept out of the JSON.
		assertFalse(json.contains("tempSecurityEventInfoMap") || json.contains("blocked_reason") || json.contains("event_id"), json);

		// With false the event id is not stored, yet the callback still gets "ev-1".
		se.endAndProcessSecurityEvent("ev-1", false, true);
		assertNull(se.getEvent_id());
		se.endAndProcessSecurityEvent("ev-2", true, true);
		assertEquals(Arrays.asList("ev-1", "ev-2"), completed);
		assertEquals("ev-2", se.getEvent_id());
		assertTrue(se.stop_time_epoch_msec >= se.start_time_epoch_msec && se.getSecurityEventCountId() > 0);
		processor.flush();
		// Sending is asynchronous, so the test polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && processor.getAgentReportAndEventTestMetrics().eventsSent == 0; i++)
			Thread.sleep(100);
		assertEquals(0, processor.getAgentReportAndEventTestMetrics().batchErrors);
		assertTrue(processor.getAgentReportAndEventTestMetrics().eventsSent >= 1);
	}

	@Test
	void batchFlushThresholdAndNonTransactionEvent()
	{
		// Threshold 2: the first add returns false and the second returns true, meaning the batch
		// is full.
		SecurityEventBatch batch = new SecurityEventBatch(processor, 2);
		assertFalse(batch.addTransactionEvent(started()));
		assertTrue(batch.addTransactionEvent(started()));
		SecurityEvent nonTransaction = batch.getNonTransactionEvent();
		// Repeated calls return the same event, created once per batch.
		assertSame(nonTransaction, batch.getNonTransactionEvent());
		assertEquals(0, nonTransaction.start_time_epoch_msec);
		assertNotNull(nonTransaction.event_id);
		assertFalse(nonTransaction.isTransactionEvent());
	}

	@Test
	void retransmitDropsExpiredEventsAndThoseBeyondTheQueueLimit()
	{
		long dropped = processor.getAgentReportAndEventTestMetrics().eventsDropped;
		SecurityEventBatch failed = new SecurityEventBatch(processor, 50);
		SecurityEvent expired = started();
		// A stamp of 1 ms after the epoch is long past, so this event counts as expired.
		expired.setAbortRetransmitStamp(1);
		failed.addTransactionEvent(expired);
		for (int i = 0; i < 4; i++)
			failed.addTransactionEvent(started());
		SecurityEventBatch next = new SecurityEventBatch(processor, 50);
		next.addRetransmitSecurityEvents(failed);
		// policy queue limit 3: one expired and one over the limit are dropped
		assertEquals(3, next.getRetransmit_security_event_batch_list().size());
		assertFalse(next.getRetransmit_security_event_batch_list().contains(expired));
		// Kept events get a new stamp in the future.
		assertTrue(next.getRetransmit_security_event_batch_list().get(0).getAbortRetransmitStamp() > System.currentTimeMillis());
		assertEquals(dropped + 2, processor.getAgentReportAndEventTestMetrics().eventsDropped);
	}

	@Test
	void maxEventsReportAndNullChecks() throws Exception
	{
		SecurityEventBatch batch = new SecurityEventBatch(processor, 50);
		SecurityEvent se = started();
		PermissionEvent.addPermissionEvent("Outbound connection", new SocketPermission("db:5432", "connect"), "s", "lib", se, 0, false);
		// No event is passed here; the report must still list it, so it has to land in one of the
		// two events added to the batch.
		GenericEvent.addGenericEvent("Clear text HTTP communications used", "m", new String[] { "max-events" }, 0, GenericEvent.NO_STACK_TRUNCATE);
		batch.addTransactionEvent(se);
		batch.addTransactionEvent(TestTenant.nonTransactionEvent());
		String report = batch.logMaxEvents();
		assertTrue(report.contains(">>>> Permission Events: 1\nOutbound connection: 1 events"), report);
		assertTrue(report.contains("Clear text HTTP communications used: 1 events"), report);
		batch.checkNullJson();

		// A null detail value, and below a null list element, make checkNullJson throw.
		se.addTransactionDetail("tx.detail.user", null);
		assertThrows(Exception.class, batch::checkNullJson);
		batch.getSecurity_event_batch_list().set(0, null);
		assertThrows(Exception.class, batch::checkNullJson);
	}
}
