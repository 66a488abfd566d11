/*
 * Registers the agent with a management server and keeps reporting to it. initHandler restarts the
 * EventProcessor, builds a HeartbeatThread with an updated-config folder under the agent home, and
 * launches it only when the policy names a registration URL. updatePolicyFromManagementServer
 * fills a ManagementRequest from system properties and counters in EventProcessor, AuthUtilities
 * and this class, posts it as JSON, and parses the ManagementResponse. The first non-error
 * response sets registered and whenRegistered and may start the agent; only after that are
 * heartbeat calls sent as type 1.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.management.HeartbeatThread;
import com.cisco.argento.management.ManagementRequest;
import com.cisco.argento.management.ManagementResponse;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;

/**
 * Registers the agent with the management server and keeps it heartbeating (HeartbeatThread);
 * each request carries the agent's identity, state and counters and may bring a policy update.
 */
public class BootstrapLoadHandler extends MTAgentTenantAPI.TenantLoadHandler
{
	public static final String UPDATED_CONFIG_DIR = "updated-config";
	/**
	 * Made once per class load, so a restarted JVM reports under a new id.
	 */
	private static final String NODE_UUID = UUID.randomUUID().toString();
	/**
	 * Only the thread that called setThreadLocalReplicatorName sees its name; other threads send
	 * null.
	 */
	private static final ThreadLocal<String> replicatorName = new ThreadLocal<String>();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventProcessor eventProcessor;
	private final LearnedEventUtils learnedEventUtils;
	private final AuthUtilities authUtilities;
	@Getter private HeartbeatThread heartbeatThread;
	@Getter private volatile boolean registered;
	// Milliseconds after JVM start of the first successful registration, 0 until then
	@Getter private volatile long whenRegistered;
	@Getter private volatile ManagementRequest lastRequest;
	/**
	 * Changed only in post and copied into each request; httpRequestBytesMax keeps the largest
	 * body sent.
	 */
	private long httpRequests, httpRequestBytes, httpRequestBytesMax, httpResponseBytes, httpErrors;
	private String lastHttpError;

