/*
 * Offers one entry point for each kind of risky application behaviour: unsafe cookies,
 * unauthenticated users, clear-text HTTP, non-parameterized SQL, deserialization and watched
 * method calls. Each method returns false at once when events are globally disabled. Otherwise it
 * builds a message and a one-element args array and delegates to GenericEvent.addGenericEvent with
 * its own type code, a fixed event name, a policy quiet period for that kind and a stack
 * truncation mode. The result is whatever that call returns. The class keeps only its three
 * injected collaborators and holds no mutable state.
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

	/**
	 * Fallback args labels, used when no more specific value is available.
	 */
	private final String DEFAULT_UNSAFE_COOKIE = "Unsafe Cookie";
	private final String DEFAULT_UNAUTHORIZED_USER = "No authenticated user";


	public InfrequentEvents(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, ServletUtils servletUtils) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.servletUtils = servletUtils;
	}

	/**
	 * Returns false when the cookie matches one of the policy exclude patterns. The cookie is
	 * size-adjusted before it goes into the message, and the message is later masked by the cookie
	 * type. The cookie's name becomes the single args entry, or "Unsafe Cookie" when getCookieName
	 * returns null.
	 */
	public boolean addUnsafeCookieGenericEvent(String cookie, String request) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		// we have a list of patterns we use for skipping this functionality.
		if (mtAgentTenantAPI.doesMatchObjectWrapper(AgentPolicy.getPolicy().getEventExcludeUnsafeCookies(), cookie)) {
			return false;
		}
		
		// check and adjust the cookie size
		cookie = eventUtils.checkAndAdjustContentSize(cookie);
		String msg = "Application is setting an unsafe cookie: " + cookie + " for request " + request;
		String cookieName = servletUtils.getCookieName(cookie);
		String[] args = { cookieName != null ? cookieName : DEFAULT_UNSAFE_COOKIE };
		return GenericEvent.addGenericEvent(
				GenericEvent.COOKIE_GENERIC_EVENT,
				"Unsafe Cookie set by application",
				msg,
				args, 
				AgentPolicy.getPolicy().getUnsafeCookieFrequencyMs(), 
				GenericEvent.EXIT_HANDLER_TRUNCATE
		);
	}

	/**
	 * Every call passes the same fixed args value, so these events differ only by request in their
	 * message.
	 */
	public boolean addUnauthenticatedUserEvent(String request) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		String msg = "Application is using a communications with no authenticated user for request " + request;
		String[] args = { DEFAULT_UNAUTHORIZED_USER };
		return GenericEvent.addGenericEvent(
				GenericEvent.UNAUTHENTICATED_GENERIC_EVENT,
				"Unauthenticated User in communications",
				msg,
				args, 
				AgentPolicy.getPolicy().getUnauthorizedUserFrequencyMs(), 
				GenericEvent.EXIT_HANDLER_TRUNCATE
		);
	}
	
	/**
	 * Both branches send the same name, message, args, quiet period and entry-handler truncation.
	 * When policy blocks non-encrypted HTTP, the only difference is the blocking flag, which is
	 * set to true.
	 */
	public boolean addUnencryptedHttpEvent(String request) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		String msg = "Application is using standard HTTP communications for request " + request;
		String[] args = { "Unencrypted communications" };
		if (AgentPolicy.getPolicy().isBlockNonEncryptedHttp()) {
			String blockMsg = "Unauthorized use of non encrypted HTTP communications...";
			return GenericEvent.addGenericEvent(
					true,
					GenericEvent.UNENCRYPTED_GENERIC_EVENT,
					"Clear text HTTP communications used",
					msg,
					args, 
					AgentPolicy.getPolicy().getNonEncryptedHttpFrequencyMs(),
					GenericEvent.ENTRY_HANDLER_TRUNCATE
			);
		}
		return GenericEvent.addGenericEvent(
					GenericEvent.UNENCRYPTED_GENERIC_EVENT,
					"Clear text HTTP communications used",
					msg,
					args, 
					AgentPolicy.getPolicy().getNonEncryptedHttpFrequencyMs(), 
					GenericEvent.ENTRY_HANDLER_TRUNCATE
			);
	}

	/**
	 * The SQL text itself is the message, so the SQL type makes GenericEvent mask it; args names
	 * the calling class and method instead.
	 */
	public boolean addUnsafeSQLEvent(String sql, String classMethod) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		String[] args = { "Unsafe SQL from: " + classMethod };
		return GenericEvent.addGenericEvent(
				GenericEvent.UNSAFE_SQL_GENERIC_EVENT,
				"Non Parameterized SQL Query detected",
				sql,
				args,
				AgentPolicy.getPolicy().getUnsafeQueryFrequencyMs(),
				GenericEvent.ENTRY_HANDLER_TRUNCATE
		);
	}

	/**
	 * The class name appears in both the message and args, and the stack is cut to the exit
	 * handler frame.
	 */
	public boolean addUnsafeSerializableEvent(String serializedClass) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		String msg = "Class " + serializedClass + " is being de-serialized";
		String[] args = { "Serialized Class: " + serializedClass };
		return GenericEvent.addGenericEvent(
				GenericEvent.UNSAFE_SERIALIZATION_GENERIC_EVENT,
				"Class Deserialization",
				msg,
				args, 
				AgentPolicy.getPolicy().getUnsafeSerializationFrequencyMs(), 
				GenericEvent.EXIT_HANDLER_TRUNCATE
		);

	}
	
	/**
	 * The caller decides whether the event is blocking. With className "Foo" and method "bar",
	 * both args and the message carry "Foo.bar".
	 */
	public boolean addInvokedMethodEvent(boolean isBlock, String className, String method, Object[] methodArgs) {
		if (!eventUtils.isEnableEventsGlobal()) {
			return false;
		}
		
		String classMethod = className + "." + method;
		String msg = "Method " + classMethod + " is being invoked";
		String[] args = { classMethod };
		return GenericEvent.addGenericEvent(
				isBlock,
				GenericEvent.INVOKED_METHOD_GENERIC_EVENT,
				"Invoked Method Execution",
				msg,
				args, 
				AgentPolicy.getPolicy().getInvokedMethodFrequencyMs(), 
				GenericEvent.EXIT_HANDLER_TRUNCATE
		);
	}
}
