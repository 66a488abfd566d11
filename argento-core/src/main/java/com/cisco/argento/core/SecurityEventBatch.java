/*
 * Holds the security events gathered for one send, serialized as security_event_batch_list, plus a
 * retransmit list of earlier events. addTransactionEvent appends events and reports when the batch
 * has reached maxSizeFlush; getNonTransactionEvent lazily creates one event for activity outside
 * transactions. moveAndAddRetransmitEventsToNextBatch takes another batch's events into this
 * batch's retransmit list, discarding events past their abort deadline or beyond the AgentPolicy
 * queue limit and adding each discard to the processor's eventsDropped metric. logMaxEvents builds
 * a per-type tally for logging.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityEventBatch
{
	@Getter
	public List<SecurityEvent> security_event_batch_list;

	// Events carried over from a prior batch for retransmission with this batch
	@JsonIgnore @Getter
	private List<SecurityEvent> retransmit_security_event_batch_list;
	
	// Batch size at which a flush is requested
	@JsonIgnore @Getter
	private long maxSizeFlush;

	private EventProcessor eventProcessor;
	
	@Getter @JsonIgnore
	private SecurityEvent nonTransactionSecurityEvent = null;

	private long maxedOutTime = 0;
	
	/**
	 * Leaves eventProcessor and the retransmit list null and maxSizeFlush 0, so
	 * addTransactionEvent then always returns true.
	 */
	public SecurityEventBatch()
	{
		security_event_batch_list = new ArrayList<SecurityEvent>();
	}
	
	public SecurityEventBatch(EventProcessor eventProcessor, long maxSizeFlush)
	{
		this.eventProcessor = eventProcessor;
		security_event_batch_list = new ArrayList<SecurityEvent>();
		retransmit_security_event_batch_list = new ArrayList<SecurityEvent>();
		this.maxSizeFlush = maxSizeFlush;
	}

	public int totalEventCount()
	{
		int count = 0;
		for (SecurityEvent se : security_event_batch_list)
			count += se.totalEventCount();
		return count;
	}
	
	/**
	 * Creates the counter on first sight of a name, then increments it.
	 */
	private void updateEventType(String name, Map<String, AtomicInteger> eventTypeMap)
	{
		AtomicInteger ai = eventTypeMap.get(name);
		if ( ai == null )
		{
			ai = new AtomicInteger();
			eventTypeMap.put(name, ai);
		}
		ai.incrementAndGet();
	}

	private String listEventTypeMap( Map<String, AtomicInteger> eventTypeMap )
	{
		StringBuilder sbuf = new StringBuilder();
		
		for(String type: eventTypeMap.keySet() )
		{
			sbuf.append("\n"+type + ": " + eventTypeMap.get(type).get() + " events" );
		}
		
		return sbuf.toString();
	}
	
	/**
	 * Three passes, one per event kind, each resetting count and map; e.g. generic events X, X, Y
	 * give "Generic Events: 3" then X: 2 and Y: 1 in HashMap order.
	 */
	public String logMaxEvents()
	{
		StringBuilder sbuf = new StringBuilder();
		Map<String, AtomicInteger> eventTypeMap = new HashMap<String,AtomicInteger>();
	
		long count = 0;
		for (SecurityEvent se : security_event_batch_list)
		{
			for (GenericEvent ge: se.transaction_generic_event_list)
			{
				updateEventType(ge.name, eventTypeMap );
				count++;
			}
		}
		sbuf.append("\n>>>> Generic Events: " + count + listEventTypeMap(eventTypeMap));

		count=0;
		eventTypeMap.clear();
		for (SecurityEvent se : security_event_batch_list)
		{
			for (ExceptionEvent ee: se.transaction_exception_event_list)
			{
				updateEventType(ee.name, eventTypeMap );
				count++;
			}
		}
		sbuf.append("\n>>>> Exception Events: " + count + listEventTypeMap(eventTypeMap));

		count=0;
		eventTypeMap.clear();
		for (SecurityEvent se : security_event_batch_list)
		{
			for (PermissionEvent pe: se.transaction_permission_event_list)
			{
				updateEventType(pe.permission, eventTypeMap );
				count++;
			}
		}
		sbuf.append("\n>>>> Permission Events: " + count + listEventTypeMap(eventTypeMap));

		eventTypeMap.clear();
		return sbuf.toString();
	}
	
	/**
	 * Filters a copy, so the passed list is untouched, but each event still gets its deadline set;
	 * e.g. with a 60000 ms abort setting an event first seen at T is dropped by the first call
	 * after T+60000.
	 */
	private List<SecurityEvent> cleanExpiredRetransmitEvents(List<SecurityEvent> inEventsList )
	{
		long currentStamp = System.currentTimeMillis();
		List<SecurityEvent> eventsList = new ArrayList<SecurityEvent>( inEventsList );
		for (int i=0; i< eventsList.size(); i++)
		{
			if (eventsList.get(i).getAbortRetransmitStamp() == 0)
				eventsList.get(i).setAbortRetransmitStamp(currentStamp + AgentPolicy.getPolicy().getEventBatchAbortRetransmitMs() );
			
			if (currentStamp > eventsList.get(i).getAbortRetransmitStamp() )
			{
				eventsList.remove(i);
				// Steps back so the element shifted into slot i is checked too.
				i--;
				eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped++;
			}
		}
		return eventsList;
	}
	
	// Moves the passed batch's events into this batch's retransmit list
	// Expired events and events beyond the max retransmission queue size are dropped and counted
	public void moveAndAddRetransmitEventsToNextBatch(SecurityEventBatch seb)
	{
		// The passed batch's list is replaced by its filtered copy.
		seb.security_event_batch_list = cleanExpiredRetransmitEvents( seb.security_event_batch_list );
		retransmit_security_event_batch_list =  cleanExpiredRetransmitEvents( retransmit_security_event_batch_list ); //this is from prior security event batch, could be empty
		
		// A queue size of 0 turns retransmission off: all surviving passed events are counted as
		// dropped, though this batch's own retransmit list was still filtered.
		if (AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize() == 0)
		{
			eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped += seb.security_event_batch_list.size();			
			return;
		}
			
		// merge passed in batch's events into future retransmit batch
		// BUT if the NEXT has already aggregated more transactions than the max, 
		// Drop them now
		long currentStamp = System.currentTimeMillis();
		// The limit is checked before and for each event; e.g. limit 10 with 8 queued and 5 passed
		// adds 2 and counts 3 dropped.
		if ( retransmit_security_event_batch_list.size() < AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize())
		{
			for (int i=0; i < seb.security_event_batch_list.size(); i++)
			{
				if ( retransmit_security_event_batch_list.size() < AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize())
				{
					SecurityEvent se = seb.security_event_batch_list.get(i);
					if (se.getAbortRetransmitStamp() == 0)
						se.setAbortRetransmitStamp(currentStamp + AgentPolicy.getPolicy().getEventBatchAbortRetransmitMs() );
					retransmit_security_event_batch_list.add(se);
				}
				else
				{
					eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped++;
				}
				
			}
		}
		else
		{
			eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped += seb.security_event_batch_list.size();
		}
	}

	public void addRetransmitSecurityEvents(SecurityEventBatch seb)
	{
		moveAndAddRetransmitEventsToNextBatch(seb);
	}

	// We return true if size of batch is now greater than or equal to the requested flush size
	// we don't stop it here, and this is best effort on size
	static boolean hasIndexOutOfBounds = false;
	/**
	 * Static, so each warning is logged at most once across all batches.
	 */
	static boolean haveWeFailed = false;
	int ADD_RETRIES = 5;
	/**
	 * Returns the flush flag even when all retries failed and the event was not added.
	 */
	public boolean addTransactionEvent(SecurityEvent se)
	{
		boolean success = false;
		int tries = 0;
		// The post-increment allows at most ADD_RETRIES attempts, 5 by default.
		while (!success && tries++ < ADD_RETRIES)
		{
			try
			{
				security_event_batch_list.add(se);
				success = true;
			}
			catch (Exception e)
			{
				if (!hasIndexOutOfBounds )
				{
					hasIndexOutOfBounds = true;
					MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
					mtAgentTenantAPI.logWarning("We've had an Exception adding a security event to batch list, will retry: " + mtAgentTenantAPI.getStackTrace(e));
				}
			}			
		}

		if (!success && !haveWeFailed )
		{
			haveWeFailed = true;
			MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
			mtAgentTenantAPI.logWarning("We've had a failure adding a security event to batch list...giving up...");
		}
		
		// True from the event that reaches the size onward, e.g. with maxSizeFlush 100 on the
		// 100th add and every later one.
		return (security_event_batch_list.size() >= maxSizeFlush);
	}

	@JsonIgnore
	public SecurityEvent getNonTransactionEvent()
	{
		// Created with start time 0 and no request, so isTransactionEvent is false; this also
		// counts a transaction on the processor.
		if (nonTransactionSecurityEvent ==  null )
		{
			nonTransactionSecurityEvent = new SecurityEvent();
			nonTransactionSecurityEvent.startSecurityEvent(true);
			// The id is set here at creation, not by stampEvent.
			nonTransactionSecurityEvent.event_id = ArgentoPicoContainer.getInstance(EventUtils.class).getEventId();
		}
		return nonTransactionSecurityEvent;
	}

	@JsonIgnore
	public void checkNullJson() throws Exception
	{		
		// A null entry aborts with an exception; otherwise each event checks its own lists. The
		// retransmit list is not checked.
		for ( SecurityEvent securityEvent : security_event_batch_list )
		{
			if (securityEvent == null)
				throw new Exception ("NULL security event found in security_event_batch_list....");
			securityEvent.checkNullJson();
		}
	}
}
