/*
 * Checks that ended security events reach a loopback server in batches, and that a batch the
 * server refuses is sent again with a later one. startAgent loads a policy whose events URL points
 * at a TestManagementServer; the batch size of 2 comes from the test policy. endTransaction starts
 * and ends one security event under a given id, and eventIds reads the ids of one posted batch.
 * The test reads posts by index, so it relies on server.posted keeping batches in the order they
 * arrived.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.management.TestManagementServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.cisco.argento.management.TestManagementServer.await;
import static org.junit.jupiter.api.Assertions.*;

class EventProcessorTest
{
	@TempDir
	static Path dir;
	static TestManagementServer server;
	static EventProcessor processor;

	@BeforeAll
	static void startAgent() throws Exception
	{
		TestTenant.start();
		server = new TestManagementServer();
		// The test policy flushes a batch at 2 events
		TestManagementServer.loadPolicy(dir, "sendEventsMgmtServiceURL: " + server.url("events"));
		processor = ArgentoPicoContainer.getInstance(EventProcessor.class);
	}

	private static void endTransaction(String eventId)
	{
		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		se.endAndProcessSecurityEvent(eventId, true, false);
	}

	/**
	 * The batch index counts posts in arrival order, so 0 is the first batch the server received,
	 * including batches it answered with an error status.
	 */
	private static List<Object> eventIds(int batch)
	{
		List<Object> ids = new ArrayList<Object>();
		// Each posted body is a map whose security_event_batch_list holds one map per event; the
		// ids come back in that list's order.
		for (Object se : (List<?>) server.posted.get(batch).get("security_event_batch_list"))
			ids.add(((Map<?,?>) se).get("event_id"));
		return ids;
	}

	@Test
	void batchesArePostedAndFailedEventsGoWithTheNextBatch() throws Exception
	{
		endTransaction("e1");
		endTransaction("e2");
		await(() -> server.posted.size() == 1);
		assertEquals(Arrays.asList("e1", "e2"), eventIds(0));

		// The server still records a body it answers with 503, so the failed e3/e4 batch becomes
		// post 1 and the batch sent after recovery becomes post 2.
		server.status = 503;
		endTransaction("e3");
		endTransaction("e4");
		await(() -> processor.getAgentReportAndEventTestMetrics().batchErrors == 1);
		// the failed batch's events move to the next batch right after the error is counted
		Thread.sleep(200);
		server.status = 200;
		endTransaction("e5");
		endTransaction("e6");
		await(() -> server.posted.size() == 3);
		// In the resent batch the new events come first and the failed ones follow, so the
		// expected order is e5, e6, e3, e4.
		assertEquals(Arrays.asList("e5", "e6", "e3", "e4"), eventIds(2));
		// counted once the server has answered
		await(() -> processor.getAgentReportAndEventTestMetrics().eventsSentSuccessful == 6);
	}
}
