// Stand-in for the APM agent's transaction monitor.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

public interface ITransactionMonitor {

    ICurrentTransactionContext getCurrentTransaction();

    IConfigurationChannel getConfigChannel();
}