	public BootstrapLoadHandler(MTAgentTenantAPI mtAgentTenantAPI, EventProcessor eventProcessor, LearnedEventUtils learnedEventUtils, AuthUtilities authUtilities)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventProcessor = eventProcessor;
		this.learnedEventUtils = learnedEventUtils;
		this.authUtilities = authUtilities;
	}

	public static String getNodeUUID()
	{
		return NODE_UUID;
	}

	public static String getAppdAppName()
	{
		return MTAgentTenantAPI.getProperty("argento.app.name", "undefined");
	}

	public static String getAppdTierName()
	{
		return MTAgentTenantAPI.getProperty("argento.tier.name", "undefined");
	}

	public static String getAppdNodeName()
	{
		return MTAgentTenantAPI.getProperty("argento.node.name", "undefined");
	}

	public static String getApmAgentInstallDirUpperCaseMatch()
	{
		// The result is always upper case; an unset property gives "NEVERMATCH".
		return MTAgentTenantAPI.getProperty("argento.apm.agent.dir", "NeverMatch").toUpperCase();
	}

	public static void setThreadLocalReplicatorName(String name)
	{
		replicatorName.set(name);
	}

	@Override
	public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation)
	{
		super.initHandler(handlerName, agentHome, agentArgs, instrumentation);
		// The event threads are restarted before any registration attempt.
		eventProcessor.restart();
		// Built first: it takes the host's service changes, with or without a management server
		heartbeatThread = new HeartbeatThread(this, new File(agentHome, UPDATED_CONFIG_DIR).getPath());
		String serverURL = AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL();
		// The heartbeat thread exists by now but is never launched in this case, and registered
		// stays false.
		if (serverURL == null)
		{
			mtAgentTenantAPI.log("No management server in the policy, the agent will not register...");
			return;
		}
		// The interval and the start delay are policy values in seconds.
		heartbeatThread.launchManagerServerHeartbeatThread(null, AgentPolicy.DEFAULT_POLICY_RESOURCE, serverURL,
				AgentPolicy.getPolicy().getManagementServerHeartbeatSec(), AgentPolicy.getPolicy().getManagementServerHeartbeatStartSec());
	}

	// Posts a registration (or heartbeat) request and returns the server's answer
	public ManagementResponse updatePolicyFromManagementServer(boolean isHeartbeat, String serverURL, String updatedConfigDir,
			String policyFile, long stamp, boolean doForceUpdate) throws Exception
	{
		List<String> requestResponse = new ArrayList<String>();
		// Called before initHandler, heartbeatThread is null and the request carries an empty
		// list.
		if (heartbeatThread != null)
		{
			requestResponse.addAll(heartbeatThread.getNextRequestResponse());
			// Pending entries are copied and then cleared, so each goes out with one request.
			heartbeatThread.getNextRequestResponse().clear();
		}
		EventProcessor.AgentReportAndEventTestMetrics metrics = eventProcessor.getAgentReportAndEventTestMetrics();
		// A heartbeat before the first success is sent as a registration; lastRequest is set
		// before the post, so it keeps the request even when the post throws.
		ManagementRequest request = lastRequest = new ManagementRequest(isHeartbeat && registered ? 1 : ManagementRequest.MESSAGE_TYPE_REGISTRATION,
				replicatorName.get(), policyFile, stamp, doForceUpdate, AgentPolicy.getPolicy().getVersion(),
				NODE_UUID, getAppdNodeName(), getAppdTierName(), getAppdAppName(), null, null,
				MTAgentTenantAPI.getProperty("argento.build.version", "1.0.0"),
				mtAgentTenantAPI.isAgentStarted(), mtAgentTenantAPI.isAgentEnabled(), AgentPolicy.isArgentoAllowBlockingRuntime(),
				new File("/.dockerenv").exists(), System.getProperty("otel.javaagent.extensions") != null, true,
				System.getProperty("user.name"), "JVM", "runtime", MTAgentTenantAPI.getProperty("argento.server.type", "undefined"),
				System.getProperty("sun.java.command"), System.getProperty("java.version"), System.getProperty("java.vendor"),
				System.getProperty("os.version"), System.getProperty("os.name"),
				metrics.batchErrors, learnedEventUtils.getLearnedEventMap().size(),
				metrics.batchesSent, metrics.eventsSent, metrics.eventsSentSuccessful, 0, 0,
				0, 0, null, 0,
				metrics.eventsDropped, metrics.batchErrors, 0, 0,
				0, 0, 0, 0, 0, 0,
				false, authUtilities.getTokenRequests(), authUtilities.getTokenErrors(), authUtilities.getTokenRefreshRequests(),
				authUtilities.getTokenRefreshErrors(), null, null, authUtilities.getTokenExpirationTime(), authUtilities.getLastError(),
				httpRequests, httpRequestBytes, httpRequestBytesMax, httpResponseBytes, httpErrors, 0, 0,
				0, 0, 0, lastHttpError, requestResponse);
		// A failed post throws here, so registered and whenRegistered stay unchanged and the
		// caller gets the exception.
		ManagementResponse response = post(serverURL, MAPPER.writeValueAsBytes(request));
		if (!response.is_error && !registered)
		{
			registered = true;
			// Zero means not registered, so Math.max keeps the value at least 1: a registration 0
			// ms after JVM start still stores 1.
			whenRegistered = Math.max(1, System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime());
			// The agent is started only if it is not already running, and only on the first
			// success.
			if (!mtAgentTenantAPI.isAgentStarted())
				mtAgentTenantAPI.setAgentStarted(true, "Registered with the management server " + serverURL);
		}
		return response;
	}

	private ManagementResponse post(String serverURL, byte[] body) throws Exception
	{
		// Counters rise before the attempt, so bytes of failed requests are counted as well.
		httpRequests++;
		httpRequestBytes += body.length;
		httpRequestBytesMax = Math.max(httpRequestBytesMax, body.length);
		try
		{
			HttpURLConnection connection = authUtilities.post(serverURL, body, true);
			try (InputStream in = connection.getInputStream())
			{
				// The whole answer is read before parsing, and the stream is closed when the block
				// ends.
				byte[] answer = AuthUtilities.readAll(in);
				httpResponseBytes += answer.length;
				return MAPPER.readValue(answer, ManagementResponse.class);
			}
		}
		catch (Exception e)
		{
			// The error is recorded for the next request and then rethrown unchanged.
			httpErrors++;
			lastHttpError = e.toString();
			throw e;
		}
	}
}
