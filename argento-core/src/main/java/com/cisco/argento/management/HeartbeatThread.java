/*
 * Registers the agent with a management server and then heartbeats it on a daemon thread, applying
 * any policy content and running any commands the server returns.
 * launchManagerServerHeartbeatThread performs the initial registration and then loops
 * heartbeatAndCheckPolicyFile until shutdown. That synchronized method refreshes an auth token
 * when required, asks the bootstrap handler for a server exchange, and passes the response to
 * processServerResponse. Success and failure share the lastResult flag, which decides which
 * outcomes get logged. Service-change notifications enable, disable or shut down the agent, and
 * statistics from both paths are reported by getHeartbeatStats.
 */
package com.cisco.argento.management;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * This Class is used to create a Server Heartbeat/Registration Thread to
 * schedule policy updates. This thread has different actions it takes place
 * inside of it, as where agent registration to heartbeat check and update
 * policy file as required and etc.
 */
public class HeartbeatThread implements MTAgentTenantAPI.TenantNotifyServiceChangeInterface {

    /**
     * Performs the actual server exchange and holds the registration time used to force the first
     * update.
     */
    private final BootstrapLoadHandler bootstrapHandler;
    /**
     * Directory that received policy files are written to, joined with the policy file name in
     * processServerResponse.
     */
    private final String updatedConfigDir;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final HandlerUtils handlerUtils;
    private final AuthUtilities authUtilities;
    private final EventUtils eventUtils;
    private final EventProcessor eventProcessor;
    /**
     * Incremented once per applied policy update, and only after
     * updateDynamicPolicyFileFromMgmtServer returns without throwing.
     */
    public long updatedFiles;
    /**
     * Whether the previous exchange succeeded. It starts false, so the first successful heartbeat
     * is logged, and a heartbeat error is logged only when this was true.
     */
    private boolean lastResult = false;
    /**
     * heartbeats counts exchanges that got past the token refresh; heartbeatErrors counts
     * exceptions caught during an exchange.
     */
    private long heartbeats, heartbeatErrors;
    @Getter
    private String lastError;
    /**
     * Total number of server-requested commands, across all responses.
     */
    private long commandsToExecute;
    /**
     * Searched for inside the stack trace of a failed exchange to decide whether root-cause hints
     * are appended to the error log.
     */
    private final String BACKEND_FAILURE_MSG = "Backend failed with error: UNKNOWN: record not found";
    @Getter
    private List<String> nextRequestResponse = new ArrayList<String>();
    /**
     * True only after a DISABLED notice turned off a started, enabled agent, so a later ENABLED
     * re-enables only an agent this service disabled.
     */
    private boolean wasAgentHotDisabled = false;
    @Getter
    private String lastNotifyServiceChange = null;

    /**
     * Collaborators come from the container, and the instance registers itself for service-change
     * callbacks, so notifyServiceChange can be called once construction finishes.
     */
    public HeartbeatThread(BootstrapLoadHandler bootstrapHandler, String updatedConfigDir) {
        super();
        this.bootstrapHandler = bootstrapHandler;
        this.updatedConfigDir = updatedConfigDir;
        mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
        handlerUtils = ArgentoPicoContainer.getInstance(HandlerUtils.class);
        authUtilities = ArgentoPicoContainer.getInstance(AuthUtilities.class);
        eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
        eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
        mtAgentTenantAPI.addNotifyServiceChange(this);
    }

