/*
 * Defines a serializable generic event holding a name and a message on top of the AEvent fields.
 * Its static addGenericEvent records one such event on the current SecurityEvent, or on a
 * non-transaction event when no transaction is active. Along the way it may skip the event after
 * the learned-event check, masks the message for cookie and SQL types, and formats the stack as
 * policy and the truncation mode require. After appending the event it fires the inline callback.
 * EventUtils and LearnedEventExcludeUtils are cached in static fields shared by all calls, and
 * setStackKeySkipTo changes the class name handed to the learned-event check.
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
public class GenericEvent extends AEvent {
	public String name;
	public String msg;
	
	// allowed values for addGenericEvent stackTruncate argument
	public static final int NO_STACK_TRUNCATE = 0;
	/**
	 * Mode 0 formats the whole stack. Modes 1 and 2 format a single handler frame, and the
	 * helper's boolean flag is true only for 2.
	 */
	public static final int ENTRY_HANDLER_TRUNCATE = 1;
	public static final int EXIT_HANDLER_TRUNCATE = 2;
	
	// Allowed values for EventType
	public static final int UNDEFINED_GENERIC_EVENT = 0;
	/**
	 * In addGenericEvent the type only picks the masking: 1 uses default masking, 2 uses
	 * maskMessageForEvent, and any other value leaves msg unchanged. The type is not stored on the
	 * event.
	 */
	public static final int COOKIE_GENERIC_EVENT = 1;
	public static final int UNSAFE_SQL_GENERIC_EVENT = 2;
	public static final int UNENCRYPTED_GENERIC_EVENT = 3;
	public static final int UNAUTHENTICATED_GENERIC_EVENT = 4;
	public static final int UNSAFE_SERIALIZATION_GENERIC_EVENT = 5;
	public static final int INVOKED_METHOD_GENERIC_EVENT = 6;
	
	/**
	 * Stands in for a null args array, so the learned-event check always receives an array.
	 */
	private static final String[] NO_ARGS = { "NoArgs" };
	
	/**
	 * Fetched once on first use; eventUtils below is instead fetched again on every
	 * addGenericEvent call.
	 */
	private static LearnedEventExcludeUtils learnedEventExcludeUtils = null; 
	private static EventUtils eventUtils = null;
	/**
	 * Class name passed to the learned-event check as the skip-to point in the stack;
	 * setStackKeySkipTo replaces it.
	 */
	private static String defaultGenericEventStackSkipTo = GenericEvent.class.getName();
	
	public GenericEvent() {
		
	}
	public GenericEvent(String name, String msg, String stackTrace, long suppressedEvents, long btId, String requestGuid) {
		super(stackTrace, suppressedEvents, btId, requestGuid);
		this.name = HandlerUtils.checkAndFixNullString(name);
		this.msg = HandlerUtils.checkAndFixNullString(msg);
	}
	
	/**
	 * Non-blocking shortcut with the undefined type, so the message is not masked.
	 */
	public static boolean addGenericEvent(String eventName, String msg, String[] args ,long quietPeriod, int stackTruncate) {
		return addGenericEvent(false, UNDEFINED_GENERIC_EVENT, eventName, msg, args ,quietPeriod, stackTruncate);
	}
	
	public static boolean addGenericEvent(int genericEventType, String eventName, String msg, String[] args ,long quietPeriod, int stackTruncate) {
		return addGenericEvent(false, genericEventType, eventName, msg, args ,quietPeriod, stackTruncate);
	}
	/**
	 * Returns false when no SecurityEvent is available or the learned-event check says to skip;
	 * otherwise it appends exactly one event and returns true.
	 */
	public static boolean addGenericEvent(boolean isBlocking, int genericEventType, String eventName, String msg, String[] args ,long quietPeriod, int stackTruncate) {
		eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
		if (se == null) {
			return false;
		}
			
		if (args == null) {
			args = NO_ARGS;
		}
		if (learnedEventExcludeUtils == null) {
			learnedEventExcludeUtils = ArgentoPicoContainer.getInstance(LearnedEventExcludeUtils.class);
		}
		
		long suppressedEvents = 0;
		// Captured once, so the learned-event check and the stack text both see the same frames,
		// including this method's own frame.
		StackTraceElement[] currentStack = new Throwable().getStackTrace();
		if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
			// The result is either the SKIP sentinel or a value stored on the new event as its
			// suppressedEvents.
			suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(
					isBlocking,
					2, 
					args,
					defaultGenericEventStackSkipTo,
					currentStack,
					msg,
					quietPeriod
			);
			// Returning here, before masking and stack formatting, keeps skipped events from doing
			// that work.
			if (suppressedEvents == LearnedEventExcludeUtils.SKIP_THIS_LEARNED_EVENT) {
				return false;
			}
		}
		
		// Masking message per genericEventType
		if (genericEventType == COOKIE_GENERIC_EVENT) {
			// Apply default masking logic for cookie
			msg = eventUtils.maskMessageForEventUsingDefaultMasking(msg);
		} else if (genericEventType == UNSAFE_SQL_GENERIC_EVENT) {
			//SQL masking
			msg = eventUtils.maskMessageForEvent(msg);
		}

		// Stays "N/A" when policy turns stack collection off, whatever the truncation mode.
		String stackTrace = "N/A";
		if (AgentPolicy.getPolicy().isEventProvideStack()) {
			//collect stack
			MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
			if (stackTruncate == NO_STACK_TRUNCATE) {		
	            stackTrace = mtAgentTenantAPI.getStackTrace(currentStack);
			} else {
				//stack trace for single level
				stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(currentStack, stackTruncate == EXIT_HANDLER_TRUNCATE);
			}
		}
		
		se.transaction_generic_event_list.add(
			new GenericEvent(
					eventName, 
					msg,
					stackTrace,
					suppressedEvents,
					eventUtils.extractBtIdFromAPM(),
					eventUtils.extractRequestGuidFromAPM()
			)
		);

		// Runs after the append, with the masked message and the same stack text that was stored
		// on the event.
		SecurityEventInlineCallbackManager.getManager().callGenericEventCallback(eventName, msg, stackTrace, se);
		return true;
	}
	
	/**
	 * A null argument restores the default, this class's own name.
	 */
	public static void setStackKeySkipTo(String newUTSkipTo) {
		if (newUTSkipTo == null) {
			newUTSkipTo = GenericEvent.class.getName();
		}
		defaultGenericEventStackSkipTo = newUTSkipTo;
	}
	
}
