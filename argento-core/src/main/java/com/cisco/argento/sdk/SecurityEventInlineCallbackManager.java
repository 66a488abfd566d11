/*
 * Keeps one process-wide list of callbacks, added through addCallback, and each call method
 * forwards its event to every callback in the order they were registered. The interface methods
 * all have empty defaults, so a callback overrides only the events it needs. Because the list is
 * copy-on-write, each dispatch walks a snapshot: a callback added during a dispatch is first
 * called on the next event. An exception thrown by a callback propagates to the caller and skips
 * the callbacks after it.
 */
package com.cisco.argento.sdk;

import com.cisco.argento.core.SecurityEvent;

import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Lets code in the application watch security events inline as they are recorded
public class SecurityEventInlineCallbackManager
{
	/**
	 * Created eagerly when the class loads; getManager always returns this one.
	 */
	private static final SecurityEventInlineCallbackManager manager = new SecurityEventInlineCallbackManager();
	/**
	 * Duplicates are allowed, so a callback added twice is called twice per event.
	 */
	private final List<SecurityEventCallback> callbacks = new CopyOnWriteArrayList<SecurityEventCallback>();

	public interface SecurityEventCallback
	{
		default void genericEvent(String eventName, String msg, String stackTrace, SecurityEvent se) {}
		default void exceptionEvent(Object inst, String msg, String stackTrace, Throwable cause, SecurityEvent se) {}
		default void permissionEvent(Permission permission, String stackTrace, String librarySource, Map<String,String> infoMap, SecurityEvent se) {}
		default void securityEventComplete(String eventId, SecurityEvent se) {}
	}

	public static SecurityEventInlineCallbackManager getManager()
	{
		return manager;
	}

	public void addCallback(SecurityEventCallback callback)
	{
		callbacks.add(callback);
	}

	public void callGenericEventCallback(String eventName, String msg, String stackTrace, SecurityEvent se)
	{
		for (SecurityEventCallback callback : callbacks)
			callback.genericEvent(eventName, msg, stackTrace, se);
	}

	public void callExceptionEventCallback(Object inst, String msg, String stackTrace, Throwable cause, SecurityEvent se)
	{
		for (SecurityEventCallback callback : callbacks)
			callback.exceptionEvent(inst, msg, stackTrace, cause, se);
	}

	public void callPermissionEventCallback(Permission permission, String stackTrace, String librarySource, Map<String,String> infoMap, SecurityEvent se)
	{
		for (SecurityEventCallback callback : callbacks)
			callback.permissionEvent(permission, stackTrace, librarySource, infoMap, se);
	}

	public void callSecurityEventCompleteCallbacks(String eventId, SecurityEvent se)
	{
		for (SecurityEventCallback callback : callbacks)
			callback.securityEventComplete(eventId, se);
	}
}
