/*
 * Checks that ThreadMapContainer calls anteMortemCleanup on a thread's context whenever the
 * context leaves the map: when it is replaced, removed, swept after its thread has died, or
 * cleared. The inline scheduler keeps the periodic task in sweep, so the test can run a sweep by
 * hand instead of waiting for a timer.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.log4j.*;
import com.fenvetra.ee.util.javaspecific.threads.*;
import com.fenvetra.ee.util.spi.*;
import org.junit.jupiter.api.*;

import static org.junit.jupiter.api.Assertions.*;

class ThreadMapContainerTest {

    /**
     * Counts cleanup calls; a failing context throws only after counting, so the test can see that
     * cleanup was reached.
     */
    static class Context implements AnteMortemCleanable {
        int cleanups;
        final boolean failing;

        Context(boolean failing) {
            this.failing = failing;
        }

        public void anteMortemCleanup() {
            cleanups++;
            if (failing) {
                throw new IllegalStateException("cleanup failed");
            }
        }
    }

    Runnable sweep;

    @Test
    void cleansUpReplacedRemovedDeadAndClearedContexts() throws Exception {
        IAgentScheduledExecutorService scheduler = new IAgentScheduledExecutorService() {
            public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
                sweep = task;
                // The returned future accepts the interrupt flag and reports true.
                return mayInterrupt -> true;
            }

            public void execute(Runnable task) {
            }
        };
        ThreadMapContainer<Context> container = new ThreadMapContainer<Context>(ADLoggerFactory.getLogger("test"), () -> scheduler);
        Thread me = Thread.currentThread();
        Context first = new Context(false), second = new Context(false), dead = new Context(true);

        container.saveContextForThread(me, first);
        container.saveContextForThread(me, second);
        assertEquals(1, first.cleanups);
        assertSame(second, container.retrieveContextForThread(me));

        // Started and joined, this thread is dead before the sweep runs, so its context is cleaned
        // and dropped even though its cleanup throws, while the live thread's context stays.
        Thread finished = new Thread(() -> { });
        finished.start();
        finished.join();
        container.saveContextForThread(finished, dead);
        sweep.run();
        assertEquals(1, dead.cleanups);
        assertNull(container.retrieveContextForThread(finished));
        assertSame(second, container.retrieveContextForThread(me));

        // Removing the current thread's context is expected to run its cleanup once.
        container.removeContextForThread(me);
        assertEquals(1, second.cleanups);
        container.saveContextForThread(me, first);
        // clear is expected to clean every remaining context, which brings first to 2 cleanups.
        container.clear();
        assertEquals(2, first.cleanups);
        assertNull(container.retrieveContextForThread(me));
    }
}
