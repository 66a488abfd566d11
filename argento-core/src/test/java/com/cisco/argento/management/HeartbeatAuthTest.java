/*
 * Checks that when the management server is also the auth service, the agent first posts its key
 * and secret to the token URL and does not register until it gets a token. Registration is then
 * sent with that token as a Bearer header. A 401 status holds registration back, and queuing a
 * token answer with status 200 lets it go on.
 */
package com.cisco.argento.management;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.transport.AuthUtilities;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.cisco.argento.management.TestManagementServer.await;
import static org.junit.jupiter.api.Assertions.*;

class HeartbeatAuthTest
{
	@TempDir
	static Path dir;

	@Test
	void withAnAuthServiceRequestsWaitForATokenAndCarryIt() throws Exception
	{
		TestTenant.start();
		TestManagementServer server = new TestManagementServer();
		TestManagementServer.loadPolicy(dir, "sendRegistrationMgmtServiceURL: " + server.url("management"),
				"managementServerIsAuthService: true", "managementServerAuthURL: " + server.url("token"),
				"managementServerAuthKey: agent-key", "managementServerAuthSecret: agent-secret",
				"managementServerHeartbeatSec: 1", "managementServerHeartbeatStartSec: 0");
		BootstrapLoadHandler bootstrap = ArgentoPicoContainer.getInstance(BootstrapLoadHandler.class);
		AuthUtilities authUtilities = ArgentoPicoContainer.getInstance(AuthUtilities.class);
		// While the status is 401 every request fails, including the token request, so
		// registration cannot happen yet.
		server.status = 401;
		bootstrap.initHandler("BootstrapLoadHandler", dir.toString(), null, null);

		Map<String,Object> tokenRequest = new HashMap<String,Object>();
		tokenRequest.put("key", "agent-key");
		tokenRequest.put("secret", "agent-secret");
		// The first post is the token request, carrying only the key and secret from the policy.
		assertEquals(tokenRequest, server.posted.get(0));
		assertTrue(authUtilities.getTokenErrors() >= 1 && !bootstrap.isRegistered());
		// No heartbeat may be counted while the agent is still unregistered.
		assertFalse(bootstrap.getHeartbeatThread().getHeartbeatStats().contains("Heartbeats: 1"));

		server.status = 200;
		// Only the next request gets this token; later requests get the server's default answer.
		server.answers.add("{\"access_token\":\"token-1\",\"expires_in\":60}");
		await(bootstrap::isRegistered);
		// The last post at the moment registration succeeds is taken as the registration message,
		// and its Authorization header holds the token as Bearer.
		int registration = server.posted.size() - 1;
		assertEquals(0, server.posted.get(registration).get("message_type"));
		assertEquals("Bearer token-1", server.authorizations.get(registration));
	}
}
