/*
 * Holds one Multi-Tenant Agent state per JVM: the lifecycle flags, home and instance folders, a
 * cached host name, the launching adaptor, threads held until start, tenant service-change
 * listeners and named override objects. The flags are volatile so they can be read without a lock,
 * while changes other threads wait on are made under the object's monitor followed by notifyAll.
 * Calling setAgentStarted(true) starts every thread deferred by
 * waitOnAgentStartBeforeStartingThread, and fullShutdown releases anyone blocked in
 * waitOnAgentEnabled. The debug and logging switches are read from properties on every call rather
 * than stored.
 */
package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Multi-Tenant Agent's state: started, enabled, initted and shutdown, its home and instance
 * directories, and the threads and listeners waiting on it. One per JVM.
 */
public class Controller {

    /**
     * Created eagerly when the class initializes, so getController never returns null.
     */
    private static final Controller controller = new Controller();

    /**
     * Volatile so readers without the lock see the latest value; enabled starts true, the others
     * false.
     */
    private volatile boolean agentStarted = false;
    private volatile boolean agentEnabled = true;
    private volatile boolean agentInitted = false;
    private volatile boolean shutdown = false;

    private String agentHome;
    private String instanceDir;
    private String hostName;
    private volatile Object adaptor;

    /**
     * Guarded by this object's monitor; a plain list is enough because every access holds the
     * lock.
     */
    private final List<Thread> threadsWaitingOnStart = new ArrayList<Thread>();
    /**
     * Copy-on-write so notifyServiceChange can iterate while a tenant adds a listener, without a
     * ConcurrentModificationException.
     */
    private final List<MTAgentTenantAPI.TenantNotifyServiceChangeInterface> serviceChangeListeners = new CopyOnWriteArrayList<MTAgentTenantAPI.TenantNotifyServiceChangeInterface>();
    /**
     * A ConcurrentHashMap rejects null keys and values, so neither a name nor an object may be
     * null.
     */
    private final Map<String, Object> returnBackOverrideObjects = new ConcurrentHashMap<String, Object>();

    public static Controller getController() {

        return controller;
    }

    /**
     * This agent runs as the agent itself, never as a Replicator copy.
     */
    public boolean isReplicator() {

        return false;
    }

    public boolean isUnitTesting() {

        // Only the exact string "true" turns a switch on; "TRUE", "yes" or no value at all mean
        // false.
        return BootUtils.getProperty("multi.tenant.agent.unit.testing", "false").equals("true");
    }

    public boolean isAllowDetailedLogging() {

        return BootUtils.getProperty("multi.tenant.agent.allow.detailed.logging", "false").equals("true");
    }

    public boolean isLogToStdout() {

        return BootUtils.getProperty("multi.tenant.agent.log.to.stdout", "false").equals("true");
    }

    public boolean isDebug() {

        return BootUtils.getProperty("multi.tenant.agent.debug", "false").equals("true");
    }

    public boolean doTiming() {

        return BootUtils.getProperty("multi.tenant.agent.do.timing", "false").equals("true");
    }

    public String getFileTimeStamp() {

        // A new formatter each call, since SimpleDateFormat is not thread-safe; the pattern uses
        // dots instead of colons so the stamp fits in file names.
        return new SimpleDateFormat("MM-dd-yyyy-HH.mm.ss").format(new Date());
    }

