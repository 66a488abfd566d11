/*
 * Collects one security event's generic, exception and permission sub-events and a string details
 * map, serialized to JSON with null fields left out and bookkeeping fields ignored.
 * startSecurityEvent must run first: it fetches the shared EventProcessor and creates the lists
 * and map, which addTransactionDetail, toDisplayString, totalEventCount and haveEventToSend use
 * without null checks. endAndProcessSecurityEvent optionally runs completion callbacks, then
 * stamps the id and stop time, assigns a local sequence number under a class lock and hands the
 * event to the processor. During permission checks, addToTempSecurityEventInfoMap moves selected
 * thread-context values into a temporary info map.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityEvent
{
	public final static String ARGENTO_AGENT_THREAD_PREFIX = "Cisco-Argento-";
	public final static String MT_AGENT_THREAD_PREFIX = "Cisco-Multi-Tenant-Agent-";
	public final static String APM_AGENT_THREAD_PREFIX = "AD Thread";   // appdynamics thread name

	// Thread Context Generic keys..any Generic or Permission Event may use these to populate 
	// security event info map
	private static final String PROPAGATE_PREFIX = "Info-";	
	/**
	 * Unlike the three keys further down, these context keys carry no PROPAGATE_PREFIX.
	 */
	public final static String URL_CONTEXT = "URL-Context";
	public final static String STACK_CONTEXT = "Stack-Context";
	public final static String SERIAL_CLASS_CONTEXT = "Serial-Class-Context";
	
	/**
	 * The two execute keys are moved only by a FilePermission with an execute action, and the host
	 * name key by any SocketPermission, in addToTempSecurityEventInfoMap.
	 */
	public final static String HOST_NAME_CONTEXT_SOCKET_RESOLVE =  PROPAGATE_PREFIX + "Host-Name-Context";
	public final static String EXECUTE_COMMAND_ARG_CONTEXT =  PROPAGATE_PREFIX + "Execute-Command-Arg-Context";
	public final static String EXECUTE_COMMAND_PATH_CONTEXT =  PROPAGATE_PREFIX + "Execute-Command-Path-Context";
	
	// Single Instance
	private static EventProcessor eventProcessor = null;
	/**
	 * Counts thread-context values moved into temp info maps, summed over all instances.
	 */
	@JsonIgnore
	@Getter @Setter
	private static volatile long threadContextMoves = 0;
	
	// This is used for correlation locally.. 
	// Not used as real Event ID..real Event ID is set on end transaction
	private static volatile long securityEventCount = 0;

	/**
	 * Null until stampEvent runs, or until SecurityEventBatch sets it for its non-transaction
	 * event, and so left out of JSON until then.
	 */
	@Getter public String event_id;
	/**
	 * Set by startSecurityEvent; stays 0 for non-transaction events.
	 */
	public long start_time_epoch_msec;
	public long stop_time_epoch_msec;
	@Setter public String blocked_reason;
	public Map<String,String> transaction_details_map;

	public List<GenericEvent> transaction_generic_event_list;
	public List<ExceptionEvent> transaction_exception_event_list;
	public List<PermissionEvent> transaction_permission_event_list;
	
	// Associates the active transaction with servlet and request that started it
	@JsonIgnore
	@Getter private Object transactionStartServlet = null;
	/**
	 * A non-null request is what makes isTransactionEvent return true.
	 */
	@JsonIgnore
	@Getter @Setter private Object transactionStartRequest = null;
	
	// Used to pass info from Permissions to Generic events
	@JsonIgnore
	@Getter @Setter private Map<String,String> tempSecurityEventInfoMap;
	
	/**
	 * Stays 0 unless endAndProcessSecurityEvent sends the event.
	 */
	@JsonIgnore @Getter private long securityEventCountId;

	/**
	 * Copied into the details map by initTransactionDetails.
	 */
	@JsonIgnore @Setter @Getter private Map<String,String> applicationStaticDetails;
	
	public void setTransactionStartContext(Object servlet, Object request)
	{
		transactionStartServlet = servlet;
		transactionStartRequest = request;
	}

	/**
	 * Compares by reference, so only the same servlet object matches; a null servlet matches when
	 * no context was set.
	 */
	public boolean isThereTransactionStartContext(Object servlet)
	{
		return (servlet == this.transactionStartServlet);
	}

	public Map<String,String> getTransaction_details_map()
	{
		return transaction_details_map;
	}

	/**
	 * Must follow startSecurityEvent, which creates the details map; does nothing when no static
	 * details were set.
	 */
	public void initTransactionDetails()
	{
		if (applicationStaticDetails != null)
			addTransactionDetail(applicationStaticDetails);
	}
	
	/**
	 * An existing key is overwritten.
	 */
	public void addTransactionDetail(String key, String detail)
	{
		transaction_details_map.put(key, detail);
	}
	
	/**
	 * Keys already present are replaced by the passed map's values.
	 */
	public void addTransactionDetail(Map<String,String> staticServletDetailsMap)
	{
		transaction_details_map.putAll(staticServletDetailsMap);
	}

	// Moves matching thread context values into the temp security event info map
	// The map is created lazily here
	public void addToTempSecurityEventInfoMap(Map<String, Object> map, Permission perm, MTAgentTenantAPI mtAgentTenantAPI)
	{
		// Created on first use, so events that never see a matching permission keep it null.
		if (tempSecurityEventInfoMap == null)
			tempSecurityEventInfoMap = new HashMap<String,String>();

		// Matches a FilePermission only when its action string contains execute, e.g. actions
		// "read,execute" match and "read" does not.
		addToMapAndRemoveFromThreadEventInfo(mtAgentTenantAPI ,tempSecurityEventInfoMap,perm, FilePermission.class, "execute", new String[] {EXECUTE_COMMAND_ARG_CONTEXT,EXECUTE_COMMAND_PATH_CONTEXT} );
		// The "*" action accepts a SocketPermission with any actions.
		addToMapAndRemoveFromThreadEventInfo(mtAgentTenantAPI,tempSecurityEventInfoMap,perm, SocketPermission.class, "*", new String[] {HOST_NAME_CONTEXT_SOCKET_RESOLVE} ); 
	}
	
	private void addToMapAndRemoveFromThreadEventInfo(MTAgentTenantAPI mtAgentTenantAPI, Map<String,String> map, Permission perm, Class classMatch, String actionMatch, String[] threadContextNames)
	{
		// Exact class comparison, so subclasses of classMatch do not match.
		if ( perm.getClass() == classMatch )
		{
			// contains is a substring test on the comma-separated action string.
			if ( actionMatch.equals( "*" ) || perm.getActions().contains( actionMatch ) )
			{
				for (String threadContextName: threadContextNames)
				{
					String arg = (String)mtAgentTenantAPI.getThreadContext (threadContextName, true);
					// Absent context values add no key and leave the counter unchanged.
					if ( arg != null)
					{
						threadContextMoves++;
						map.put(threadContextName, arg );
					}				
				}				
			}
		}
	}
	
	public void startSecurityEvent()
	{
		startSecurityEvent(false);
	}
	
	/**
	 * Each call stores the processor in the shared static field, counts a transaction on it, and
	 * replaces the lists and map with new empty ones, discarding earlier content.
	 */
	public void startSecurityEvent(boolean isNonTransaction)
	{
		eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		eventProcessor.incrementTransactions();
		
		// Non-transaction events get start time 0.
		start_time_epoch_msec = (isNonTransaction)?0:System.currentTimeMillis();
		transaction_generic_event_list = new ArrayList<GenericEvent>();
		transaction_permission_event_list = new ArrayList<PermissionEvent>();
		transaction_exception_event_list = new ArrayList<ExceptionEvent>();
		transaction_details_map = new HashMap<String,String>();
		this.nonTransaction = isNonTransaction;
	}

	/**
	 * Callbacks run before the send check, so they fire even when doSendEvent is false; an unsent
	 * event gets no id, stop time or sequence number.
	 */
	public void endAndProcessSecurityEvent(String eventId, boolean doSendEvent, boolean allowCallback)
	{
		if (allowCallback)
			SecurityEventInlineCallbackManager.getManager().callSecurityEventCompleteCallbacks (eventId,this);
		
		if ( ! doSendEvent )
			return;
		stampEvent(eventId);
			
		// The class lock makes increment and read one step, so each sent event across all
		// instances gets a distinct number.
		synchronized (SecurityEvent.class)
		{
			securityEventCount++;
			securityEventCountId = securityEventCount;
		}

		// Uses the static processor stored by the most recent startSecurityEvent of any instance.
		eventProcessor.processEventOnTransactionEnd( this );
	}

	public void stampEvent(String eventId)
	{
		this.event_id = eventId;
		stop_time_epoch_msec = System.currentTimeMillis();
	}

	public String toString()
	{
		return toDisplayString();
	}

	public String toDisplayString()
	{
		StringBuilder eventBuf = new StringBuilder();
		eventBuf.append ("\n======> Security Event "); 
		// Prints true or false from isTransactionEvent.
		eventBuf.append ("\nSecurity Event: " + isTransactionEvent() );
		for (String key: transaction_details_map.keySet() )
		{
			eventBuf.append("\n" + key + ":" + transaction_details_map.get(key));
		}
		for (GenericEvent ge: transaction_generic_event_list )
		{
			eventBuf.append ("\n"+ge.toString());
		}
		for (ExceptionEvent ee: transaction_exception_event_list )
		{
			eventBuf.append ("\n"+ee.toString());
		}
		for (PermissionEvent pe: transaction_permission_event_list )
		{
			eventBuf.append ("\n"+pe.toString());
		}
		eventBuf.append ("\n======> End Security Event "); 

		return eventBuf.toString();
	}
	
	@JsonIgnore
	public int totalEventCount()
	{
		return transaction_generic_event_list.size() + transaction_exception_event_list.size() + transaction_permission_event_list.size();
	}
	
	@JsonIgnore
	public void checkNullJson() throws Exception
	{
		HandlerUtils handlerUtils = ArgentoPicoContainer.getInstance(HandlerUtils.class);
		handlerUtils.checkNullMap( transaction_details_map , "map,transaction_details_map" , "Security Event");

		handlerUtils.checkNullList( transaction_generic_event_list , "transaction_generic_event_list" , "Security Event");
		handlerUtils.checkNullList( transaction_exception_event_list , "transaction_exception_event_list" , "Security Event");
		handlerUtils.checkNullList( transaction_permission_event_list , "transaction_permission_event_list" , "Security Event");
	}
	
	public boolean haveEventToSend()
	{
		return (transaction_generic_event_list.size() > 0 || transaction_exception_event_list.size() > 0 || transaction_permission_event_list.size()>0); 
	}
	
	@JsonIgnore @Getter
	private boolean nonTransaction;
	
	@JsonIgnore @Getter @Setter
	private String eventIdOnRequest;
	
	@JsonIgnore @Getter @Setter
	private long abortRetransmitStamp;
	
	@JsonIgnore
	public boolean isTransactionEvent()
	{
		// If there is a start request then its a transaction
		return (transactionStartRequest != null);
	}

}
