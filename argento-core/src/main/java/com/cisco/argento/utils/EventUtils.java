/*
 * Decides whether security events get recorded, using a volatile global flag, a per-thread off
 * switch and a thread-local transaction event whose presence marks the thread as inside a
 * transaction. enabledBasedOnTransactionSettings combines the global flag with the policy.
 * getCurrentOrCreateNonTransactionSecurityEvent falls back to the event processor's batch event
 * when the thread holds no transaction event. The same object trims and masks event text and
 * reaches the current OpenTelemetry span by reflection for trace ids, span events and attributes.
 * Because the transaction event is thread-local, initTransactionSecurityEventCache must be
 * followed by clearTransactionSecurityEventCache on the same thread, or that thread keeps counting
 * as inside a transaction for whatever it runs next.
 */
package com.cisco.argento.utils;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Event switches (global and per thread), the transaction's security event, ids, masking and the OTEL span pipeline
public class EventUtils
{
	/**
	 * Searched for as a plain substring by isAppDOnStack, so it matches anywhere in the stack
	 * trace text, not only at a frame start.
	 */
	private static final String APM_AGENT_PACKAGE = "com.fenvetra.ee.";
	/**
	 * Group 1 is a name with no whitespace, '=', ';' or ','; group 2 is the value up to the next
	 * ';' or whitespace. In "SESSION=abc123; Path=/" both SESSION and Path match, so attribute
	 * values are masked as well.
	 */
	private static final Pattern COOKIE_VALUE = Pattern.compile("([^\\s=;,]+)=([^;\\s]+)");
	/**
	 * The first branch takes a quoted string in which '' is an escaped quote that stays inside it;
	 * the second takes a whole integer or decimal. Because of \b, digits inside an identifier such
	 * as col1 are left alone.
	 */
	private static final Pattern SQL_LITERAL = Pattern.compile("'(?:[^']|'')*'|\\b\\d+(?:\\.\\d+)?\\b");

	private final MTAgentTenantAPI mtAgentTenantAPI;
	/**
	 * Volatile, so a change made by one thread is seen by threads polling in
	 * waitEnableEventsGlobal, without any locking.
	 */
	private volatile boolean enableEventsGlobal;
	/**
	 * Only presence counts; the stored value is always TRUE.
	 */
	private final ThreadLocal<Boolean> eventsDisabledForThread = new ThreadLocal<Boolean>();
	/**
	 * Non-null exactly while the thread is inside a transaction; isTransactionActive relies on
	 * that.
	 */
	private final ThreadLocal<SecurityEvent> transactionSecurityEvent = new ThreadLocal<SecurityEvent>();

