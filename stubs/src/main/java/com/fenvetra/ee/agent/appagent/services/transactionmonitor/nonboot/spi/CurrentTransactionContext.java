// Stand-in for the APM agent's transaction context: a transaction begun on this tier, started now.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.List;
import java.util.UUID;

public class CurrentTransactionContext implements ICurrentTransactionContext {

    private final AgentBusinessTransaction transaction;
    private final String requestGuid = UUID.randomUUID().toString();
    private final List<ComponentLink> callerComponentList;
    private final String correlatedSequenceString;
    private final String skewAdjustedBeginTimestamp = Long.toString(System.currentTimeMillis());
    private final boolean snapshotEnabled;
    private final IAgentAtomicInteger inProcessSegmentsCounter = new AgentAtomicIntegerImpl(0);
    private final TraceContext traceContext;
    private final ICurrentTransactionContext originalCTC;

    public CurrentTransactionContext(AgentBusinessTransaction transaction, List<ComponentLink> callerComponentList,
                                     String correlatedSequenceString, boolean snapshotEnabled, TraceContext traceContext,
                                     ICurrentTransactionContext originalCTC) {
        this.transaction = transaction;
        this.callerComponentList = callerComponentList;
        this.correlatedSequenceString = correlatedSequenceString;
        this.snapshotEnabled = snapshotEnabled;
        this.traceContext = traceContext;
        this.originalCTC = originalCTC;
    }

    public ICurrentTransactionContext getOriginalCTC() { return originalCTC; }
    public AgentBusinessTransaction getTransaction() { return transaction; }
    public String getRequestGuid() { return requestGuid; }
    public List<ComponentLink> getCallerComponentList() { return callerComponentList; }
    public String getCorrelatedSequenceString() { return correlatedSequenceString; }
    public String getSkewAdjustedBeginTimestamp() { return skewAdjustedBeginTimestamp; }
    public boolean isSnapshotEnabled() { return snapshotEnabled; }
    public boolean isDevModeEnabled() { return false; }
    public IAgentAtomicInteger getInProcessSegmentsCounter() { return inProcessSegmentsCounter; }
    public TraceContext getTraceContext() { return traceContext; }
}
