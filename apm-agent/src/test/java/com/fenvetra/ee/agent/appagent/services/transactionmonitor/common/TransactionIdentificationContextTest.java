/*
 * Checks how a TransactionIdentificationContext is built from a CurrentTransactionContext and what
 * it derives: the business transaction id, the original context behind a handed-off one, the
 * caller chain, and the snapshot sequence strings that end up in the correlation header. The
 * second test covers the async end-to-end latency configs and which of them counts as ending on
 * this tier. All tests share one chain, one trace and a first context with no predecessor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.*;
import com.fenvetra.ee.controller.api.dto.*;
import org.junit.jupiter.api.*;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class TransactionIdentificationContextTest {

    final List<ComponentLink> chain = Collections.singletonList(new ComponentLink("web", "orders"));
    final TraceContext trace = new TraceContext("00-1-2-01", null);
    /**
     * The last argument is null, so this context has no earlier one; the first test passes it as
     * the handed-off context's predecessor and expects getOriginalCTC to return it.
     */
    final CurrentTransactionContext first = new CurrentTransactionContext(new AgentBusinessTransaction(7), chain, "5", true, trace, null);

    @Test
    void buildsFromTheTransactionCopiesAndNumbersSegments() {
        CurrentTransactionContext handedOff = new CurrentTransactionContext(new AgentBusinessTransaction(7), chain, "5", true, trace, first);
        // With these flags the caller chain is expected to be an equal copy, not the same list;
        // the second test passes false, false and gets the very same list back.
        TransactionIdentificationContext tic = new TransactionIdentificationContext(handedOff, false, true, "guid-1");

        assertEquals(7, tic.getBtID());
        assertSame(first, tic.getOriginalCTC());
        assertSame(trace, tic.getTraceContext());
        assertEquals(chain, tic.getCallerChain());
        assertNotSame(chain, tic.getCallerChain());
        // Before markForMultipleUse, child strings are the parent's "5" unchanged, even on
        // repeated calls; after it "5|3" comes back, and downstream preparation with 2 sets the
        // primary string to "5|2".
        assertEquals("5", tic.generateChildSegmentSnapshotSequenceString());
        assertEquals("5", tic.generateChildSegmentSnapshotSequenceString());
        tic.markForMultipleUse();
        assertEquals("5|3", tic.generateChildSegmentSnapshotSequenceString());
        tic.prepareSnapshotSequenceStringForDownstream(2);
        assertEquals("5|2", tic.getPrimarySnapshotSequenceString());
        // Expected header layout: guid, btid, seq and chain joined by "*", each link written as
        // from->to.
        assertEquals("guid=guid-1*btid=7*seq=5|2*chain=web->orders", tic.getRequestGuidOrCorrelationHeader());

        TransactionIdentificationContext copy = new TransactionIdentificationContext(tic);
        // The copy does not equal the original, yet hash codes match. Against a
        // TransactionIdentifier it matches only when the guid is the same, here "guid-1" but not
        // "guid-2".
        assertNotEquals(tic, copy);
        assertEquals(tic.hashCode(), copy.hashCode());
        assertTrue(copy.equals(new TransactionIdentifier("guid-1", chain, "5|2")));
        assertFalse(copy.equals(new TransactionIdentifier("guid-2", chain, "5|2")));
        // Retention counts are per instance: the copy drops from 1 to 0 while the original stays
        // at 1.
        assertEquals(0, copy.decrementAndGetRetentionCount());
        assertEquals(1, tic.getRetentionCount());

        copy.setCallerChain(null);
        copy.setRequestGuid("guid-3");
        // With no caller chain the header is expected to be only the request guid.
        assertEquals("guid-3", copy.getRequestGuidOrCorrelationHeader());
    }

    @Test
    void endOnThisTierNeedsThisTiersComponent() {
        TransactionIdentificationContext tic = new TransactionIdentificationContext(first, false, false, "g");
        assertSame(chain, tic.getCallerChain());
        assertFalse(tic.isDefinedETELatencyTransaction());
        // A LAST_THREAD_ON_TIER config with 99 makes this a defined end-to-end latency transaction
        // but not a last-thread-on-tier one here; adding one with 0 does, and that exact object is
        // returned for end-on-this-tier.
        tic.setAsyncTransactionConfigs(new HashSet<AsyncTransactionConfig>(Collections.singleton(
                new AsyncTransactionConfig(AsyncTransactionConfigType.LAST_THREAD_ON_TIER, 99))));
        assertTrue(tic.isDefinedETELatencyTransaction());
        assertFalse(tic.isETELatencyLastThreadOnTierConfigPresent());
        AsyncTransactionConfig here = new AsyncTransactionConfig(AsyncTransactionConfigType.LAST_THREAD_ON_TIER, 0);
        tic.getAsyncTransactionConfigs().add(here);
        assertSame(here, tic.getAsyncTransactionConfigForEndOnThisTier());
        assertFalse(tic.isETELatencyDemarcatorConfigPresent());
    }
}
