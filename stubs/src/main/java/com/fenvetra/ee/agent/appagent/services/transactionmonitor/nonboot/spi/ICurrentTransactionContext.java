// Stand-in for the APM agent's transaction running on the current thread.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.List;

public interface ICurrentTransactionContext {

    ICurrentTransactionContext getOriginalCTC();

    AgentBusinessTransaction getTransaction();

    String getRequestGuid();

    List<ComponentLink> getCallerComponentList();

    String getCorrelatedSequenceString();

    String getSkewAdjustedBeginTimestamp();

    boolean isSnapshotEnabled();

    boolean isDevModeEnabled();

    IAgentAtomicInteger getInProcessSegmentsCounter();

    TraceContext getTraceContext();
}
