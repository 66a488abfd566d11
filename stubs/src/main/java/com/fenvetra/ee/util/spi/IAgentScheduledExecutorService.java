// Stand-in for the APM agent's scheduled executor.
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public interface IAgentScheduledExecutorService {

    IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit);

    void execute(Runnable task);
}
