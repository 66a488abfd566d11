/*
 * Starts the tenant and checks the runtime info map: the node name from a system property, a
 * 36-character id, a Java system property and an environment variable copied under prefixed keys,
 * and an app server value that stays "undefined" until updateServerNameFromRequest gets a non-null
 * name.
 */
package com.cisco.argento.core;

import com.cisco.argento.TestTenant;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RuntimeInfoTest
{
	@Test
	void runtimeMapAndServerNameFromRequest() throws Exception
	{
		System.setProperty("argento.node.name", "node-1");
		TestTenant.start();
		RuntimeInfo runtimeInfo = ArgentoPicoContainer.getInstance(RuntimeInfo.class);
		Map<String, String> map = runtimeInfo.getRuntimeInfoMap();
		assertEquals("node-1", map.get("runtime.detail.appd.nodename"));
		// 36 is the length of a UUID in text form.
		assertEquals(36, map.get("runtime.detail.appd.uuid").length());
		assertEquals(System.getProperty("java.version"), map.get("runtime.detail.property.java.version"));
		assertEquals(System.getenv("PATH"), map.get("runtime.detail.variable.PATH"));
		assertEquals("undefined", map.get("runtime.detail.app.server"));
		// A null server name leaves the stored value unchanged.
		runtimeInfo.updateServerNameFromRequest(null);
		assertEquals("undefined", map.get("runtime.detail.app.server"));
		runtimeInfo.updateServerNameFromRequest("jetty/9.4");
		assertEquals("jetty/9.4", map.get("runtime.detail.app.server"));
	}
}
