/*
 * Records a named finding with message, thread, timestamp and optional stack text on the current
 * SecurityEvent, or on a newly created non-transaction one, and then fires the inline
 * generic-event callback. When learned-event tracking is on, the same captured stack first goes to
 * the exclude utilities, which either signal that the event be skipped or return a
 * suppressed-event count stored with it. The public fields are serialized with null fields
 * omitted.
 */
package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class GenericEvent {
	public String name;
	public String msg;
	public String stack_trace;
	public String thread_name;
	public long stamp_epoch_msec;
	public long suppressed_events;

	/**
	 * Stack modes: 0 renders the full captured stack, while 1 and 2 use the tenant API's handler
	 * rendering, with 2 passing true for exit handlers.
	 */
	public static final int NO_STACK_TRUNCATE = 0;
	public static final int ENTRY_HANDLER_TRUNCATE = 1;
	public static final int EXIT_HANDLER_TRUNCATE = 2;

	public GenericEvent() {
	}

	public GenericEvent(String name, String msg, String stackTrace, long suppressedEvents) {
		this.name = HandlerUtils.checkAndFixNullString(name);
		this.msg = HandlerUtils.checkAndFixNullString(msg);
		this.stack_trace = HandlerUtils.checkAndFixNullString(stackTrace);
		this.stamp_epoch_msec = System.currentTimeMillis();
		this.thread_name = Thread.currentThread().getName();
		this.suppressed_events = suppressedEvents;
	}

	// Adds a non-blocking Generic Event
	public static boolean addGenericEvent(String eventName, String msg, String[] args, long quietPeriod,
			int stackTruncate) {
		return addGenericEvent(false, eventName, msg, args, quietPeriod, stackTruncate);
	}

	public static boolean addGenericEvent(boolean isBlocking, String eventName, String msg, String[] args,
			long quietPeriod, int stackTruncate) {

		SecurityEvent se = ArgentoPicoContainer.getInstance(EventUtils.class).getCurrentOrCreateNonTransactionSecurityEvent();
		// With no event to attach to, nothing is recorded and false is returned.
		if (se == null) {
			return false;
		}

		// A single placeholder argument keeps a non-null array for the learned-event check.
		if (args == null) {
			args = NO_ARGS;
		}

		long suppressedEvents = 0;
		// Captured once so the exclusion check and the rendered stack use the same frames.
		StackTraceElement[] currentStack = (new Throwable()).getStackTrace();

		if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
			// Fetched from the container on first use and cached in the static field.
			if (learnedEventExcludeUtils == null) {
				learnedEventExcludeUtils = ArgentoPicoContainer.getInstance(LearnedEventExcludeUtils.class);
			}
			suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(isBlocking, 2, args,
					defaultGenericEventStackSkipTo, currentStack, msg, quietPeriod);

			if (suppressedEvents == LearnedEventExcludeUtils.SKIP_THIS_LEARNED_EVENT) {
				return false;
			}
		}

		// Stays "N/A" when policy turns stacks off.
		String stackTrace = "N/A";
		if (AgentPolicy.getPolicy().isEventProvideStack()) {
			MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
			if (stackTruncate == NO_STACK_TRUNCATE) {
				stackTrace = mtAgentTenantAPI.getStackTrace(currentStack);
			} else {
				stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(currentStack, stackTruncate == EXIT_HANDLER_TRUNCATE);
			}
		}

		se.transaction_generic_event_list.add(new GenericEvent(eventName, msg, stackTrace, suppressedEvents));

		SecurityEventInlineCallbackManager.getManager().callGenericEventCallback(eventName, msg, stackTrace, se);

		return true;
	}

	/**
	 * Null restores this class's name as the default skip-to marker.
	 */
	public static void setStackKeySkipTo(String newUTSkipTo) {
		if (newUTSkipTo == null) {
			newUTSkipTo = GenericEvent.class.getName();
		}
		defaultGenericEventStackSkipTo = newUTSkipTo;
	}
	
	private static final String[] NO_ARGS = new String[] { "NoArgs" };

	private static LearnedEventExcludeUtils learnedEventExcludeUtils = null;
	private static String defaultGenericEventStackSkipTo = GenericEvent.class.getName();
}
