// Stand-in for the APM agent's scheduler manager: one global scheduler on daemon threads
// (a JDK ScheduledThreadPoolExecutor).
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AgentSchedulerManager {

    private static final IAgentScheduledExecutorService globalScheduler = new IAgentScheduledExecutorService() {
        private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2, r -> {
            Thread t = new Thread(r, "AgentGlobalScheduler");
            t.setDaemon(true);
            return t;
        });

        public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, initialDelay, period, unit.toTimeUnit());
            return future::cancel;
        }

        public void execute(Runnable task) {
            executor.execute(task);
        }
    };

    public static IAgentScheduledExecutorService getAgentGlobalScheduler() {
        return globalScheduler;
    }
}
