package com.cisco.argento.methodhandlers;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// Real Jetty requests with the handler run around both service methods, as the agent's instrumentation does
class ServletServiceMethodHandlerTest
{
	static ServletServiceMethodHandler handler;
	static Server server;
	static int port;
	/**
	 * Cleared before each test, so index 0 is the event of that test's request.
	 */
	static final List<SecurityEvent> sent = new CopyOnWriteArrayList<SecurityEvent>();
	/**
	 * Not cleared per test; the configuration test clears it itself.
	 */
	static final List<String> posted = new CopyOnWriteArrayList<String>();
	/**
	 * Holds the SecurityException from handlerEntry, if any, so that a test can check its type
	 * after the response came back as an error.
	 */
	static volatile Throwable thrown;

	public static class Watched extends HttpServlet
	{
		/**
		 * A SecurityException from handlerEntry is rethrown before the body runs, so handlerExit
		 * is skipped for a blocked call. Otherwise handlerExit always runs, with the thrown
		 * exception as the result or null.
		 */
		private void around(Object[] args, boolean http, ServletCall call) throws ServletException, IOException
		{
			// The descriptor tells the handler which of the two service overloads it is in.
			String signature = http ? "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V" : "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
			try
			{
				handler.handlerEntry(this, args, getClass().getName(), "service", signature, "argento/ServletServiceMethodHandler");
			}
			catch (SecurityException e)
			{
				thrown = e;
				throw e;
			}
			Object result = null;
			try
			{
				call.run();
			}
			catch (IOException | ServletException | RuntimeException e)
			{
				result = e;
				throw e;
			}
			finally
			{
				handler.handlerExit(result, this, args, getClass().getName(), "service", signature, "argento/ServletServiceMethodHandler");
			}
		}

		@Override
		public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
		{
			// The request is wrapped only when X-Test-User is sent. This happens in the outer
			// overload, so the inner handler calls see the same wrapped request.
			ServletRequest request = ((HttpServletRequest) req).getHeader("X-Test-User") == null ? req : new UserRequest((HttpServletRequest) req);
			// HttpServlet's public service casts and calls the protected overload, which is
			// overridden below, so the handler runs nested twice for each request.
			around(new Object[] { request, res }, false, () -> super.service(request, res));
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
		{
			// The superclass dispatches on the method, which reaches doGet for these GET requests.
			around(new Object[] { req, res }, true, () -> super.service(req, res));
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			if (req.getParameter("cookie") != null)
			{
				Cookie cookie = new Cookie(req.getParameter("cookie"), "s3cr3t");
				// The safe parameter sets both Secure and HttpOnly; without it, the cookie has
				// neither flag.
				cookie.setSecure(req.getParameter("safe") != null);
				cookie.setHttpOnly(req.getParameter("safe") != null);
				res.addCookie(cookie);
			}
			res.setContentType("text/plain");
			res.getWriter().print("ok");
		}
	}

	interface ServletCall
	{
		void run() throws ServletException, IOException;
	}

	public static class UserRequest extends HttpServletRequestWrapper
	{
		UserRequest(HttpServletRequest request)
		{
			super(request);
		}

		@Override
		public Principal getUserPrincipal()
		{
			// The principal's name is the X-Test-User header, read from the wrapped request each
			// time.
			return () -> getHeader("X-Test-User");
		}
	}

	// Takes the event batches the tenant posts
	public static class Events extends HttpServlet
	{
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
		{
			// The body is kept as one string with its line breaks removed, and the reply is an
			// empty 200.
			posted.add(req.getReader().lines().collect(Collectors.joining()));
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		TestTenant.start();
		handler = ArgentoPicoContainer.getInstance(ServletServiceMethodHandler.class);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Watched.class, "/app/*");
		context.addServlet(Events.class, "/events");
		server.setHandler(context);
		server.start();
		// The bound port is known only after start, and the policy below needs it for the events
		// URL.
		port = connector.getLocalPort();
		File policyFile = File.createTempFile("servlet-policy", ".yaml");
		policyFile.deleteOnExit();
		// The long flush interval keeps batches from going out on a timer during tests, which is
		// why the configuration test calls flush itself.
		AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, false, "version: 9\neventTrackLearnedEvents: false\n"
				+ "requestControlHeaderActive: true\nsecurityHeaders: {X-Frame-Options: DENY}\nexcludeTransactionUrlsList: [\"*.css\"]\n"
				+ "eventExcludeStackList: [\"*ExcludedStackMarker*\"]\neventBatchFlushMs: 600000\n"
				+ "sendEventsMgmtServiceURL: http://127.0.0.1:" + port + "/events\n", policyFile.getPath());
		SecurityEventInlineCallbackManager.getManager().addCallback(new SecurityEventInlineCallbackManager.SecurityEventCallback() {
			@Override
			public void securityEventComplete(String eventId, SecurityEvent se)
			{
				sent.add(se);
			}
		});
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		ArgentoPicoContainer.getInstance(EventProcessor.class).shutdownEventProcessorThreads();
	}

