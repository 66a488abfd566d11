// Stand-in for the APM agent's transaction monitoring service: the current transaction is kept per
// thread, and this tier's component id comes from the system property "fenvetra.component.id".
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

public class TransactionMonitoringService {

    private static final ThreadLocal<ICurrentTransactionContext> currentTransaction = new ThreadLocal<ICurrentTransactionContext>();

    private static final ITransactionMonitor transactionMonitor = new ITransactionMonitor() {
        public ICurrentTransactionContext getCurrentTransaction() {
            return currentTransaction.get();
        }

        public IConfigurationChannel getConfigChannel() {
            return () -> Long.getLong("fenvetra.component.id", 0L);
        }
    };

    public static ITransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public static void setCurrentTransaction(ICurrentTransactionContext ctc) {
        if (ctc == null) {
            currentTransaction.remove();
        } else {
            currentTransaction.set(ctc);
        }
    }
}
