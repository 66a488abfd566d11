// Stand-in for the APM agent's scheduler manager interface.
package com.fenvetra.ee.agent.configuration.spi;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public interface IAgentSchedulerManager {

    IAgentScheduledExecutorService getAgentGlobalScheduler();
}