	public EventUtils(MTAgentTenantAPI mtAgentTenantAPI)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		// Waiting for the first transaction keeps events off until the servlet handler sees one
		enableEventsGlobal = !AgentPolicy.getPolicy().isEventWaitFirstTransaction();
	}

	public boolean isEnableEventsGlobal()
	{
		return enableEventsGlobal;
	}

	public void enableEventsGlobal()
	{
		enableEventsGlobal = true;
	}

	public void disableEventsGlobal()
	{
		enableEventsGlobal = false;
	}

	public void waitEnableEventsGlobal()
	{
		// Blocks the caller, checking every 500 ms, until events are enabled or the tenant shuts
		// down.
		while (!enableEventsGlobal && !mtAgentTenantAPI.isShutdown())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait at once, even if events are still off.
				return;
			}
		}
	}

	public void disableEventsForThread()
	{
		eventsDisabledForThread.set(Boolean.TRUE);
	}

	public void enableEventsForThread()
	{
		// Removes the entry instead of storing FALSE, because isEventsDisabledForThread only tests
		// for non-null.
		eventsDisabledForThread.remove();
	}

	public boolean isEventsDisabledForThread()
	{
		return eventsDisabledForThread.get() != null;
	}

	// With eventOnlyInTransaction only threads inside a servlet transaction record events
	public boolean enabledBasedOnTransactionSettings()
	{
		// Example: with the global flag on and eventOnlyInTransaction set, a thread with no cached
		// transaction event gets false.
		return enableEventsGlobal && (!AgentPolicy.getPolicy().isEventOnlyInTransaction() || isTransactionActive());
	}

	// The agents' own threads never record events
	public boolean isThreadExcluded()
	{
		String name = Thread.currentThread().getName();
		// Prefixes are matched with startsWith, so a name that holds a prefix only later in the
		// string is not excluded.
		return name.startsWith(SecurityEvent.ARGENTO_AGENT_THREAD_PREFIX) || name.startsWith(SecurityEvent.MT_AGENT_THREAD_PREFIX)
				|| name.startsWith(SecurityEvent.APM_AGENT_THREAD_PREFIX);
	}

	public boolean isAppDOnStack(String stackTrace)
	{
		return stackTrace != null && stackTrace.contains(APM_AGENT_PACKAGE);
	}

	public boolean isDebug()
	{
		return mtAgentTenantAPI.isDebug();
	}

	public void initTransactionSecurityEventCache(SecurityEvent se)
	{
		transactionSecurityEvent.set(se);
	}

	public SecurityEvent getTransactionSecurityEventCache()
	{
		return transactionSecurityEvent.get();
	}

	public void clearTransactionSecurityEventCache()
	{
		transactionSecurityEvent.remove();
	}

	public boolean isTransactionActive()
	{
		return transactionSecurityEvent.get() != null;
	}

	// The thread's transaction event, or else the current batch's non-transaction event
	public SecurityEvent getCurrentOrCreateNonTransactionSecurityEvent()
	{
		SecurityEvent se = transactionSecurityEvent.get();
		if (se != null)
			return se;
		EventProcessor eventProcessor = ArgentoPicoContainer.getInstanceNoException(EventProcessor.class);
		// If the container yields no processor, the result is null, and callers must handle that.
		return eventProcessor == null ? null : eventProcessor.getNonTransactionSecurityEvent();
	}

	public String getEventId()
	{
		// A random UUID in its 36-character text form, so every call gives a new id.
		return UUID.randomUUID().toString();
	}

	public String checkAndAdjustContentSize(String content)
	{
		int max = AgentPolicy.getPolicy().getEventMaxContentSize();
		// Example: with a maximum of 10, a 15-character content becomes its first 10 characters
		// plus "...", 13 in all. Content of exactly the maximum length and null content pass
		// through unchanged.
		return (content != null && content.length() > max) ? content.substring(0, max) + "..." : content;
	}

	// Cookie values (name=value) are masked, their names kept
	public String maskMessageForEventUsingDefaultMasking(String msg)
	{
		if (msg == null)
			return null;
		Matcher matcher = COOKIE_VALUE.matcher(msg);
		// A StringBuffer is used because the appendReplacement overload that takes one exists on
		// every Java version.
		StringBuffer sbuf = new StringBuffer();
		while (matcher.find())
			matcher.appendReplacement(sbuf, Matcher.quoteReplacement(matcher.group(1) + "=" + Logger.getLogger().getMaskReplacement(matcher.group(2))));
		matcher.appendTail(sbuf);
		return sbuf.toString();
	}

	// SQL string and number literals are replaced by ?
	public String maskMessageForEvent(String msg)
	{
		return msg == null ? null : SQL_LITERAL.matcher(msg).replaceAll("?");
	}

	// Business transaction id and request GUID of the APM agent's current transaction, when there is one
	public long extractBtIdFromAPM()
	{
		Object btId = mtAgentTenantAPI.getThreadContext("APM-BT-Id");
		// Anything that is not a Number, including an absent entry, gives 0.
		return btId instanceof Number ? ((Number) btId).longValue() : 0;
	}

	public String extractRequestGuidFromAPM()
	{
		Object guid = mtAgentTenantAPI.getThreadContext("APM-Request-GUID");
		return guid != null ? guid.toString() : null;
	}

	public String getTraceId()
	{
		// Reads from the span context; null when there is no valid span or OpenTelemetry cannot be
		// reached.
		return (String) callOnSpan(true, "getTraceId", null);
	}

	public String getSpanId()
	{
		return (String) callOnSpan(true, "getSpanId", null);
	}

	public void addOTELSpanEventToPipeline(String eventName)
	{
		// Names get the "argento." prefix so they stand apart from other events on the same span.
		callOnSpan(false, "addEvent", new Class<?>[] { String.class }, "argento." + eventName);
	}

	public void addOTELSpanAttributeToPipeline(String key, String value)
	{
		callOnSpan(false, "setAttribute", new Class<?>[] { String.class, String.class }, "argento." + key, value);
	}

	public void addOTELSpanExceptionToPipeline(Throwable throwable)
	{
		if (throwable != null)
			callOnSpan(false, "recordException", new Class<?>[] { Throwable.class }, throwable);
	}

	// The OpenTelemetry API is used through its current span: the application's own API first, else the
	// OpenTelemetry Java agent's shaded copy on the boot class path
	private Object callOnSpan(boolean onContext, String method, Class<?>[] types, Object... args)
	{
		try
		{
			Class<?> spanClass;
			try
			{
				// Looked up through the context class loader first, so the application's own API
				// class wins when it has one.
				spanClass = Class.forName("io.opentelemetry.api.trace.Span", true, Thread.currentThread().getContextClassLoader());
			}
			catch (ClassNotFoundException e)
			{
				// A null loader means the bootstrap loader, where the Java agent's shaded copy
				// lives.
				spanClass = Class.forName("io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span", true, null);
			}
			// Span.current() is static, hence the null target.
			Object span = spanClass.getMethod("current").invoke(null);
			if (!onContext)
				return spanClass.getMethod(method, types).invoke(span, args);
			Method getSpanContext = spanClass.getMethod("getSpanContext");
			// The context class comes from the method's return type, so it is always loaded by the
			// same loader as the span class.
			Class<?> contextClass = getSpanContext.getReturnType();
			Object spanContext = getSpanContext.invoke(span);
			// An invalid context, such as the one seen when no span is active, gives null instead
			// of an all-zero id.
			return ((Boolean) contextClass.getMethod("isValid").invoke(spanContext)) ? contextClass.getMethod(method).invoke(spanContext) : null;
		}
		catch (Throwable t)
		{
			// Any failure, such as neither class existing or a missing method, ends in null, and
			// writes to the span are then silently dropped.
			return null;
		}
	}
}