    /**
     * Builds a multi-line diagnostic report from the current policy, registration state and
     * counters. getWhenRegistered is divided by 1000 so it prints as seconds, and the report
     * includes the decrypted policy as both JSON and YAML.
     */
    public String getHeartbeatStats() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("\nAgent Policy Version: " + AgentPolicy.getPolicy().getVersion());
        sbuf.append("\nAgent Policy Instance: " + AgentPolicy.class + "@"
                + Long.toHexString(AgentPolicy.getPolicy().hashCode()));
        sbuf.append("\nAgent Policy Update Duration: " + AgentPolicy.getLastPolicyUpdateTime() + " ms");
        sbuf.append("\nAgent Registered: " + bootstrapHandler.isRegistered());
        sbuf.append("\nAgent Registered Time: " + (bootstrapHandler.getWhenRegistered() / 1000)
                + " seconds after startup");
        sbuf.append("\nAgent UUID: " + BootstrapLoadHandler.getNodeUUID());
        sbuf.append("\nAgent Runtime Blocking Enabled: " + AgentPolicy.isArgentoAllowBlockingRuntime());
        sbuf.append("\nAgent Property Blocking Enabled: " + (!AgentPolicy.isDoNotAllowBlockingOnThisPolicy()));
        sbuf.append("\nHeartbeats: " + heartbeats);
        sbuf.append("\nHeartbeatThread Policy Update Errors: " + heartbeatErrors);
        sbuf.append("\nHeartbeatThread Policy Updates: " + updatedFiles);
        sbuf.append("\nHeartbeatThread Requested Commands to Execute: " + commandsToExecute);
        sbuf.append("\nHeartbeatThread Last Heartbeat Error: " + lastError);
        sbuf.append("\nHeartbeatThread Management Server: " + AgentPolicy.getPolicy().getSendRegistrationMgmtServiceURL());
        sbuf.append("\nHeartbeatThread Rate: " + AgentPolicy.getPolicy().getManagementServerHeartbeatSec() + " ");
        sbuf.append("\n\nLast Policy Content Json===> \n" + AgentPolicy.getPolicy().getDecryptedConfigStringJson() + " ");
        sbuf.append("\n\nLast Policy Content Yaml===> \n " + AgentPolicy.getPolicy().getDecryptedConfigStringYaml() + " ");
        return sbuf.toString();
    }

    /**
     * Runs registration on a separate daemon thread after waitForSeconds seconds. An interrupted
     * sleep is swallowed, so registration then simply happens early.
     */
    private void delayedRegistrationForJBoss(final String replicatorName, final String policyFile,
            final String serverURL, final int waitForSeconds)
    {
        Thread t = new Thread("Cisco-Argento-Delayed-For-JBoss") {
            public void run() {
                try {
                    Thread.sleep(waitForSeconds * 1000);
                } catch (Exception e) {
                }
                initialRegistration(replicatorName, policyFile, serverURL);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * JBoss is detected only by the presence of the JBOSS_HOME environment variable.
     */
    private boolean isJboss() {
        return System.getenv("JBOSS_HOME") != null;
    }

    /**
     * For a null replicatorName, registration runs before the loop thread starts: on the caller's
     * thread, or on a delayed thread under JBoss. For a named replicator it runs inside the loop
     * thread. The heartbeat loop then starts after heartbeatStartSec seconds.
     */
    public void launchManagerServerHeartbeatThread(final String replicatorName, final String policyFile,
            final String serverURL, final long heartbeatSec, final long heartbeatStartSec)
    {
        // The else belongs to the inner if, so the JBoss delay applies only when replicatorName is
        // null. Any named replicator skips this block entirely.
        if (replicatorName == null)
            if (!isJboss())
                initialRegistration(replicatorName, policyFile, serverURL);
            else {
                // Defaults to 30 seconds. A non-numeric property value makes parseInt throw, and
                // the exception leaves this method before any thread starts.
                int waitForSeconds = Integer
                        .parseInt(MTAgentTenantAPI.getProperty("argento.wait.on.jboss.init.sec", "30"));
                mtAgentTenantAPI.log("Detecting this is JBoss, will delay registration " + waitForSeconds
                        + " seconds to let JBoss init LogManager...");
                delayedRegistrationForJBoss(replicatorName, policyFile, serverURL, waitForSeconds);
            }
        // For example, replicator "r1" gives the thread name
        // Cisco-Argento-Registration-Thread-Replication-r1.
        String threadName = (replicatorName == null ? "Registration-And-Heartbeat-Thread"
                : "Registration-Thread-Replication-" + replicatorName);
        Thread t = new Thread("Cisco-Argento-" + threadName) {
            public void run() {
                // The replicator name is thread-local, so it must be set on this thread before
                // registration and every later heartbeat runs here.
                if (replicatorName != null) {
                    BootstrapLoadHandler.setThreadLocalReplicatorName(replicatorName);
                    initialRegistration(replicatorName, policyFile, serverURL);
                }
                mtAgentTenantAPI.log("Management Server HeartbeatThread Thread will start in " + heartbeatStartSec
                        + " seconds, and update every " + heartbeatSec + " seconds...");
                try {
                    // A delay of heartbeatStartSec 60 sleeps 60000 ms. Under JBoss the delayed
                    // registration may run during this wait.
                    Thread.sleep(heartbeatStartSec * 1000);
                } catch (Exception e) {
                }
                mtAgentTenantAPI.log("Management Server HeartbeatThread Thread started...Application: "
                        + BootstrapLoadHandler.getAppdAppName() + "  Tier: "
                        + BootstrapLoadHandler.getAppdTierName() + "  Node: "
                        + BootstrapLoadHandler.getAppdNodeName() + "  UUID: "
                        + BootstrapLoadHandler.getNodeUUID());

                // Printed once, before the loop starts, if the agent has not been started yet.
                if (!mtAgentTenantAPI.isAgentStarted()) {
                    mtAgentTenantAPI.log(
                            "*****************************************************************************************************************************");
                    mtAgentTenantAPI.log(
                            "The Agent is currently not started and waiting for a valid registration and or security enabled by the Argento Controller !!!");
                    mtAgentTenantAPI
                            .log(ArgentoPicoContainer.getInstance(DiagnosticsServer.class).showConnectivity()
                                    .replace("<br>", "\n"));
                    mtAgentTenantAPI.log(
                            "*****************************************************************************************************************************");
                }
                // Each pass does one heartbeat and then sleeps heartbeatSec, so the real period is
                // heartbeatSec plus the time the exchange takes.
                while (!mtAgentTenantAPI.isShutdown()) {
                    heartbeatAndCheckPolicyFile(replicatorName, true, policyFile, serverURL);
                    try {
                        Thread.sleep(heartbeatSec * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        mtAgentTenantAPI.log("Management Server HeartbeatThread Thread is launched...");
    }

    /**
     * Same exchange as a heartbeat but with isHeartbeat false, so any failure is always logged and
     * the registration messages are used instead.
     */
    private void initialRegistration(String replicatorName, String policyFile, String serverURL) {
        mtAgentTenantAPI
                .log(">>> Doing initial Management Server Registration and updating Policy File...server is "
                        + serverURL);
        heartbeatAndCheckPolicyFile(replicatorName, false, policyFile, serverURL);
        mtAgentTenantAPI.log(">>> Done doing initial Management Server Registration...");
        mtAgentTenantAPI.log(
                "Now launching Management Server HeartbeatThread Thread...no heartbeats till Agent completely initted");
    }

    /**
     * Synchronized so a delayed JBoss registration and the heartbeat loop never exchange with the
     * server at the same time or race on the counters.
     */
    private synchronized void heartbeatAndCheckPolicyFile(String replicatorName, boolean isHeartbeat, String policyFile,
            String serverURL) {
        try {

            // If the token refresh fails, the method returns quietly. No heartbeat is counted, no
            // error is recorded, and lastResult is unchanged.
            if (AgentPolicy.getPolicy().isManagementServerIsAuthService()) {
                if (authUtilities.refreshToken()) {
                    // Do nothing basiclly
                } else
                    return; // did not get a refresh token, nothing else to do
            }
            heartbeats++;
            // Forces a policy update while getWhenRegistered is still zero, treated as not yet
            // registered.
            boolean doForceUpdate = bootstrapHandler.getWhenRegistered() == 0;
            ManagementResponse serverResponse = bootstrapHandler.updatePolicyFromManagementServer(
                    isHeartbeat, serverURL, updatedConfigDir, policyFile, System.currentTimeMillis(),
                    doForceUpdate);
            processServerResponse(isHeartbeat, serverResponse, serverURL, policyFile, replicatorName);
        } catch (Exception e) {
            heartbeatErrors++;
            lastError = e.toString();
            // Registration failures are always logged. A heartbeat failure is logged only right
            // after a success, so repeated failing heartbeats produce a single log entry.
            if (!isHeartbeat || lastResult) {
                String errorWithStack = mtAgentTenantAPI.getStackTrace(e);
                // Only for Backend failures where errors belong to mgmt server side.
                if (errorWithStack.contains(BACKEND_FAILURE_MSG)) {
                    String nodeTierInfo = "(" + BootstrapLoadHandler.getAppdNodeName() + "/"
                            + BootstrapLoadHandler.getAppdTierName() + "/"
                            + BootstrapLoadHandler.getAppdAppName() + ")";
                    // The registration flag comes from the reflection chain named agentRegistered
                    // and is only used in the hint text.
                    Boolean isRegistered = (Boolean) mtAgentTenantAPI
                            .executeReflectionChain("agentRegistered", new StringBuilder());

                    errorWithStack += "\nNOTE: The root cause could be on these:  "
                            + "1) Incorrect Node/Tier/Application information " + nodeTierInfo + " "
                            + "2) If a new node sometimes it takes a few minutes to show up in Metadata "
                            + "3) The APM Agent might not registered, is registered: " + isRegistered
                            + "\n";
                }

                mtAgentTenantAPI.logError("Unable to complete " + (isHeartbeat ? "heartbeat" : "registration")
                        + " on policy file " + policyFile + " from the Management Server " + serverURL
                        + ", Error: " + errorWithStack);
            }
            // Cleared on every failure, so the next success logs a "Successful heartbeat" line
            // again.
            lastResult = false;
        }
    }

    /**
     * Commands run before the is_error check, so they execute even in an error response. The
     * thrown exception is counted and logged by heartbeatAndCheckPolicyFile.
     */
    public void processServerResponse(boolean isHeartbeat, ManagementResponse serverResponse, String serverURL,
            String policyFile, String replicatorName) throws Exception
    {
        if (serverResponse.request_commands != null)
            setRequestResponse(serverResponse);
        if (serverResponse.is_error)
            throw new Exception("ERROR from Controller Response: " + serverResponse.response);
        if (!isHeartbeat)
            mtAgentTenantAPI.log("Initial registration with the Management server " + serverURL
                    + ", checking policy file " + policyFile + ", will update content: "
                    + serverResponse.has_policy_content);
        // The content goes through a fresh policy object into updatedConfigDir/policyFile. If that
        // update throws, updatedFiles is not incremented and lastResult stays unchanged here.
        if (serverResponse.has_policy_content) {
            mtAgentTenantAPI.log("Policy update from Management server of policy file " + policyFile
                    + " to directory " + updatedConfigDir);
            AgentPolicy newAgentPolicy = AgentPolicy.getNewPolicy();
            newAgentPolicy.updateDynamicPolicyFileFromMgmtServer(replicatorName, isHeartbeat,
                    serverResponse.policy_file_content, updatedConfigDir + File.separator + policyFile);
            updatedFiles++;
        } else if (!isHeartbeat)
            mtAgentTenantAPI.log("Warning: No download from the Management server " + serverURL
                    + ",for policy file " + policyFile + " as requested by registration...");
        // Logged only on the first success after startup or after a failure, because lastResult is
        // still false at that point.
        if (isHeartbeat && !lastResult)
            mtAgentTenantAPI.log("Successful heartbeat to the Management server " + serverURL + "...");
        lastResult = true;
    }

    /**
     * Each command is handed to the diagnostics server one at a time, and this method waits for
     * its response before recording it and moving on.
     */
    private void setRequestResponse(ManagementResponse serverResponse) {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("The following commands are requested to be executed: ");
        for (String command : serverResponse.request_commands) {
            commandsToExecute++;
            sbuf.append("\n" + command);
            String response = ArgentoPicoContainer.getInstance(DiagnosticsServer.class)
                    .processInternalMessage(command);
            nextRequestResponse.add(command + "=" + response);
        }
        mtAgentTenantAPI.log(sbuf.toString());
    }

    /**
     * Only DISABLED, ENABLED and STOP act; any other text is just stored. During unit testing the
     * flags still change, but the agent state does not.
     */
    @Override
    public void notifyServiceChange(String change) {
        // Notification is received from Server side when Service is disabled or enabled
        // or STOP
        // Set accordingly
        lastNotifyServiceChange = change;
        // Acts only when the agent is both started and enabled, so a disable of an idle agent
        // leaves wasAgentHotDisabled false.
        if (change.equals("DISABLED")) {
            if (mtAgentTenantAPI.isAgentStarted() && mtAgentTenantAPI.isAgentEnabled()) {
                wasAgentHotDisabled = true;
                if (!mtAgentTenantAPI.isUnitTesting())
                    setAgentEnabled(false, "Dynamic Service requesting hot disabled...");
            }
        } else if (change.equals("ENABLED")) {
            // ENABLED clears wasAgentHotDisabled, so an agent disabled later by other means stays
            // disabled.
            if (!mtAgentTenantAPI.isAgentEnabled() && wasAgentHotDisabled
                    && !mtAgentTenantAPI.isUnitTesting())
                setAgentEnabled(true, "Dynamic Service requesting hot enabled...");
            // Cleared even when nothing was re-enabled, so one ENABLED consumes the hot-disable
            // marker.
            wasAgentHotDisabled = false;
        } else if (change.equals("STOP"))
            if (!mtAgentTenantAPI.isUnitTesting())
                mtAgentTenantAPI.fullShutdown("Dynamic Service requesting full shutdown");
    }

    public boolean isAgentEnabled() {
        return mtAgentTenantAPI.isAgentEnabled();
    }

    /**
     * Returns true when something changed. Enabling an agent that is not started only starts it
     * and skips enableDisableAgent. Asking for the state the agent already has returns false.
     */
    public boolean setAgentEnabled(boolean enabled, String reason) {
        if (!mtAgentTenantAPI.isAgentStarted() && enabled) {
            mtAgentTenantAPI.setAgentStarted(true,
                    "setAgentEnabled calling setAgentStarted, reason: " + reason);
            return true;
        }
        if (isAgentEnabled() == enabled)
            return false; // no op
        enableDisableAgent(enabled, reason);
        return true;
    }

    /**
     * Order matters: the optional security manager is switched first, then the tenant flag, then
     * global events and the event-processor threads. getInstanceNoException may return null, which
     * is why the security manager is checked before use.
     */
    private void enableDisableAgent(boolean enabled, String reason) {
        mtAgentTenantAPI.log(">>>>>> Argento Agent is now being " + (enabled ? "Enabled" : "Disabled")
                + " and the reason is: " + reason);
        SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer
                .getInstanceNoException(SecurityManagerLoadHandler.class);
        if (securityManagerLoadHandler != null)
            securityManagerLoadHandler.enableOrDisableMySecurityManager(enabled);
        mtAgentTenantAPI.setAgentEnabled(enabled, reason);
        if (enabled) {
            eventUtils.enableEventsGlobal();
            eventProcessor.restart();
        } else {
            eventUtils.disableEventsGlobal();
            eventProcessor.shutdownEventProcessorThreads();
        }
    }
}
