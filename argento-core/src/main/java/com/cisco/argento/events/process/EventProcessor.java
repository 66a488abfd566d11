/*
 * Batches finished security events and posts each batch as JSON. processEventOnTransactionEnd adds
 * an event to the current SecurityEventBatch under the object lock and flushes when the add
 * returns true; a timer thread also calls flush at the policy interval. flush swaps in a new batch
 * and runs the old one on a fixed pool, and sendSecurityEventThread serializes and posts a batch.
 * The pool and timer start on the first flush that has something to send or on restart, and
 * AgentReportAndEventTestMetrics counts transactions, batches, events and errors.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * Collects finished security events into the current batch and sends each full (or, on the
 * flush timer, non-empty) batch on its pool through SendEventThread.
 */
public class EventProcessor
{
	/**
	 * One mapper serves every pool thread; a configured Jackson ObjectMapper can be shared for
	 * writing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final AuthUtilities authUtilities;
	@Getter
	private final AgentReportAndEventTestMetrics agentReportAndEventTestMetrics = new AgentReportAndEventTestMetrics();
	/**
	 * Guarded by the object lock; flush replaces it while other threads keep adding.
	 */
	private SecurityEventBatch seb;
	private ExecutorService sendPool;
	private ScheduledExecutorService flushTimer;

	public EventProcessor(MTAgentTenantAPI mtAgentTenantAPI, AuthUtilities authUtilities)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.authUtilities = authUtilities;
		seb = newBatch();
	}

	private SecurityEventBatch newBatch()
	{
		// The size is reread from the policy for each batch, so a policy change applies from the
		// next flush.
		return new SecurityEventBatch(this, AgentPolicy.getPolicy().getEventBatchMaxSize());
	}

	private static ThreadFactory daemon(String name)
	{
		return r -> {
			Thread t = new Thread(r, name + "Waiting");
			// Daemon threads do not keep the JVM alive at exit.
			t.setDaemon(true);
			return t;
		};
	}

	private synchronized void startThreads()
	{
		// Returns early while threads exist, so flush can call this each time.
		if (sendPool != null)
			return;
		sendPool = Executors.newFixedThreadPool(AgentPolicy.getPolicy().getEventThreadPoolSize(), daemon("Cisco-Argento-Process-Security-Event-Thread-Pool-"));
		flushTimer = Executors.newSingleThreadScheduledExecutor(daemon("Cisco-Argento-Security-Event-Flush-"));
		long flushMs = AgentPolicy.getPolicy().getEventBatchFlushMs();
		// Each run waits flushMs after the previous one ends; flushMs must be above zero, or
		// scheduleWithFixedDelay throws IllegalArgumentException.
		flushTimer.scheduleWithFixedDelay(new Runnable() {
			public void run()
			{
				flush();
			}
		}, flushMs, flushMs, TimeUnit.MILLISECONDS);
	}

	public synchronized void shutdownEventProcessorThreads()
	{
		if (sendPool == null)
			return;
		// The timer is interrupted, while the pool's queued sends still run; a null sendPool lets
		// startThreads build both anew.
		flushTimer.shutdownNow();
		sendPool.shutdown();
		sendPool = null;
	}

	public void restart()
	{
		shutdownEventProcessorThreads();
		// The new pool and timer take the current policy's size and interval.
		startThreads();
	}

	public synchronized SecurityEvent getNonTransactionSecurityEvent()
	{
		return seb.getNonTransactionEvent();
	}

	public void incrementTransactions()
	{
		agentReportAndEventTestMetrics.transactions++;
	}

	public void incrementBlockedTransactionBasedOnPermissionPolicy()
	{
		agentReportAndEventTestMetrics.blockedTransactions++;
	}

	public void processEventOnTransactionEnd(SecurityEvent se)
	{
		boolean doFlush;
		// Only the add holds the lock; flush takes the lock itself afterwards.
		synchronized (this)
		{
			doFlush = seb.addTransactionEvent(se);
		}
		if (doFlush)
			flush();
	}

	// Hands the current batch to a pool thread and starts a new one that takes any failed events
	public synchronized void flush()
	{
		SecurityEvent nonTransaction = seb.getNonTransactionSecurityEvent();
		boolean hasNonTransaction = nonTransaction != null && nonTransaction.haveEventToSend();
		// An empty batch returns before starting threads or replacing the batch, so idle timer
		// ticks cost little.
		if (seb.getSecurity_event_batch_list().isEmpty() && seb.getRetransmit_security_event_batch_list().isEmpty() && !hasNonTransaction)
			return;
		startThreads();
		SecurityEventBatch toSend = seb;
		// Adds made while the old batch is sending land in the new one.
		seb = newBatch();
		sendPool.execute(new SendEventThread(this, seb, toSend, mtAgentTenantAPI, hasNonTransaction));
	}

	// Posts the batch (its events, the carried-over ones and the non-transaction event) as JSON
	public boolean sendSecurityEventThread(SecurityEventBatch batch, boolean hasNonTransaction)
	{
		// Carried-over events join the main list and are cleared, so they go out once per attempt.
		batch.getSecurity_event_batch_list().addAll(batch.getRetransmit_security_event_batch_list());
		batch.getRetransmit_security_event_batch_list().clear();
		if (hasNonTransaction)
		{
			// The non-transaction event is stamped with its own id before it is added.
			batch.getNonTransactionSecurityEvent().stampEvent(batch.getNonTransactionSecurityEvent().getEvent_id());
			batch.getSecurity_event_batch_list().add(batch.getNonTransactionSecurityEvent());
		}
		int events = batch.getSecurity_event_batch_list().size();
		agentReportAndEventTestMetrics.batchesSent++;
		// eventsSent grows before the post, so it counts failed attempts too; eventsSentSuccessful
		// grows only after post returns.
		agentReportAndEventTestMetrics.eventsSent += events;
		String url = AgentPolicy.getPolicy().getSendEventsMgmtServiceURL();
		try
		{
			batch.checkNullJson();
			byte[] json = MAPPER.writeValueAsBytes(batch);
			if (AgentPolicy.getPolicy().isEventStdout())
				System.out.println(new String(json, StandardCharsets.UTF_8));
			if (url == null)
				return true;
			// The connection is closed at once without reading the reply; any exception from post
			// ends in the catch and returns false.
			authUtilities.post(url, json, true).disconnect();
			agentReportAndEventTestMetrics.eventsSentSuccessful += events;
			return true;
		}
		catch (Exception e)
		{
			agentReportAndEventTestMetrics.batchErrors++;
			mtAgentTenantAPI.logError("Unable to send " + events + " security events to " + url + ": " + e);
			return false;
		}
	}

	// Counters reported to the management server and read by tests
	public static class AgentReportAndEventTestMetrics
	{
		public volatile long transactions;
		public volatile long blockedTransactions;
		public volatile long batchesSent;
		public volatile long eventsSent;
		public volatile long eventsSentSuccessful;
		public volatile long eventsDropped;
		public volatile long batchErrors;
	}
}
