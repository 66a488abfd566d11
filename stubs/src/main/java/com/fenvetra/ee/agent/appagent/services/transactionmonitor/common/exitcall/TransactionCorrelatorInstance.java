// Stand-in for the APM agent's per-interceptor correlator: the header for an exit call of the
// current transaction.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public class TransactionCorrelatorInstance {

    public String getCorrelationHeader(ICurrentTransactionContext context, boolean forExitCall) {
        String sequence = context.getCorrelatedSequenceString();
        if (forExitCall) {
            sequence = (sequence == null ? "" : sequence + "|") + context.getInProcessSegmentsCounter().incrementAndGet();
        }
        return TransactionCorrelator.header(context.getRequestGuid(), context.getTransaction().getId(), sequence,
                context.getCallerComponentList());
    }
}
