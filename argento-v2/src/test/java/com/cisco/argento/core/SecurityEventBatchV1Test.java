/*
 * Runs a local HTTP server that counts posts to /events and answers each with 500, so every batch
 * send fails. The tenant starts on a policy of two-event batches, a 600000 ms flush interval, a
 * retransmission queue of one and a 1500 ms abort window. The test ends two security events, then
 * calls flush and reads the EventProcessor's metrics.
 */
package com.cisco.argento.core;

import com.cisco.argento.TestStart;
import com.cisco.argento.events.process.EventProcessor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Batches v1 made and sent by the tenant's EventProcessor to a management server that refuses them
class SecurityEventBatchV1Test {
	static final AtomicInteger posted = new AtomicInteger();
	static HttpServer server;

	@BeforeAll
	static void startTenant() throws Exception {
		// Port 0 takes a free port; the policy URL is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/events", exchange -> {
			posted.incrementAndGet();
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		TestStart.start("eventExcludeStackList: [\"*NoSuchFrame*\"]\neventBatchMaxSize: 2\neventBatchFlushMs: 600000\n"
				+ "eventThreadRetransmissionMaxQueueSize: 1\neventBatchAbortRetransmitMs: 1500\n"
				+ "sendEventsMgmtServiceURL: http://localhost:" + server.getAddress().getPort() + "/events\n");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), and returns the final check so a timeout
	 * fails the assert.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	void failedEventsAreCarriedWithinQueueLimitAndDroppedWhenExpired() throws Exception {
		EventProcessor eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		EventProcessor.AgentReportAndEventTestMetrics metrics = eventProcessor.getAgentReportAndEventTestMetrics();
		for (int i = 0; i < 2; i++) {
			SecurityEvent se = new SecurityEvent();
			se.startSecurityEvent();
			se.endAndProcessSecurityEvent("event-" + i, true, false);
		}
		// the second event fills the batch; its failed send carries one event and drops the one past the queue limit
		assertTrue(waitFor(() -> metrics.eventsDropped == 1));
		assertEquals(1, metrics.batchErrors);

		// The flush resends the one carried event; that post fails too, so batchErrors becomes 2
		// and eventsSent 3 (2 + 1).
		eventProcessor.flush();
		assertTrue(waitFor(() -> metrics.batchErrors == 2));
		Thread.sleep(100);
		assertEquals(3, metrics.eventsSent);
		assertEquals(1, metrics.eventsDropped);

		// Sleeping 1600 ms passes the 1500 ms abort window, so the next flush drops the carried
		// event and eventsDropped reaches 2.
		Thread.sleep(1600);
		eventProcessor.flush();
		assertTrue(waitFor(() -> metrics.eventsDropped == 2));
		// Nothing is left to send, so batchesSent and posts both stay at 3.
		eventProcessor.flush();
		assertEquals(3, metrics.batchesSent);
		assertEquals(3, posted.get());
	}
}