	@BeforeEach
	void clear()
	{
		sent.clear();
		thrown = null;
	}

	/**
	 * getResponseCode makes the request complete before returning, so the callback has already
	 * filled sent when the caller reads it.
	 */
	private static HttpURLConnection get(String path, String header, String value) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (header != null)
			connection.setRequestProperty(header, value);
		connection.getResponseCode();
		return connection;
	}

	private static List<String> names(SecurityEvent se)
	{
		return se.transaction_generic_event_list.stream().map(ge -> ge.name).collect(Collectors.toList());
	}

	@Test
	void plainHttpRequestMakesOneEventWithDetailsAndHeadersThroughRecursiveService() throws Exception
	{
		HttpURLConnection connection = get("/app/page?x=1", null, null);
		assertEquals(200, connection.getResponseCode());
		assertEquals(1, sent.size());
		SecurityEvent se = sent.get(0);
		// Even with the nested service calls, the request yields one event holding two generic
		// events.
		assertEquals(2, se.transaction_generic_event_list.size());
		assertTrue(names(se).contains("Clear text HTTP communications used"));
		assertTrue(names(se).contains("Unauthenticated User in communications"));
		// The clear-text event is expected first in the list and carries the full request URL,
		// including the query.
		GenericEvent clearText = se.transaction_generic_event_list.get(0);
		assertTrue(clearText.msg.contains("http://127.0.0.1:" + port + "/app/page?x=1"), clearText.msg);
		assertEquals("http://127.0.0.1:" + port + "/app/page?x=1", se.transaction_details_map.get("tx.detail.url"));
		assertEquals(Integer.toString(port), se.transaction_details_map.get("tx.detail.server.port"));
		assertEquals("127.0.0.1", se.transaction_details_map.get("tx.detail.client.address"));
		assertNotNull(se.event_id);
		// The agent returns the event id to the client in a response header.
		assertEquals(se.event_id, connection.getHeaderField("appdynamics.securityEventId"));
		// The header value comes from the securityHeaders entry in the policy.
		assertEquals("DENY", connection.getHeaderField("X-Frame-Options"));
		assertTrue(handler.showApplicationStats().contains(">>> Servlet Name: " + Watched.class.getName()));
		assertTrue(handler.showServletStats().contains("Insecure Calls: "));
	}

	@Test
	void unsafeCookieAddsEventSafeCookieDoesNot() throws Exception
	{
		get("/app/page?cookie=sid", null, null);
		SecurityEvent se = sent.get(0);
		assertTrue(names(se).contains("Unsafe Cookie set by application"));
		// The cookie name shows in the event, but its value must not appear in any message.
		assertFalse(se.transaction_generic_event_list.stream().anyMatch(ge -> ge.msg.contains("s3cr3t")), "cookie value masked");
		sent.clear();
		get("/app/page?cookie=sid&safe=1", null, null);
		assertFalse(names(sent.get(0)).contains("Unsafe Cookie set by application"));
	}

	@Test
	void principalAddsUserDetailInsteadOfUnauthenticatedEvent() throws Exception
	{
		get("/app/page", "X-Test-User", "alice");
		SecurityEvent se = sent.get(0);
		assertFalse(names(se).contains("Unauthenticated User in communications"));
		assertEquals("alice", se.transaction_details_map.get("tx.detail.user"));
	}

	@Test
	void controlHeaderBlocksRequest() throws Exception
	{
		// The block command makes handlerEntry throw, Jetty answers 500, and the event is still
		// completed and sent.
		assertEquals(500, get("/app/page", "X-Argento-Control", "block").getResponseCode());
		assertTrue(thrown instanceof ArgentoSecurityException);
		assertEquals(1, sent.size());
	}

	@Test
	void controlHeaderSendsConfigurationReport() throws Exception
	{
		posted.clear();
		assertEquals(200, get("/app/page", "X-Argento-Control", "configuration-event").getResponseCode());
		// flush sends the pending batch now instead of after the 600000 ms interval.
		ArgentoPicoContainer.getInstance(EventProcessor.class).flush();
		Predicate<String> report = batch -> batch.contains("\"report.type\":\"configuration\"") && batch.contains("\"report.reason\":\"Cisco Command\"");
		// Polls up to 100 times at 50 ms, because the batch is posted on another thread.
		for (int i = 0; i < 100 && !posted.stream().anyMatch(report); i++)
			Thread.sleep(50);
		assertTrue(posted.stream().anyMatch(report), posted.toString());
	}

	@Test
	void excludedUrlMakesNoEvent() throws Exception
	{
		// site.css matches the *.css exclusion, so no event is made and no event id header is
		// returned.
		HttpURLConnection connection = get("/app/site.css", null, null);
		assertEquals(200, connection.getResponseCode());
		assertTrue(sent.isEmpty());
		assertNull(connection.getHeaderField("appdynamics.securityEventId"));
	}
}
