/*
 * Turns specific risky application behaviours (unsafe cookies, unauthenticated users, plain HTTP,
 * non-parameterized SQL, deserialization) into generic events. Each method returns false at once
 * when events are globally disabled; otherwise it builds a message and a one-element argument
 * array, passes a policy frequency as the quiet period, and returns what
 * GenericEvent.addGenericEvent reports.
 */
package com.cisco.argento.events;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

public class InfrequentEvents {
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;
	private final ServletUtils servletUtils;

	private final String DEFAULT_UNSAFE_COOKIE = "Unsafe Cookie";
	private final String DEFAULT_UNAUTHORIZED_USER = "No authenticated user";

	public InfrequentEvents(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, ServletUtils servletUtils) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.servletUtils = servletUtils;
	}

	public boolean addUnsafeCookieGenericEvent(String cookie, String request) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		// Cookies matching the policy's exclude setting produce no event and return false.
		if (mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getEventExcludeUnsafeCookies(), cookie)) {
			return false;
		}

		String msg = "Application is setting an unsafe cookie: " + cookie + " for request " + request;
		String cookieName = servletUtils.getCookieName(cookie);
		// The cookie name, or "Unsafe Cookie" when none is extracted, becomes the sole argument
		// passed with the event.
		String[] args = new String[] { cookieName != null ? cookieName : DEFAULT_UNSAFE_COOKIE };

		// Exit-handler truncation is used here, as for the user and deserialization events, while
		// the HTTP and SQL events use entry-handler truncation.
		return GenericEvent.addGenericEvent("Unsafe Cookie set by application", msg, args,
				AgentPolicy.getPolicy().getUnsafeCookieFrequencyMs(), GenericEvent.EXIT_HANDLER_TRUNCATE);
	}

	public boolean addUnauthenticatedUserEvent(String request) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}

		String msg = "Application is using a communications with no authenticated user for request " + request;
		// A fixed argument means every such event carries identical args whatever the request.
		String[] args = new String[] { DEFAULT_UNAUTHORIZED_USER };

		return GenericEvent.addGenericEvent("Unauthenticated User in communications", msg, args,
				AgentPolicy.getPolicy().getUnauthorizedUserFrequencyMs(), GenericEvent.EXIT_HANDLER_TRUNCATE);
	}

	public boolean addUnencryptedHttpEvent(String request) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		
		String msg = "Application is using standard HTTP communications for request " + request;
		String[] args = new String[] { "Unencrypted communications" };

		// When policy blocks plain HTTP the event is added as blocking; otherwise the same event
		// is added non-blocking.
		if (AgentPolicy.getPolicy().isBlockNonEncryptedHttp()) {
			String blockMsg =
					"Unauthorized use of non encrypted HTTP communications...";
			return GenericEvent.addGenericEvent(true, "Clear text HTTP communications used", msg, args,
					AgentPolicy.getPolicy().getNonEncryptedHttpFrequencyMs(), GenericEvent.ENTRY_HANDLER_TRUNCATE);
		} else {
			return GenericEvent.addGenericEvent("Clear text HTTP communications used", msg, args,
					AgentPolicy.getPolicy().getNonEncryptedHttpFrequencyMs(), GenericEvent.ENTRY_HANDLER_TRUNCATE);
		}
	}

	public boolean addUnsafeSQLEvent(String sql, String classMethod) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}

		// The calling class and method go into the argument, while the SQL text itself becomes the
		// message.
		String[] args = new String[] { "Unsafe SQL from: " + classMethod };
		return GenericEvent.addGenericEvent("Non Parameterized SQL Query detected", sql, args,
				AgentPolicy.getPolicy().getUnsafeQueryFrequencyMs(), GenericEvent.ENTRY_HANDLER_TRUNCATE);
	}

	public boolean addUnsafeSerializableEvent(String serializedClass) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}

		String msg = "Class " + serializedClass + " is being de-serialized";
		String[] args = new String[] { "Serialized Class: " + serializedClass };

		return GenericEvent.addGenericEvent("Class Deserialization", msg, args,
				AgentPolicy.getPolicy().getUnsafeSerializationFrequencyMs(), GenericEvent.EXIT_HANDLER_TRUNCATE);
	}
}
