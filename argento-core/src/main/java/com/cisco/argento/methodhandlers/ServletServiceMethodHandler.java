/*
 * Instruments the entry and exit of servlet service and filter calls so that each outermost
 * request on a thread becomes one security transaction. A per-thread depth counter lets only the
 * outermost entry and exit pair do any work. The entry side opens a SecurityEvent, caches it for
 * the thread, applies client blocking and control commands, and may put headers on the response.
 * The exit side reads that cached event back, gathers request, user and correlation details,
 * checks cookies and security headers, and ends and processes the event. Per-servlet statistics
 * live in a weak map keyed by servlet instance, and server paths are read once when the first
 * request arrives.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.RuntimeInfo;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.ref.WeakReference;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;

public class ServletServiceMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {

	/**
	 * Request control header values, compared case-insensitively in processCiscoCommandOnEntry;
	 * any other value is ignored.
	 */
	public static final String HTTP_HEADER_CISCO_COMMAND_BLOCK = "block";
	public static final String HTTP_HEADER_CISCO_COMMAND_SEND_CONFIGURATION = "configuration-event";
	public static final String HTTP_HEADER_CISCO_COMMAND_SEND_COMPONENTS = "components-event";
	public static final String HTTP_HEADER_CISCO_COMMAND_SEND_CONNECTIONS = "connections-event";
	/**
	 * Correlation header name that setAppDynamicsTxInfo reads from both the request and the
	 * response.
	 */
	private static final String HTTP_HEADER_APPDYNAMICS = "singularityheader";

	/**
	 * Thread context key for the AtomicInteger that holds this thread's servlet nesting depth.
	 */
	private static final String RECURSIVE_ENTRY_CONTEXT = "Recursive-Entry";
	/**
	 * Read once at class load; a value of "true" in any case skips the unauthenticated user check
	 * in handlerExit.
	 */
	private static final boolean ignoreUnauthUserCheck =
			MTAgentTenantAPI.getProperty("argento.no.authenticated.user.checks", "false").equalsIgnoreCase("true");
	// If enabled, return immediately in handlerEntry
	private static final boolean immediateExitOnEntryHandler =
			MTAgentTenantAPI.getProperty("argento.immediate.exit.on.servlet.entry.handler",
					"false").equalsIgnoreCase("true");
	// If enabled, return immediately in handlerExit
	private static final boolean immediateExitOnExitHandler =
			MTAgentTenantAPI.getProperty("argento.immediate.exit.on.servlet.exit.handler",
					"false").equalsIgnoreCase("true");

	private final HandlerUtils handlerUtils;
	private final ServletUtils servletUtils;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;
	private final EventProcessor eventProcessor;
	private final ReportEventBuilder reportEventBuilder;
	private final RuntimeInfo runtimeInfo;
	private final InfrequentEvents infrequentEvents;

	/**
	 * When true, handlerEntry logs a dump of each outermost request even when debug is off.
	 */
	@Setter
	@Getter
	private boolean dumpRequests = false;
	/**
	 * Replaced by the server profile on the first request. When true, the event id and security
	 * headers are set on the response during entry, and the exit reuses the id stored on the
	 * event.
	 */
	@Getter
	@Setter
	private boolean setHeadersOnRequest = false;

	/**
	 * Keys are servlet instances held weakly, so an entry does not keep its servlet alive. The
	 * synchronized wrapper is needed because a WeakHashMap alone is not thread-safe and request
	 * threads share this map.
	 */
	@Getter
	private final Map<Object, ServletStats> servletStatsHash;
	/**
	 * Counts every outermost entry, including those later skipped as excluded; the value 1
	 * triggers the one-time setup.
	 */
	@Getter
	private final AtomicLong requestCount = new AtomicLong();

	private ServletUtils.ApplicationServerProfile applicationServerProfile;
	@Getter
	private String appServerType = null;
	@Getter
	private String appServerPath = null;
	@Getter
	private String appServerRootPath = null;
	/**
	 * Holds the root path, upper-cased when the agent does upper-case matching. It keeps its
	 * initial value if no path is found.
	 */
	@Getter
	private String appServerRootPathUpperCaseMatch = "NeverMatch";

	public ServletServiceMethodHandler(HandlerUtils handlerUtils, ServletUtils servletUtils, MTAgentTenantAPI mtAgentTenantAPI,
			EventUtils eventUtils, EventProcessor eventProcessor, ReportEventBuilder reportEventBuilder, RuntimeInfo runtimeInfo,
			InfrequentEvents infrequentEvents) {
		this.handlerUtils = handlerUtils;
		this.servletUtils = servletUtils;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.eventProcessor = eventProcessor;
		this.reportEventBuilder = reportEventBuilder;
		this.runtimeInfo = runtimeInfo;
		this.infrequentEvents = infrequentEvents;
		servletStatsHash = Collections.synchronizedMap(new WeakHashMap<>());
	}

	// Read the application server paths from the server profile
	private void setApplicationHome() {
		// Reached only from handlerEntry, on the call whose increment takes requestCount to 1.
		applicationServerProfile = servletUtils.getApplicationServerProfile();
		appServerPath = applicationServerProfile.getPath();
		appServerType = applicationServerProfile.getType();
		appServerRootPath = applicationServerProfile.getRootPath();
		if(appServerPath != null) {
			mtAgentTenantAPI.log("Web Application home discovered from property is " + appServerPath);
			// The case conversion is done once here so that later comparisons can use the stored
			// value directly.
			appServerRootPathUpperCaseMatch = mtAgentTenantAPI.isDoUpperCaseMatch() ? appServerRootPath.toUpperCase() : appServerRootPath;
		} else {
			mtAgentTenantAPI.logError("Unable to get the My Application server home from properties...");
		}
		// Initialize the policy to set headers on request
		setHeadersOnRequest = servletUtils.doSetHeadersOnRequest();
		if (setHeadersOnRequest) {
			mtAgentTenantAPI.log("NOTE: Setting up to add headers in the handlerEntry...");
		}
	}

	/**
	 * Looks up the configured control header or parameter on the request (args[0]). A recognised
	 * value either runs the blocking action or sends a configuration, component or connection
	 * report, each flagged with the "Cisco Command" source. The value is cast to String, so it
	 * must be a String when present.
	 */
	private void processCiscoCommandOnEntry(Object[] args, SecurityEvent se) throws SecurityException {
		// Check for the Cisco control header and process the value sent
		Object ciscoCommand = servletUtils.getInsertedHeaderOrParameter(args[0], AgentPolicy.getPolicy().getRequestControlHeader());
		// Process by setting and triggering events
		if (ciscoCommand != null) {
			String ciscoCommandString = (String) ciscoCommand;
			if (ciscoCommandString.equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_BLOCK)) {
				servletUtils.executeBlockingAction();
			} else if (ciscoCommandString.equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_SEND_CONFIGURATION)) {
				reportEventBuilder.sendConfigurationDetailsEvent(true , "Cisco Command");
			} else if (ciscoCommandString.equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_SEND_COMPONENTS)) {
				reportEventBuilder.sendComponentDetailsEvent(true, "Cisco Command");
			} else if (ciscoCommandString.equalsIgnoreCase(HTTP_HEADER_CISCO_COMMAND_SEND_CONNECTIONS)) {
				reportEventBuilder.sendSocketConnectionDetailsEvent(true, "Cisco Command");
			}
		}
	}

	// Add mechanisms to support correlation to AppDynamics
	private void addAppdPropertiesToMap(Map<String, String> detailsMap) {
		// Only adds the three node, application and tier keys when the node name is not
		// "undefined", compared ignoring case.
		if (!BootstrapLoadHandler.getAppdNodeName().equalsIgnoreCase("undefined")) {
			detailsMap.put("tx.appd.node.name", BootstrapLoadHandler.getAppdNodeName());
			detailsMap.put("tx.appd.app.name", BootstrapLoadHandler.getAppdAppName());
			detailsMap.put("tx.appd.tier.name", BootstrapLoadHandler.getAppdTierName());
		}
	}

	/**
	 * Builds an HTML fragment of the server type and paths followed by every servlet's statistics.
	 */
	public String showApplicationStats() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("<br>>>>>> Application Server Info >>>>>>");
		sbuf.append("<br><br>Application Server Type: " + appServerType);
		sbuf.append("<br><br>Application Server Path: " + appServerPath);
		sbuf.append("<br><br>Application Server Root Path: " + appServerRootPath);
		sbuf.append("<br><br>>>>>> Servlets >>>>>>");
		sbuf.append(showServletStats());
		return sbuf.toString();
	}

	// Not fully synchronized: concurrent first requests may each create the stats entry
	private ServletStats getServletStats(Object servlet, Object requestObject) {
		// On the first request through a servlet instance, builds its stats with a call stack, the
		// current header policy and an HTML-ready request dump, then fills in its details. Every
		// call, first or not, increments the request counter.
		ServletStats servletStats =  servletStatsHash.get(servlet);
		if (servletStats == null) {
			servletStats = new ServletStats(servlet.getClass().getName(), mtAgentTenantAPI.getStackTrace(6),
					setHeadersOnRequest, escapeHtml(servletUtils.dumpHttpRequest(requestObject)).replace("\n","<br>"));
			servletStatsHash.put(servlet, servletStats);
			updateServletDetails(servlet, servletStats, requestObject);
		}
		servletStats.requests++;
		return servletStats;
	}

	/**
	 * Escapes the five HTML-special characters and returns null for null input, e.g. "a<b & 'c'"
	 * becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the AppDynamics identifiers and the servlet context's application name, web path and
	 * server name into the stats detail map, which is later tagged on each event. Null values
	 * become "Unknown" in the map, but appName and serverName stay null on the fields that
	 * toString prints.
	 */
	private void updateServletDetails(Object servlet, ServletStats servletStats, Object requestObject) {
		addAppdPropertiesToMap(servletStats.detailsMap);
		Object servletContext =servletUtils.getServletContext(requestObject);
		Object appName = servletUtils.getServletContextName(servletContext);
		String appWebappsPath = servletUtils.getWebPath(servletContext);
		String serverName = servletUtils.getServerName(servletContext);
		servletStats.detailsMap.put("tx.detail.appname", appName != null ? appName.toString() : "Unknown");
		servletStats.detailsMap.put("tx.detail.webapp.path", appWebappsPath != null ? appWebappsPath : "Unknown");
		servletStats.detailsMap.put("tx.detail.app.path", appServerPath != null ? appServerPath : "Unknown");
		servletStats.detailsMap.put("tx.detail.app.type", appServerType != null ? appServerType : "Unknown");
		servletStats.detailsMap.put("tx.detail.server.name", serverName != null ? serverName : "Unknown");
		servletStats.appWebappsPath = appWebappsPath != null ? appWebappsPath : "Unknown";
		// Held weakly so the statistics do not keep the application's class loader loaded.
		servletStats.appClassLoader = new WeakReference<>(servlet.getClass().getClassLoader());
		servletStats.appName = appName != null ? appName.toString() : null;
		servletStats.appPath = appServerPath;
		servletStats.appType = appServerType;
		servletStats.serverName = serverName;
		mtAgentTenantAPI.log("Setting the New Servlet Details: \n" + servletStats.toString().replace("<br>", "\n"));
	}


	/**
	 * Creates the thread's counter on first use and returns the depth after incrementing, so the
	 * first entry on a thread returns 1.
	 */
	private int incrementEntryCount() {
		AtomicInteger entryCount = (AtomicInteger) mtAgentTenantAPI.getThreadContext(RECURSIVE_ENTRY_CONTEXT);
		if (entryCount == null) {
			entryCount = new AtomicInteger();
			mtAgentTenantAPI.setThreadContext(RECURSIVE_ENTRY_CONTEXT, entryCount);
		}
		return entryCount.incrementAndGet();
	}

	/**
	 * Returns -1 when no counter exists for the thread. handlerExit treats that like depth 0 and
	 * continues.
	 */
	private int decrementEntryCount() {
		AtomicInteger entryCount = (AtomicInteger) mtAgentTenantAPI.getThreadContext(RECURSIVE_ENTRY_CONTEXT);
		if (entryCount == null) {
			return -1;
		}
		return entryCount.decrementAndGet();
	}

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method,
			String signature, String id) {
		// The counter is incremented before this check, so every entry, nested or not, is matched
		// by a decrement in handlerExit. Only depth 1 proceeds; for example, a filter calling into
		// a servlet on the same thread returns here.
		if (incrementEntryCount() > 1) {
			return;
		}
		// Be counting here even though we may not process a transaction so
		// we know we are at least working.
		// Do processing based on the first transaction seen
		if (requestCount.incrementAndGet() == 1) {
			setApplicationHome();
			// Do after the first transaction if added in this mode
			if (AgentPolicy.getPolicy().isEventWaitFirstTransaction()) {
				eventUtils.enableEventsGlobal();
				mtAgentTenantAPI.log("Have the first transaction, now enabling events...");
			}
		}
		if (eventUtils.isThreadExcluded()) {
			return;
		}
		boolean isFilter = method.equals("doFilter");
		if (isFilter && AgentPolicy.getPolicy().isExcludeTransactionsServletFilter()) {
			return;
		}
		// Prevent recursive security events
		if (eventUtils.isTransactionActive()) {
			return;
		}
		if (immediateExitOnEntryHandler) {
			return;
		}

		Object requestObject = args[0];

		// Events stay off for this thread while the agent does its own work and are enabled again
		// at the end. On the blocking path, handlerExit re-enables them instead.
		eventUtils.disableEventsForThread();
		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		// Records inst as the transaction's start context; handlerExit finishes the event only for
		// this same instance.
		se.setTransactionStartContext(inst, requestObject);

		ServletStats servletStats = getServletStats(inst, requestObject);

		// Tag the static application details on the event
		se.setApplicationStaticDetails(servletStats.detailsMap);

		// initialize cache events
		eventUtils.initTransactionSecurityEventCache(se);

		if (eventUtils.isDebug() || dumpRequests) {
			mtAgentTenantAPI.logDebug(servletUtils.dumpHttpRequest(requestObject));
		}
		try {
			// Check for blocking here so closest logic (if possible) outside of this will respond blocking properly.
			servletUtils.blockServletBasedOnClientPolicy(requestObject);
			// Client based Cisco command (lowest priority) so only if policy requires
			if (AgentPolicy.getPolicy().isRequestControlHeaderActive()) {
				processCiscoCommandOnEntry(args, se);
			}
			// Send event if not secure
			boolean isSecure = servletUtils.isSecure(requestObject);
			if (!isSecure) {
				servletStats.insecureRequests++;
				infrequentEvents.addUnencryptedHttpEvent(servletUtils.getFullURL(requestObject));
			}
			// Needs to be set on the request but we don't need to retrieve it on the response later.
			if (setHeadersOnRequest) {
				// Computed at entry and stored on the event, so the exit reports the same id that
				// was already written to the response.
				String eventId = getEventId(requestObject);
				se.setEventIdOnRequest(eventId);
				// Set the event id header. Security headers will be set but not read in exit handler
				setEventIdHeader(args[1], eventId);
				setSecurityHeaders(args[1]);
			}
		} catch (ArgentoSecurityException argentoSecurityException) {
			// Optionally erase the stack of the blocking exception
			if (AgentPolicy.getPolicy().isEventBlockEraseStack()) {
				// When the policy asks for it, the exception's stack trace is erased before it is
				// rethrown.
				mtAgentTenantAPI.eraseStackTrace(argentoSecurityException);
			}
			// Map back to the service method
			handlerExit(argentoSecurityException, inst, args, className, method, signature, id);
			// Propagate up the stack
			throw argentoSecurityException;
		}

		// Enable events at the end
		eventUtils.enableEventsForThread();
	}

	@Override
	public void handlerExit(Object returnVal, Object inst,
			Object[] args, String className, String method, String signature,
			String id) {

		// Nested exits only decrement. The outermost exit reaches 0, or -1 if no counter was ever
		// set.
		if (decrementEntryCount() > 0) {
			return;
		}

		// Check for threads exluded
		if (eventUtils.isThreadExcluded()) {
			return;
		}

		boolean isFilter = method.equals("doFilter");
		if (isFilter && AgentPolicy.getPolicy().isExcludeTransactionsServletFilter()) {
			return;
		}

		// Require a transaction - indicating entry context
		if (! eventUtils.isTransactionActive()) {
			// No transaction means we cannot process this on the exit.
			mtAgentTenantAPI.log("Warning - Servlet Service handlerExit with no transaction active for URL: " + servletUtils.getFullURL(args[0]));
			return;
		}
		SecurityEvent se = eventUtils.getTransactionSecurityEventCache();

		// Recursive calls on service allowed so keep the event only on the initial
		if (! se.isThereTransactionStartContext(inst)) {
			return;
		}

		if (immediateExitOnExitHandler) {
			return;
		}

		// Events stay off while details are collected. The catch below swallows any Exception, so
		// the cleanup and re-enabling at the end always run.
		eventUtils.disableEventsForThread();

		try {

			Object requestObject = args[0];
			Object responseObject = args[1];

			String type = servletUtils.getContentType(responseObject);
			// Should have full URL
			String request = servletUtils.getFullURL(requestObject);

			// Skip excluded URLs and content types
			if (!mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getExcludeTransactionUrls(),
					request) && !mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy()
					.getExcludeTransactionTypes(), type)) {
				String eventId = null;
				// Without headers on the request, the id is resolved now from alternate headers or
				// generated. Otherwise the id stored at entry is reused.
				if (!setHeadersOnRequest) {
					eventId = getEventId(requestObject);
				} else {
					eventId = se.getEventIdOnRequest();
				}

				ServletStats servletStats = servletStatsHash.get(inst);

				// Response cookies are checked first, and any unsafe ones are counted on this
				// servlet's stats.
				checkUnsafeCookies(request, responseObject, servletStats);

				if (!ignoreUnauthUserCheck && servletUtils.isUnauthenticatedUser(requestObject)) {
					servletStats.unauthenticatedUser++;
					infrequentEvents.addUnauthenticatedUserEvent(request);
				}
				// This adds/populates tags in the transaction hash map
				setTransactionDetails(inst, request, requestObject, responseObject, se);
				// Check the security headers on the response
				servletUtils.checkSecurityHeaders(responseObject);
				// Evaluated only after the details and the security header check have run. It
				// decides whether the id header, HTTP headers and parameters are added and is
				// passed on to endAndProcessSecurityEvent.
				boolean doSendEvent = se.haveEventToSend();

				// Set the security headers on the response unless already set on entry
				if (!setHeadersOnRequest) {
					// In the headers-on-request mode these headers were already added at entry, so
					// they are not added twice.
					setSecurityHeaders(responseObject);
				}

				if (doSendEvent) {
					if (!setHeadersOnRequest) {
						setEventIdHeader(responseObject, eventId);
					}
					// Add headers and params
					if (AgentPolicy.getPolicy().isSendEventAddHttpHeaders()) {
						servletUtils.addHeadersToMap(requestObject, se.getTransaction_details_map());
					}
					if (AgentPolicy.getPolicy().isSendEventAddHttpParams()) {
						servletUtils.addParametersToMap(requestObject, se.getTransaction_details_map());
					}
				}

				if (eventUtils.isDebug()) {
					mtAgentTenantAPI.logDebug(servletUtils.dumpHttpResponse(requestObject, responseObject));
				}

				// Tags the event and invokes the security event processing callback here. This is the end of the
				// transaction
				se.endAndProcessSecurityEvent(eventId, doSendEvent, true);
			}
		} catch (Exception e) {
			mtAgentTenantAPI.logError("Error with request..." + e +
					", stack: " + mtAgentTenantAPI.getStackTrace(e));
		}

		// Clear the thread context
		mtAgentTenantAPI.clearThreadContext();

		eventUtils.clearTransactionSecurityEventCache();

		// Enable again on any exit point of the wrapped servlet service method
		eventUtils.enableEventsForThread();
	}

	/**
	 * Reports each cookie string that ServletUtils judges unsafe, adding one to the servlet's
	 * counter each time. A null cookie collection is skipped.
	 */
	private void checkUnsafeCookies(String request, Object responseObject, ServletStats servletStats) {
		Collection<String> responseCookies = servletUtils.getResponseCookies(responseObject);
		if (responseCookies != null) {
			for (String cookie : responseCookies) {
				if (servletUtils.isUnsafeCookie(cookie)) {
					servletStats.unsafeCookies++;
					infrequentEvents.addUnsafeCookieGenericEvent(cookie, request);
				}
			}
		}
	}

	/**
	 * Prefers an id carried by an alternate APM header or parameter on the request; otherwise it
	 * falls back to a generated id.
	 */
	private String getEventId(Object requestObject) {
		String eventId = getEventIdFromAPMAgent(requestObject);
		if (eventId == null) {
			eventId = eventUtils.getEventId();
		}
		return eventId;
	}

	/**
	 * Tries the policy's alternate headers in order and returns the first value found. For
	 * example, with headers ["a","b"] and only "b" present, it returns b's value. It returns null
	 * when the array is null or empty or no header matches.
	 */
	private String getEventIdFromAPMAgent(Object requestObject) {
		String eventId = null;
		// Check for alternative APM header(s). Note these are set in the policy so there is no policy check
		String[] altEventIdHeaders = AgentPolicy.getPolicy().getAltEventIdHeaders();
		if (altEventIdHeaders != null && altEventIdHeaders.length > 0) {
			for (String eventIdHeader : altEventIdHeaders) {
				eventId = (String) servletUtils.getInsertedHeaderOrParameter(requestObject, eventIdHeader);
				if (eventId != null) {
					return eventId;
				}
			}
		}
		return null;
	}
	
	/**
	 * The id is written only when the policy enables sending the event id in a header.
	 */
	private void setEventIdHeader(Object responseObject, String eventId) {
		if (AgentPolicy.getPolicy().isSendEventInHeader()) {
			servletUtils.setHeader(responseObject, "appdynamics.securityEventId", eventId);
		}
	}
	
	private void setSecurityHeaders(Object responseObject) {
		servletUtils.addSecurityHeaders(responseObject);
	}

	/**
	 * Resets the event's transaction details, then adds URL, thread name, correlation headers,
	 * auth type, user details, server address and port, and client addresses and port. The user
	 * name, matched roles and session id are added only when a principal is present.
	 */
	private void setTransactionDetails(Object servlet, String url, Object requestObject, Object responseObject,
			SecurityEvent se) {
		se.initTransactionDetails();
		se.addTransactionDetail("tx.detail.url", url);
		se.addTransactionDetail("tx.detail.thread", Thread.currentThread().getName());
		setAppDynamicsTxInfo(requestObject, responseObject, se);

		String authType = servletUtils.getAuthType(requestObject);
		if (authType != null) {
			se.addTransactionDetail("tx.detail.auth.type", authType);
		}
		Principal principal = (Principal) servletUtils.getUserPrincipal(requestObject);
		if (principal != null) {
			se.addTransactionDetail("tx.detail.user", principal.getName());
			// Only the roles the user holds are added, each with the value "true"; a role the user
			// lacks adds no key.
			for (String role : AgentPolicy.getPolicy().getCheckRoles()) {
				boolean inRole = servletUtils.isUserInRole(requestObject, role);
				if (inRole) {
					se.addTransactionDetail("tx.detail.role." + role, "true");
				}
			}
			Object sessionObject = servletUtils.getSessionObject(requestObject);
			if (sessionObject != null) {
				Object id = mtAgentTenantAPI.getMethodValueNoException("getId", sessionObject);
				se.addTransactionDetail("tx.detail.session.id", id.toString());
			}
		}
		
		String address = servletUtils.getLocalAddress(requestObject);
		int port = servletUtils.getLocalPort(requestObject);
		se.addTransactionDetail("tx.detail.server.address", address);
		se.addTransactionDetail("tx.detail.server.port", Integer.toString(port));
		// Set Remote Metadata
		String raddress = servletUtils.getClientAddressUsingHeaders(requestObject);
		se.addTransactionDetail("tx.detail.client.address", raddress);
		String localAddress = servletUtils.getClientAddress(requestObject);
		se.addTransactionDetail("tx.detail.local.client.address", localAddress);
		int rport = servletUtils.getRemotePort(requestObject);
		se.addTransactionDetail("tx.detail.client.port", Integer.toString(rport));

		// Always add this (not policy based)
		runtimeInfo.updateServerNameFromRequest(se.getTransaction_details_map().get("tx.detail.server.name"));
	}

	/**
	 * Adds the correlation header as a detail, from the incoming request and from the outgoing
	 * response, each only when present.
	 */
	private void setAppDynamicsTxInfo (Object requestObject, Object responseObject, SecurityEvent se) {
		String inCorrelationHdr = servletUtils.getHeader (requestObject, HTTP_HEADER_APPDYNAMICS);
		String outCorrelationHdr = servletUtils.getHeader(responseObject, HTTP_HEADER_APPDYNAMICS);
		if (inCorrelationHdr != null) {
			se.addTransactionDetail("tx.detail.in.correlation", inCorrelationHdr);
		}
		if (outCorrelationHdr != null) {
			se.addTransactionDetail("tx.detail.out.Correlation", outCorrelationHdr);
		}
	}

	/**
	 * Joins the HTML rendering of every servlet's stats in the map's iteration order.
	 */
	public String showServletStats() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("<br><br>Servlet Details==><br>");
		for (ServletStats servletStats : servletStatsHash.values()) {
			sbuf.append(servletStats.toString());
		}
		return sbuf.toString();
	}

	/**
	 * Statistics for one servlet instance. Identity fields are fixed at creation, the details are
	 * filled once by updateServletDetails, and the counters are raised by the handler on later
	 * requests.
	 */
	static class ServletStats {
		final String name;
		String serverName;
		String appWebappsPath;
		String appPath;
		String appName;
		String appType;
		WeakReference<ClassLoader> appClassLoader;
		/**
		 * Plain long counters, raised by getServletStats, handlerEntry, handlerExit and
		 * checkUnsafeCookies.
		 */
		long requests;
		long unsafeCookies;
		long insecureRequests;
		long unauthenticatedUser;
		final String stack;
		final Map<String, String> detailsMap;
		final boolean headersOnRequest;
		final String requestDump;

		ServletStats(String name, String stack,
				boolean headersOnRequest, String requestDump) {
			this.name = name;
			this.stack = stack;
			this.headersOnRequest = headersOnRequest;
			// A concurrent map, because every event for this servlet is tagged with it while it is
			// being filled.
			this.detailsMap = new ConcurrentHashMap<>();
			this.requestDump = requestDump;
		}

		@Override
		public String toString() {
			StringBuilder sbuf = new StringBuilder();
			sbuf.append("<br>>>> Servlet Name: " + name + "<br>");
			// appClassLoader is set by updateServletDetails right after construction. It prints
			// null once the loader has been collected.
			sbuf.append("<br>Servlet Loader: " + appClassLoader.get() + "<br>");
			sbuf.append("<br>Set headers in request: " + headersOnRequest + "<br>");
			sbuf.append("<br>Application Webapps Path: " + appWebappsPath + "<br>");
			sbuf.append("<br>Application Servlet Path: " + appPath + "<br>");
			sbuf.append("<br>Application Name: " + appName + "<br>");
			sbuf.append("<br>Application Type: " + appType + "<br>");
			sbuf.append("<br>Server Name: " + serverName + "<br>");
			sbuf.append("<br>Servlet Calls: " + requests + "<br>");
			sbuf.append("<br>Unsafe Cookie Calls: " + unsafeCookies + "<br>");
			sbuf.append("<br>Insecure Calls: " + insecureRequests + "<br>");
			sbuf.append("<br>Unauthenticated User Calls: " + unauthenticatedUser + "<br>");
			sbuf.append("<br>First Servlet Request: <br>" + requestDump + ": <br>");
			// Newlines in the stored stack are turned into <br> here; the request dump was already
			// converted when it was created.
			sbuf.append("<br>Call Stack: <br>" + stack.replace("\n","<br>") + ": <br>");
			return sbuf.toString();
		}
	}
}
