/*
 * Runs one agent against a loopback management server with a one-second heartbeat and a start
 * delay of 0, and checks in order: registration, heartbeats, policy pushed by the server,
 * requested commands, failure counting and service state changes. State carries over between
 * tests: the server's post list, the policy version and the agent's enabled state. Helpers read
 * the heartbeat stats text, the last post, the first non-empty command answers and counts of lines
 * in the agent log. The last test stops the agent, so it must keep the last place in the order.
 */
package com.cisco.argento.management;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.cisco.argento.management.TestManagementServer.MAPPER;
import static com.cisco.argento.management.TestManagementServer.await;
import static org.junit.jupiter.api.Assertions.*;

// One agent registering with a loopback server at start, then heartbeating every second through the tests in order
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeartbeatThreadTest
{
	@TempDir
	static Path dir;
	static TestManagementServer server;
	static BootstrapLoadHandler bootstrap;
	static MTAgentTenantAPI api;

	@BeforeAll
	static void startAgent() throws Exception
	{
		TestTenant.start();
		// The agent log goes to the temp dir so that logged() can count lines in it.
		Logger.getLogger().initLogging(dir.resolve("agent.log").toString(), null);
		server = new TestManagementServer();
		TestManagementServer.loadPolicy(dir, "sendRegistrationMgmtServiceURL: " + server.url("management"),
				"managementServerHeartbeatSec: 1", "managementServerHeartbeatStartSec: 0");
		api = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
		bootstrap = ArgentoPicoContainer.getInstance(BootstrapLoadHandler.class);
		// Registration happens here, so posted.get(0) is the registration message in the first
		// test.
		bootstrap.initHandler("BootstrapLoadHandler", dir.toString(), null, null);
	}

	private static String stats()
	{
		return bootstrap.getHeartbeatThread().getHeartbeatStats();
	}

	private static long errors()
	{
		// Takes the number after "Policy Update Errors: "; (?s) lets .* cross line breaks. If the
		// label is missing, the whole text is returned and parseLong throws.
		return Long.parseLong(stats().replaceAll("(?s).*Policy Update Errors: (\\d+).*", "$1"));
	}

	private static Map<String,Object> last()
	{
		return server.posted.get(server.posted.size() - 1);
	}

	/**
	 * Returns the first request whose request_response is a non-empty list, or null while none has
	 * been posted yet.
	 */
	private static Object answers()
	{
		for (Map<String,Object> request : server.posted)
			if (request.get("request_response") != null && !((List<?>) request.get("request_response")).isEmpty())
				return request.get("request_response");
		return null;
	}

	private static int logged(String text) throws Exception
	{
		// Counts the matches of text (a regex) in the log: with limit -1, trailing empty pieces
		// are kept, so "aXbX" split on "X" gives 3 pieces and a count of 2.
		return new String(Files.readAllBytes(dir.resolve("agent.log")), StandardCharsets.UTF_8).split(text, -1).length - 1;
	}

	@Test @Order(1)
	void registersAtStartThenHeartbeats() throws Exception
	{
		Map<String,Object> registration = server.posted.get(0);
		assertEquals(0, registration.get("message_type"));
		assertEquals(BootstrapLoadHandler.getNodeUUID(), registration.get("node_uuid"));
		// 7 is the version of the loaded test policy; test 2 raises it to 8.
		assertEquals(7, registration.get("version"));
		assertEquals(true, registration.get("force"));
		assertTrue(bootstrap.isRegistered() && bootstrap.getWhenRegistered() > 0 && api.isAgentStarted());

		// Three posts mean the registration plus at least two heartbeats; heartbeats carry
		// message_type 1 and force false.
		await(() -> server.posted.size() >= 3);
		assertEquals(1, last().get("message_type"));
		assertEquals(false, last().get("force"));
		String stats = stats();
		assertTrue(stats.contains("Agent Registered: true") && stats.contains("Heartbeats: ")
				&& stats.contains("Management Server: " + server.url("management")), stats);
	}

	@Test @Order(2)
	void policyFromServerIsWrittenAndInForce() throws Exception
	{
		// The pushed policy keeps the server URL and the heartbeat interval, so heartbeats go on
		// after it is applied.
		String content = "version: 8\nallowBlockingRuntime: false\nsendRegistrationMgmtServiceURL: " + server.url("management")
				+ "\nmanagementServerHeartbeatSec: 1\n";
		assertTrue(AgentPolicy.isArgentoAllowBlockingRuntime());
		// The answer is built by hand: the serialized map, with policy_file_content spliced in
		// before the closing brace as a JSON string.
		server.answers.add(MAPPER.writeValueAsString(Collections.singletonMap("has_policy_content", true))
				.replace("}", ",\"policy_file_content\":" + MAPPER.writeValueAsString(content) + "}"));

		await(() -> AgentPolicy.getPolicy().getVersion() == 8);
		assertFalse(AgentPolicy.isArgentoAllowBlockingRuntime());
		// The pushed text is written as-is under UPDATED_CONFIG_DIR, using the default policy file
		// name.
		Path written = dir.resolve(BootstrapLoadHandler.UPDATED_CONFIG_DIR).resolve(AgentPolicy.DEFAULT_POLICY_RESOURCE);
		assertEquals(content, new String(Files.readAllBytes(written), StandardCharsets.UTF_8));
		// Later heartbeats report the new policy version.
		await(() -> Integer.valueOf(8).equals(last().get("version")));
		assertTrue(stats().contains("HeartbeatThread Policy Updates: 1"));
	}

	@Test @Order(3)
	void requestedCommandsRunAndAnswersGoWithTheNextRequest() throws Exception
	{
		// The answers follow the command order, and the unknown command gets an error text instead
		// of stopping the rest.
		server.answers.add("{\"request_commands\":[\"policy\",\"bogus\",\"heartbeat\"]}");

		await(() -> answers() != null);
		List<?> answers = (List<?>) answers();
		// The policy answer is the decrypted YAML of the policy now in force, so it reflects the
		// version 8 text from the earlier test.
		assertEquals(Arrays.asList("policy=" + AgentPolicy.getPolicy().getDecryptedConfigStringYaml(), "bogus=Unknown command: bogus"), answers.subList(0, 2));
		assertTrue(answers.get(2).toString().matches("(?s)heartbeat=.*Heartbeats: .*<br>Tier: .*<br>Node: .*Learned Event Map Size: .*"), answers.get(2).toString());
		assertTrue(stats().contains("Requested Commands to Execute: 3"));
	}

	@Test @Order(4)
	void failedHeartbeatsAreCountedAndLoggedOnce() throws Exception
	{
		// While the status is 503, each failed heartbeat adds to the Policy Update Errors count in
		// the stats.
		server.status = 503;
		await(() -> errors() >= 2);
		assertTrue(bootstrap.getHeartbeatThread().getLastError().contains("HTTP 503"));
		server.status = 200;
		// Baseline count, so the wait below needs one new success line after recovery.
		int successes = logged("Successful heartbeat");
		await(() -> {
			try { return logged("Successful heartbeat") > successes; } catch (Exception e) { return false; }
		});
		// Only one failure line is logged, even though at least two heartbeats failed.
		assertEquals(1, logged("Unable to complete heartbeat"));
	}

	@Test @Order(5)
	void serviceChangesSwitchTheAgent()
	{
		HeartbeatThread heartbeat = bootstrap.getHeartbeatThread();
		EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		// This first DISABLED leaves the agent enabled; after the unit-testing property is set to
		// false, the same change disables the agent and global events.
		heartbeat.notifyServiceChange("DISABLED");
		assertTrue(api.isAgentEnabled());

		System.setProperty("multi.tenant.agent.unit.testing", "false");
		heartbeat.notifyServiceChange("DISABLED");
		assertFalse(api.isAgentEnabled() || eventUtils.isEnableEventsGlobal());
		// Returns false when the agent is already in the asked-for state.
		assertFalse(heartbeat.setAgentEnabled(false, "already disabled"));
		heartbeat.notifyServiceChange("ENABLED");
		assertTrue(api.isAgentEnabled() && eventUtils.isEnableEventsGlobal());
		// STOP shuts the agent down.
		heartbeat.notifyServiceChange("STOP");
		assertTrue(api.isShutdown());
		assertEquals("STOP", heartbeat.getLastNotifyServiceChange());
	}
}
