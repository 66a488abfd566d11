/*
 * Collects the security events of one upload batch and keeps a separate, capped queue of events
 * waiting to be sent again. Only security_event_batch_list is serialized by Jackson; the
 * retransmit queue, flush size and lazily created non-transaction event are all marked
 * @JsonIgnore. Callers add transaction events until addTransactionEvent reports the flush size is
 * reached. Events from a failed batch come back through addRetransmitSecurityEvents, which gives
 * each one a retransmit deadline from policy. It drops expired events and any overflow past the
 * policy queue size, and counts every dropped event in the processor's eventsDropped metric.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityEventBatch {
	/**
	 * Public and not ignored, so this list is the batch's JSON payload; Jackson writes it under
	 * its field name.
	 */
	@Getter public List<SecurityEvent> security_event_batch_list;
	@JsonIgnore @Getter private List<SecurityEvent> retransmit_security_event_batch_list;
	/**
	 * Stays 0 with the no-arg constructor, so addTransactionEvent then returns true on every add.
	 */
	@JsonIgnore @Getter private long maxSizeFlush;
	private EventProcessor eventProcessor;

	// Facilitate non transaction events
	@JsonIgnore @Getter private SecurityEvent nonTransactionSecurityEvent = null;

	private long maxedOutTime = 0;

	/**
	 * Leaves eventProcessor and the retransmit queue null, so only batches built with the two-arg
	 * constructor can take retransmitted events.
	 */
	public SecurityEventBatch() {
		security_event_batch_list = new ArrayList<SecurityEvent>();
	}

	public SecurityEventBatch(EventProcessor eventProcessor, long maxSizeFlush) {
		this.eventProcessor = eventProcessor;
		security_event_batch_list = new ArrayList<SecurityEvent>();
		retransmit_security_event_batch_list = new ArrayList<SecurityEvent>();
		this.maxSizeFlush = maxSizeFlush;
	}

	/**
	 * Works on a copy, so the caller's list keeps its elements. An event seen for the first time
	 * gets deadline now plus the policy abort interval: with an interval of 60000 ms at time 1000,
	 * the stamp is 61000, and the event is removed on a later pass that runs after 61000. With a
	 * non-negative interval, a freshly stamped event always survives its first pass.
	 */
	private List<SecurityEvent> cleanExpiredRetransmitEvents(List<SecurityEvent> inEventsList) {
		long currentStamp = System.currentTimeMillis();
		List<SecurityEvent> eventsList = new ArrayList<SecurityEvent>(inEventsList);
		for (int i = 0; i < eventsList.size(); i++) {
			if (eventsList.get(i).getAbortRetransmitStamp() == 0) {
				eventsList.get(i).setAbortRetransmitStamp(currentStamp + AgentPolicy.getPolicy().getEventBatchAbortRetransmitMs());
			}
			if (currentStamp > eventsList.get(i).getAbortRetransmitStamp()) {
				eventsList.remove(i);
				// re-check the element that shifted into this index
				i--;
				eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped++;
			}
		}
		return eventsList;		
	}

	/**
	 * Expires both lists before any size check, so stale events never take queue slots. A policy
	 * queue size of 0 turns retransmission off and drops all incoming events. Otherwise events are
	 * appended until the cap is reached: with a cap of 5, 3 queued and 4 incoming, two are added
	 * and two are dropped. The argument's list is replaced by its filtered copy.
	 */
	public void addRetransmitSecurityEvents(SecurityEventBatch seb) {
		// if there are events that should not be retransmitted, lose them here  
		seb.security_event_batch_list = cleanExpiredRetransmitEvents(seb.security_event_batch_list);
		this.retransmit_security_event_batch_list = cleanExpiredRetransmitEvents(this.retransmit_security_event_batch_list);
		if (AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize() == 0) {
			// In disabled retry mode we Lose the incoming retry events 
			eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped += seb.security_event_batch_list.size();
			return;
		}

		long currentStamp = System.currentTimeMillis();
		if (this.retransmit_security_event_batch_list.size() < AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize()) {
			for (int i = 0; i < seb.security_event_batch_list.size(); i++) {
				if (this.retransmit_security_event_batch_list.size() < AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize()) {
					SecurityEvent se = seb.security_event_batch_list.get(i);
					if (se.getAbortRetransmitStamp() == 0) {
						se.setAbortRetransmitStamp(currentStamp + AgentPolicy.getPolicy().getEventBatchAbortRetransmitMs());
					}
					this.retransmit_security_event_batch_list.add(se);
				} else {
					// we have hit the queue size limit while iterating over the incoming retry events, lose them here
					eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped++;
				}
			}
		} else {
			// the queue is already at its cap, lose the incoming retry events here
			eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped += seb.security_event_batch_list.size();
		}
	}

	// return true if time for upload
	public boolean addTransactionEvent(SecurityEvent se) {
		// With maxSizeFlush 100, the 100th add returns true, and every later add does too while
		// the list still holds at least that many events.
		security_event_batch_list.add(se);
		return security_event_batch_list.size() >= maxSizeFlush;
	}

	/**
	 * Creates one non-transaction event per batch on first use, started with
	 * startSecurityEvent(true) and given a fresh event id. Later calls return that same instance.
	 */
	@JsonIgnore
	public SecurityEvent getNonTransactionEvent() {
		if (nonTransactionSecurityEvent == null) {
			nonTransactionSecurityEvent = new SecurityEvent();
			nonTransactionSecurityEvent.startSecurityEvent(true);
			nonTransactionSecurityEvent.event_id = ArgentoPicoContainer.getInstance(EventUtils.class).getEventId();
		}

		return nonTransactionSecurityEvent;
	}


	@JsonIgnore
	public void checkNullJson() throws Exception {
		// Stops at the first null entry with an exception; otherwise each event runs its own null
		// check.
		for (SecurityEvent securityEvent: security_event_batch_list) {
			if (securityEvent == null) {
				throw new Exception("NULL security event found in security_event_batch_list....");
			}
			securityEvent.checkNullJson();
		}
	}

}
