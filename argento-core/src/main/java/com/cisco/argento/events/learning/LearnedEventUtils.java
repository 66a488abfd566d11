/*
 * Maps each call site, identified by a context key the tenant API derives from arguments and a
 * stack trace, to one LearnedEvent and records a latency on it for each occurrence.
 * getLearnedEvent builds the key and times that work, then matchOrAddLearnedEvent finds or creates
 * the event under the object lock. Past the policy limit, unseen keys share one "Other" event
 * until clearLearnedEvents resets the map.
 */
package com.cisco.argento.events.learning;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class LearnedEventUtils {
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private LearnedEvent otherLearnedEvent;

	public LearnedEventUtils(MTAgentTenantAPI mtAgentTenantAPI) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	/**
	 * Synchronized so the lookup and the insert that may follow act as one step; a key already
	 * present is still updated after the limit is reached.
	 */
	private synchronized LearnedEvent matchOrAddLearnedEvent(String key, int type, String[] args, long latency,
			StackTraceElement[] stackTraceElements, String skipTo) {
		LearnedEvent learnedEvent = learnedEventMap.get(key);

		if (learnedEvent == null) {
			if (learnedEventMap.size() >= AgentPolicy.getPolicy().getMaxEventTrackLearnedEvents()) {
				learnedEvent = createOtherEventForExceededSize();
			} else {
				learnedEvent = new LearnedEvent(key, type, args, stackTraceElements);
				addLearnedEvent(key, learnedEvent);
			}
		}
		
		
		learnedEvent.update(latency);
		
		return learnedEvent;
	}

	/**
	 * The first overflow logs a warning and adds Other to the map, leaving one entry above the
	 * limit; with a limit of 100, Other gets id "101".
	 */
	private LearnedEvent createOtherEventForExceededSize() {
		if (otherLearnedEvent != null) {
			return otherLearnedEvent;
		}

		mtAgentTenantAPI.logWarning(
					"Just hit the maximum number of Learned Event Instances of "
							+ AgentPolicy.getPolicy().getMaxEventTrackLearnedEvents()
							+ " with " + learnedEventMap.size()
							+ " for now on - this event and all new events will be tracked as Other...");
		
		LearnedEvent learnedEvent = new LearnedEvent("Other", 3, new String[] {"OtherArgs"}, new Throwable().getStackTrace());
		addLearnedEvent("Other", learnedEvent);
		otherLearnedEvent = learnedEvent;
		return learnedEvent;
	}

	public void addLearnedEvent(String key, LearnedEvent learnedEvent) {
		learnedEventMap.put(key, learnedEvent);
		mtAgentTenantAPI.log("Creating learned event " + learnedEventMap.size() + ": " + learnedEvent);
		// The id is the map size after the put, so the first event gets "1".
		learnedEvent.id = Integer.toString(learnedEventMap.size());
	}


	public LearnedEvent getLearnedEvent(int type, String[] args,
			String skipTo,
			StackTraceElement[] existingStackTraceElements) {
		long stamp = System.nanoTime();

		AtomicReference<StackTraceElement[]> stackElementsRef = new AtomicReference<StackTraceElement[]>();
		String key = getLearnedEventContextKey(args, stackElementsRef, skipTo, existingStackTraceElements);
		// The latency handed on is the time spent deriving the key.
		long latency = System.nanoTime() - stamp;

		return matchOrAddLearnedEvent(key, type, args, latency, stackElementsRef.get(), skipTo);
	}

	private String getLearnedEventContextKey(String[] args, AtomicReference<StackTraceElement[]> stackElementsRef,
			String skipTo,
			StackTraceElement[] existingStackTraceElements) {

		// With no stack supplied, one is captured here and returned through stackElementsRef so a
		// new event stores the frames its key came from.
		if (existingStackTraceElements == null) {
			existingStackTraceElements = (new Throwable()).getStackTrace();
		}
		stackElementsRef.set(existingStackTraceElements);
		return mtAgentTenantAPI.getCurrentContextId(args, skipTo, existingStackTraceElements);
	}

	private final Map<String, LearnedEvent> learnedEventMap = new ConcurrentHashMap<String, LearnedEvent>();

	public Map<String, LearnedEvent> getLearnedEventMap() {
		return(learnedEventMap);
	}
	
	public void clearLearnedEvents() {
		learnedEventMap.clear();
		otherLearnedEvent = null;
	}
	
	

	/**
	 * Returns "No Events" when empty, otherwise the instance count and the event and suppressed
	 * totals summed over all events, joined with <br>.
	 */
	public String getLearnedEventsSummary() {
		
		if (learnedEventMap.size() == 0) {
			return "No Events";
		}
		
		int eventsTotal = 0;
		int suppressedEventsTotal = 0;
		
		StringBuilder sbuf = new StringBuilder();
		for (LearnedEvent  learnedEvent: learnedEventMap.values()) {
			eventsTotal += learnedEvent.getEvents();
			suppressedEventsTotal += learnedEvent.getSuppressedEvents();
		}

		sbuf.append("Learned Event Instances: " + learnedEventMap.size()  + "<br>" +
		            "Total Events: " + eventsTotal + "<br>" +
		            "Suppressed Events: " + suppressedEventsTotal);
		
		return sbuf.toString();
	}

}
