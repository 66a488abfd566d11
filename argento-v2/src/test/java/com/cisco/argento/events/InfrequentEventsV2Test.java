/*
 * Serves the Watched servlet from Jetty on a free port; its service wraps the servlet call in the
 * tenant's ServletServiceMethodHandler entry and exit, as the agent would. A callback registered
 * at startup collects each completed SecurityEvent. The first test makes one plain HTTP request
 * and checks the three generic events recorded on it, in order. The second test records SQL events
 * directly against a security event it places in the transaction cache.
 */
package com.cisco.argento.events;

import com.cisco.argento.TestStart;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.methodhandlers.ServletServiceMethodHandler;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Generic events v2 reached from a real Jetty request, the tenant's servlet handler run around service as the agent does
class InfrequentEventsV2Test {
	/**
	 * JVM descriptor of service(HttpServletRequest, HttpServletResponse) returning void, passed to
	 * both handler calls.
	 */
	static final String SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	/**
	 * A concurrent list, since the callback may add from a Jetty worker thread while the test
	 * thread polls it.
	 */
	static final List<SecurityEvent> completed = new CopyOnWriteArrayList<SecurityEvent>();
	static ServletServiceMethodHandler handler;
	static MTAgentTenantAPI api;
	static Server server;

	public static class Watched extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			Object[] args = { req, res };
			// what the APM agent puts on the thread for its transaction
			api.setThreadContext("APM-BT-Id", 7L);
			api.setThreadContext("APM-Request-GUID", "guid-1");
			handler.handlerEntry(this, args, getClass().getName(), "service", SIGNATURE, "ServletServiceMethodHandler");
			// The finally block pairs handlerExit with handlerEntry even when super.service
			// throws.
			try {
				super.service(req, res);
			} finally {
				handler.handlerExit(null, this, args, getClass().getName(), "service", SIGNATURE, "ServletServiceMethodHandler");
			}
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// The value s3cr3t is later checked to be absent from the cookie event's msg, which
			// shows the cookie masking ran.
			res.addCookie(new Cookie("SESSION", "s3cr3t"));
			res.setContentType("text/plain");
			res.getWriter().print("ok");
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// The tenant's handlers are looked up by name, and this one drives the request's security
		// event.
		handler = (ServletServiceMethodHandler) TestStart.start("eventExcludeStackList: [\"*NoSuchFrame*\"]\n").getMethodHandlers().get("ServletServiceMethodHandler");
		api = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
		SecurityEventInlineCallbackManager.getManager().addCallback(new SecurityEventInlineCallbackManager.SecurityEventCallback() {
			public void securityEventComplete(String eventId, SecurityEvent se) {
				completed.add(se);
			}
		});
		server = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Watched.class, "/*");
		server.setHandler(context);
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void requestRecordsClearTextCookieAndUserEventsWithApmIds() throws Exception {
		// The query string makes the unencrypted-HTTP msg end with "/app?q=1".
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app?q=1").openConnection();
		assertEquals(200, connection.getResponseCode());
		// Waits up to 50 polls of 50 ms (about 2.5 s) for the request's security event to
		// complete.
		for (int i = 0; i < 50 && completed.isEmpty(); i++) {
			Thread.sleep(50);
		}
		List<GenericEvent> events = completed.get(0).transaction_generic_event_list;
		// Expected order: the unencrypted-HTTP event, then the cookie event, then the
		// unauthenticated-user event.
		assertEquals(3, events.size());
		assertEquals("Clear text HTTP communications used", events.get(0).name);
		assertTrue(events.get(0).msg.endsWith("/app?q=1"), events.get(0).msg);
		assertEquals("Unsafe Cookie set by application", events.get(1).name);
		assertTrue(events.get(1).msg.contains("SESSION=") && !events.get(1).msg.contains("s3cr3t"), events.get(1).msg);
		assertEquals("Unauthenticated User in communications", events.get(2).name);
		assertEquals(7, events.get(2).bt_id);
		assertEquals("guid-1", events.get(2).request_guid);
		// The v2 GenericEvent passes no trace id to AEvent, so trace_id is expected to stay null.
		assertNull(events.get(2).trace_id);
	}

	@Test
	void sqlIsMaskedAfterTheLearnedEventCheck() {
		EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		// Places se in the transaction cache so addUnsafeSQLEvent records onto it; the finally
		// block clears the cache again for later tests.
		eventUtils.initTransactionSecurityEventCache(se);
		try {
			InfrequentEvents infrequentEvents = ArgentoPicoContainer.getInstance(InfrequentEvents.class);
			for (int i = 0; i < 2; i++) {
				// The same SQL is sent twice; only the first call is recorded and returns true,
				// the second returns false.
				assertEquals(i == 0, infrequentEvents.addUnsafeSQLEvent("select * from users where name = 'bob' and id = 42", "Dao.find"));
			}
			// Both literals, 'bob' and 42, become ?, so the stored msg is the masked form while
			// the learned-event check saw the raw text.
			assertEquals("select * from users where name = ? and id = ?", se.transaction_generic_event_list.get(0).msg);
		} finally {
			eventUtils.clearTransactionSecurityEventCache();
		}
	}
}
