/*
 * Sends one security event batch from a pool thread. run hands seb to the EventProcessor, and if
 * the send reports failure, seb's events are queued on next_seb so they can be retransmitted. The
 * thread is renamed Active before the send and Waiting after it. Any exception is logged, not
 * thrown.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

class SendEventThread implements Runnable {

	private final SecurityEventBatch seb;
	private final SecurityEventBatch next_seb;
	private final EventProcessor eventProcessor;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final boolean hasNonTransaction;
	private static final String HANDLE_SECURITY_EVENT_THREAD_PREFIX = "Cisco-Argento-Process-Security-Event-Thread-Pool-";
	/**
	 * Static, so every instance shares it; each run adds one before sending.
	 */
	private static volatile long batchEventCount = 0;

	public SendEventThread(
			final EventProcessor eventProcessor,
			final SecurityEventBatch next_seb,
			final SecurityEventBatch seb,
			final MTAgentTenantAPI mtAgentTenantAPI, 
			final boolean hasNonTransaction) {

		this.eventProcessor  = eventProcessor;
		this.seb = seb;
		this.next_seb = next_seb;
		this.mtAgentTenantAPI    = mtAgentTenantAPI;
		this.hasNonTransaction = hasNonTransaction;
	}

	@Override
	public void run() {
		try {
			batchEventCount++;
			// Name the thread by its current state so it is visible in thread views
			Thread.currentThread().setName(HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Active-" + Thread.currentThread().getId());
			boolean status = eventProcessor.sendSecurityEventThread(seb, hasNonTransaction);
			if (!status){
				// A false status would otherwise lose seb's events, so they go out again with the
				// following batch.
				next_seb.addRetransmitSecurityEvents(seb);
			}
			Thread.currentThread().setName(HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Waiting-" + Thread.currentThread().getId());
		} catch (Exception e) {
			mtAgentTenantAPI.logError("Error occurred in SendEventThread:run method, Error: "+mtAgentTenantAPI.getStackTrace(e));
		}
	}

}
