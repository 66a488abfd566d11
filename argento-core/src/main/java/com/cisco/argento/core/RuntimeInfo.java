/*
 * Builds a flat string map describing the running process, filled once by the constructor:
 * identity values from BootstrapLoadHandler, JVM and OS details, runtime options from the tenant
 * API, and then every system property and environment variable, each under its own key prefix.
 * After construction the only change is the server name, which starts as "undefined" and is
 * replaced by updateServerNameFromRequest.
 */
package com.cisco.argento.core;

import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import lombok.Getter;

// Contains global information about the runtime environment - populated on construction
public class RuntimeInfo {

	/**
	 * Lombok's getter returns this same map rather than a copy, so callers see the server name
	 * once a request updates it.
	 */
	@Getter
	private Map<String, String> runtimeInfoMap = new HashMap<>();

	public RuntimeInfo() {
		addAppDynamicsInfo();
		addServerInfo();
	}

	private void addAppDynamicsInfo() {
		runtimeInfoMap.put("runtime.detail.appd.uuid", BootstrapLoadHandler.getNodeUUID());
		runtimeInfoMap.put("runtime.detail.appd.nodename", BootstrapLoadHandler.getAppdNodeName());
		runtimeInfoMap.put("runtime.detail.appd.tiername", BootstrapLoadHandler.getAppdTierName());
		runtimeInfoMap.put("runtime.detail.appd.appname", BootstrapLoadHandler.getAppdAppName());
	}

	public void updateServerNameFromRequest(String name) {
		if (name != null) {
			runtimeInfoMap.put("runtime.detail.app.server", name);
		}
	}

	@SuppressWarnings({ "rawtypes"})
	private void addServerInfo() {
		// Placeholder until updateServerNameFromRequest supplies a real name; a null name leaves
		// it in place.
		runtimeInfoMap.put("runtime.detail.app.server", "undefined");
		runtimeInfoMap.put("runtime.detail.app.owner", System.getProperty("user.name"));
		runtimeInfoMap.put("runtime.detail.app.os", System.getProperty("os.name") + ":" + System.getProperty("os.version"));

		runtimeInfoMap.put("runtime.detail.app.jre", System.getProperty("java.version"));
		// JVM start time in milliseconds since the epoch, stored as a decimal string.
		runtimeInfoMap.put("runtime.detail.app.starttime", Long.toString(ManagementFactory.getRuntimeMXBean().getStartTime()));
		runtimeInfoMap.put("runtime.detail.app.tz", TimeZone.getDefault().getDisplayName());
		runtimeInfoMap.put("runtime.detail.app.jre.options", ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class).getRuntimeOptionsString());

		// Each system property is copied under "runtime.detail.property." plus its name, so
		// java.version also appears as runtime.detail.property.java.version beside the app.jre
		// entry.
		Enumeration e = System.getProperties().propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			runtimeInfoMap.put("runtime.detail.property." + key, System.getProperty(key));
		}
		
		Map<String, String> envMap = System.getenv();
		for (Iterator<String> iterator = envMap.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			runtimeInfoMap.put("runtime.detail.variable." + key, envMap.get(key));
		}
	}
}
