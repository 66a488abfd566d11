/*
 * Keeps one cleanup-capable context per thread in a concurrent map and makes sure a context
 * leaving the map gets its anteMortemCleanup call. Saving over an existing entry, explicit
 * removal, clearing and the scheduled sweep all hand the evicted context to dispose. The
 * constructor registers the instance with the global scheduler, so run sweeps the map every 60
 * seconds and drops contexts whose threads are no longer alive.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadMapContainer<T extends AnteMortemCleanable> implements IAgentRunnable {
    private final IADLogger logger;
    /**
     * Seconds between sweeps, also used as the initial delay, so the first purge runs one minute
     * after construction.
     */
    private static final long MONITOR_FREQUENCY = 60L;
    private final Map<Thread, T> map;

    public ThreadMapContainer(IADLogger logger, IAgentSchedulerManager schedulerManager) {
        this.logger = logger;
        this.map = new ConcurrentHashMap<Thread, T>();
        schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this, MONITOR_FREQUENCY, MONITOR_FREQUENCY, AgentTimeUnit.SECONDS);
    }

    public void saveContextForThread(Thread thread, T context) {
        // put returns the context being replaced, so a second save for the same thread cleans up
        // the earlier context instead of dropping it silently.
        T removedVal = this.map.put(thread, context);
        if (removedVal != null) {
            this.logger.info("Multiple contexts for " + thread.getName());
            this.dispose(thread, removedVal);
        }
    }

    public T retrieveContextForThread(Thread thread) {
        return this.map.get(thread);
    }

    public void removeContextForThread(Thread thread) {
        T val = this.map.remove(thread);
        if (val != null) {
            this.dispose(thread, val);
        }
    }

    @Override
    public void run() {
        this.logger.debug("Purging dead entries");
        this.purgeDeadEntries();
    }

    private void purgeDeadEntries() {
        Iterator<Thread> it = this.map.keySet().iterator();
        while (it.hasNext()) {
            Thread thread = it.next();
            // Contexts of live threads stay in the map; only threads that have terminated are
            // cleaned up here.
            if (thread.isAlive()) continue;
            T val = this.map.get(thread);
            this.dispose(thread, val);
            // Removing through the iterator is allowed on a ConcurrentHashMap key set, whose
            // iterators do not throw ConcurrentModificationException when the map changes
            // meanwhile.
            it.remove();
        }
    }

    public void clear() {
        Iterator<Thread> it = this.map.keySet().iterator();
        while (it.hasNext()) {
            Thread thread = it.next();
            // Removing by key hands back exactly the context taken out, so a context saved
            // meanwhile is either cleaned up here or stays in the map.
            T val = this.map.remove(thread);
            if (val != null) {
                this.dispose(thread, val);
            }
        }
    }

    private void dispose(Thread thread, AnteMortemCleanable val) {
        this.logger.debugParams("Cleaning up context for thread {}", new Object[]{thread.getName()});
        // Cleanup failures are logged and swallowed, so one failing context does not stop a purge
        // or clear loop from reaching the remaining entries.
        try {
            val.anteMortemCleanup();
        }
        catch (Exception e) {
            this.logger.warn("Exception while cleaning up context for " + thread.getName());
        }
    }
}
