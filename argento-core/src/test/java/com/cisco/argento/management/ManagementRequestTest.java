/*
 * Checks the management request message in its two forms: the JSON the agent posts, and the HTML
 * text that toString builds. request fills the long constructor with distinct values and some
 * nulls, varying only the node. The JSON test expects null fields to be left out and primitive
 * fields always written; the HTML test expects text values to be escaped.
 */
package com.cisco.argento.management;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ManagementRequestTest
{
	/**
	 * Apart from the message type constant, the arguments are fixed literals, so only node differs
	 * between the two tests.
	 */
	private static ManagementRequest request(String node)
	{
		return new ManagementRequest(ManagementRequest.MESSAGE_TYPE_REGISTRATION, null, "policy.yaml", 0, true, 3,
				"uuid-1", node, "tier", "app", null, null, "1.0", true, true, false, false, false, true, "bob",
				"JVM", "runtime", "jetty", "java -jar app.jar", "17", "vendor", "6.1", "Linux", 1, 2, 3, 4, 5, 6, 7, 8, 9, null, 10,
				11, 12, 13, 14, 15, 16, 17, 18, 19, 20, false, 21, 22, 23, 24, null, null, 25, null, 26, 27, 28, 29, 30, 31, 32,
				33, 34, 35, null, Arrays.asList("stats=<b>ok</b>"));
	}

	@Test
	void jsonLeavesOutNullsAndKeepsPrimitives() throws Exception
	{
		JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(request("node-1")));
		assertEquals("node-1", json.get("node").asText());
		// agent_type is not a constructor argument; JAVA comes from the class itself.
		assertEquals("JAVA", json.get("agent_type").asText());
		assertEquals(3, json.get("version").asLong());
		assertEquals(3, json.get("batch_events_sent").asLong());
		// A false primitive is still written, unlike the null reference fields checked next.
		assertFalse(json.get("is_blocking").asBoolean());
		// Fields built from null arguments do not appear in the JSON at all.
		assertFalse(json.has("instance") || json.has("access_key") || json.has("last_http_error"));
		assertEquals("stats=<b>ok</b>", json.get("request_response").get(0).asText());
	}

	@Test
	void htmlPageEscapesText()
	{
		// The node holds <, & and quotes, so the expected prefix shows each one as an HTML entity.
		String html = request("a<b & \"c\"").toString();
		assertTrue(html.startsWith("<br>App: app<br>Tier: tier<br>Node: a&lt;b &amp; &quot;c&quot;<br>Last Update: "));
		assertTrue(html.contains("<br>Auth Token Current: null"));
		// The command response is escaped too, so its <b> tags show as text.
		assertTrue(html.endsWith("<br>Command Responses==><br><br>stats=&lt;b&gt;ok&lt;/b&gt;<br>"), html);
	}
}