    public synchronized String getHostName() {

        // Looked up once and cached, the fallback included, so a failed lookup is not retried;
        // synchronized so concurrent callers look up only once.
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostName = "unknown-host";
            }
        }
        return hostName;
    }

    public String getAgentHome() {

        return agentHome;
    }

    public void setAgentHome(String agentHome) {

        this.agentHome = agentHome;
    }

    public String getInstanceDir() {

        return instanceDir;
    }

    public void setInstanceDir(String instanceDir) {

        this.instanceDir = instanceDir;
    }

    public boolean isAgentStarted() {

        return agentStarted;
    }

    /**
     * Starting the agent starts every thread that was waiting on it.
     */
    public void setAgentStarted(boolean started, String reason) {

        List<Thread> toStart = new ArrayList<Thread>();
        // Threads are moved to a local list under the lock and started after it, so neither
        // logging nor Thread.start runs while holding the monitor.
        synchronized (this) {
            agentStarted = started;
            // Setting started to false keeps any queued threads waiting.
            if (started) {
                toStart.addAll(threadsWaitingOnStart);
                threadsWaitingOnStart.clear();
            }
            notifyAll();
        }
        Logger.getLogger().log("Multi-Tenant Agent started: " + started + ", reason: " + reason);
        for (Thread t : toStart) {
            t.start();
        }
    }

    /**
     * Starts the thread now if the agent has started, otherwise once it starts.
     */
    public void waitOnAgentStartBeforeStartingThread(Thread t, String reason) {

        synchronized (this) {
            // The check and the add share the lock used by setAgentStarted, so a thread cannot be
            // queued after the list was drained and then never start.
            if (!agentStarted) {
                Logger.getLogger().log("Thread " + t.getName() + " waits on agent start: " + reason);
                threadsWaitingOnStart.add(t);
                return;
            }
        }
        t.start();
    }

    public boolean isAgentEnabled() {

        return agentEnabled;
    }

    public synchronized void setAgentEnabled(boolean enabled, String reason) {

        agentEnabled = enabled;
        notifyAll();
        Logger.getLogger().log("Multi-Tenant Agent enabled: " + enabled + ", reason: " + reason);
    }

    /**
     * Blocks until the agent is enabled or shut down.
     */
    public synchronized void waitOnAgentEnabled(String reason) throws InterruptedException {

        // Returns at once if already enabled or shut down; otherwise it rechecks at least once a
        // second even with no notify, and an interrupt ends the wait with InterruptedException.
        while (!agentEnabled && !shutdown) {
            Logger.getLogger().log("Waiting on agent enabled: " + reason);
            wait(1000);
        }
    }

    public boolean isAgentInitted() {

        return agentInitted;
    }

    public void setAgentInitted(boolean agentInitted) {

        // A volatile write without the lock; nothing waits on this flag.
        this.agentInitted = agentInitted;
    }

    public boolean isShutdown() {

        return shutdown;
    }

    /**
     * After a full shutdown no method handler runs again and waiting threads are released.
     */
    public synchronized void fullShutdown(String reason) {

        shutdown = true;
        // Clearing enabled too means later isAgentEnabled checks fail, while the shutdown flag
        // lets waitOnAgentEnabled return.
        agentEnabled = false;
        notifyAll();
        Logger.getLogger().log("Multi-Tenant Agent full shutdown, reason: " + reason);
    }

    public void addNotifyServiceChange(MTAgentTenantAPI.TenantNotifyServiceChangeInterface listener) {

        serviceChangeListeners.add(listener);
    }

    /**
     * Hands a service change from the host (DISABLED, ENABLED or STOP) to every tenant's listener.
     */
    public void notifyServiceChange(String change) {

        Logger.getLogger().log("Service change from the host: " + change);
        // Iterates a snapshot; a listener's exception stops the loop and reaches the caller.
        for (MTAgentTenantAPI.TenantNotifyServiceChangeInterface listener : serviceChangeListeners) {
            listener.notifyServiceChange(change);
        }
    }

    /**
     * The adaptor that launched this agent; a dynamic service started again reaches its
     * one-shot launch through it.
     */
    public Object getAdaptor() {

        return adaptor;
    }

    public void setAdaptor(Object adaptor) {

        this.adaptor = adaptor;
    }

    public void setReturnBackOverrideObject(String name, Object object) {

        returnBackOverrideObjects.put(name, object);
    }

    public Object getReturnBackOverrideObject(String name) {

        return returnBackOverrideObjects.get(name);
    }
}
