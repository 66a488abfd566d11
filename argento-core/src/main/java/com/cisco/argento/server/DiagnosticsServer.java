/*
 * Maps a trimmed command name to a text answer drawn from the current policy, learned events,
 * security manager stats, servlet stats or the heartbeat thread. The heartbeat thread is also the
 * means for enabling or disabling the agent. An unrecognized name is logged as a warning and
 * answered with an "Unknown command" message. Connectivity output separates its lines with <br>
 * tags.
 */
package com.cisco.argento.server;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.methodhandlers.ServletServiceMethodHandler;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

// Answers diagnostic commands, such as those the management server queues for the agent
public class DiagnosticsServer
{
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final LearnedEventUtils learnedEventUtils;

	public DiagnosticsServer(MTAgentTenantAPI mtAgentTenantAPI, LearnedEventUtils learnedEventUtils)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.learnedEventUtils = learnedEventUtils;
	}

	public String processInternalMessage(String command)
	{
		// A null command becomes the empty string, which falls to the default branch.
		String name = command == null ? "" : command.trim();
		// The no-exception lookup may return null, which the heartbeat branch tests for.
		BootstrapLoadHandler bootstrapLoadHandler = ArgentoPicoContainer.getInstanceNoException(BootstrapLoadHandler.class);
		switch (name)
		{
			case "connectivity":
				return showConnectivity();
			case "policy":
				// The raw YAML of the policy in force; this is null for the default policy when no
				// file was ever read.
				return AgentPolicy.getPolicy().getDecryptedConfigStringYaml();
			case "learned-events":
				return learnedEventUtils.getLearnedEventsSummary();
			case "security-manager":
				AgentSecurityManager agentSecurityManager = ArgentoPicoContainer.getInstanceNoException(AgentSecurityManager.class);
				return agentSecurityManager == null ? "No security manager" : agentSecurityManager.getStats();
			case "servlets":
				return ArgentoPicoContainer.getInstance(ServletServiceMethodHandler.class).showApplicationStats();
			case "heartbeat":
				return bootstrapLoadHandler == null || bootstrapLoadHandler.getHeartbeatThread() == null ? "No heartbeat" : bootstrapLoadHandler.getHeartbeatThread().getHeartbeatStats() + bootstrapLoadHandler.getLastRequest();
			case "enable":
			case "disable":
				// The name plus "d" builds the verb: "enable" gives "Agent enabled: …" and
				// "disable" gives "Agent disabled: …".
				return "Agent " + name + "d: " + bootstrapLoadHandler.getHeartbeatThread().setAgentEnabled(name.equals("enable"), "Requested command " + name);
			default:
				mtAgentTenantAPI.logWarning("Unknown diagnostics command: " + name);
				return "Unknown command: " + name;
		}
	}

	// Whether the management server named in the policy can be reached
	public String showConnectivity()
	{
		String serverURL = AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL();
		StringBuilder sbuf = new StringBuilder("<br>Management Server: " + serverURL);
		if (serverURL == null)
			return sbuf.append("<br>Connectivity: no server in the policy").toString();
		try (Socket socket = new Socket())
		{
			URL url = new URL(serverURL);
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), 3000);
			sbuf.append("<br>Connectivity: reachable");
		}
		catch (Exception e)
		{
			sbuf.append("<br>Connectivity: NOT reachable (" + e + ")");
		}
		return sbuf.toString();
	}
}
