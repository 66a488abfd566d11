// Stand-in for the APM agent's view of a transaction continued on another thread or tier.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;

import java.util.List;

public interface ITransactionContinuationInfo {

    String getRequestGuid();

    List<ComponentLink> getCallerChain();

    String getPrimarySnapshotSequenceString();

    long getBtID();

    void setBtID(long btID);

    TraceContext getTraceContext();

    void setTraceContext(TraceContext traceContext);
}
