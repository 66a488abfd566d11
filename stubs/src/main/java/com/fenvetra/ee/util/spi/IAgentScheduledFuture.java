// Stand-in for the APM agent's scheduled future.
package com.fenvetra.ee.util.spi;

public interface IAgentScheduledFuture {

    boolean cancel(boolean mayInterruptIfRunning);
}
