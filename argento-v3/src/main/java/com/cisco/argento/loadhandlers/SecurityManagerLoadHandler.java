/*
 * Decides at agent load whether to install the agent's own security manager, only watch one the
 * application already set, or do neither, and then carries out that choice. initHandler reads the
 * settings through shouldStartSecurityManagerOnInit and shuts the agent down if a manager is
 * already set but is not being instrumented. Otherwise it starts a daemon thread that waits for
 * the policy's start time, agent enablement and optionally the first transaction, then launches
 * unless the running Spring Boot jar is at risk. Launching installs the manager, or registers it
 * as an override object from Java 18 on, swaps in a policy that grants every permission and starts
 * a watcher thread that puts the manager back if it is replaced. enableOrDisableMySecurityManager
 * toggles that state later under the same lock the watcher takes.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import lombok.Getter;

public class SecurityManagerLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {

    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final HandlerUtils handlerUtils;

    private boolean isJMXInitted = false;

    private String agentCodeBasePrefix = null;

    /**
     * Looked up from the container in initHandler, so it stays null until then.
     */
    @Getter
    private AgentSecurityManager agentSecurityManager = null;
    /**
     * Whatever System.getSecurityManager returned when initHandler ran its existence check; null
     * if none was set.
     */
    @Getter
    private SecurityManager customersSecurityManager = null;
    /**
     * Policy in force just before the grant-everything policy was set;
     * enableOrDisableMySecurityManager restores it on disable. Null until the first launch.
     */
    @Getter
    private Policy originalPolicy = null;

    private Properties props;

    /**
     * instrumentingASecurityManager is true only when the handler property is true and a manager
     * is already set. Both flags keep their false defaults in vulnerability-assessment-only mode.
     */
    @Getter
    private boolean instrumentingASecurityManager = false, canStartSecurityManager = false;

    /**
     * Counts permission checks answered by the replacement policy; while it is zero the next check
     * also logs its stack.
     */
    @Getter
    private long didDirectCalls;

    /**
     * Volatile because the launch thread, the watcher thread and callers of the enable method all
     * read or write these flags.
     */
    @Getter
    private volatile boolean securityManagerEnabled,
            initted;

    public static final String USE_SECURITY_MANAGER_HANDLER_PROPERTY = "argento.use.security.manager.handler";
    public static final String USE_SECURITY_MANAGER_ENABLER_HANDLER_PROPERTY = "argento.use.security.manager.enabler.handler";
    public static final String NO_SECURITY_MANAGER_PROPERTY = "argento.no.security.manager";
    /**
     * Key under which the agent manager is handed to setReturnBackOverrideObject when the security
     * manager is deprecated.
     */
    public static final String RETURN_BACK_OVERRIDE_SEC_MGR_NAME = "sm";
    /**
     * Java major version from which launching registers an override object instead of calling
     * System.setSecurityManager.
     */
    public static final int SECURITY_MANAGER_DEPRECATED_VERSION = 18;

    /**
     * Watcher sleep between checks; halved while unit testing.
     */
    private final long CHECK_SECURITY_MANAGER_MS = 5000L;

    /**
     * doAllowAsSecurityManager is the negation of the no-security-manager property and also gates
     * later enable or disable calls.
     */
    private boolean doInstrumentSecurityManager, doAllowAsSecurityManager;

    @Getter
    private boolean isSecurityManagerDeprecated;

    /**
     * Indexes into the parsed version array used by isVersionAtRisk.
     */
    private final int MAJOR=0;
    private final int MINOR=1;
    private final int RELEASE=2;

    public SecurityManagerLoadHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, HandlerUtils handlerUtils) {

        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
        this.handlerUtils = handlerUtils;

        // Events are switched off for this thread while the agent-home URL is built and switched
        // back on afterwards; a failure is only logged and leaves the prefix null.
        eventUtils.disableEventsForThread();

        try {
            agentCodeBasePrefix = new File(mtAgentTenantAPI.getAgentHome()).toURI().toURL().toString();
        } catch (Exception e) {
            mtAgentTenantAPI.logError("Could not initialize Handler SecurityManagerLoadHandler:" + mtAgentTenantAPI.getStackTrace(e));
        }

        eventUtils.enableEventsForThread();

    }

    /**
     * Returns true only when not in assessment-only mode, the own manager is allowed and enabled
     * by policy, and no existing manager is being instrumented. Example: handler property true
     * with a manager already set makes instrumentingASecurityManager true, so the result is false.
     */
    public boolean shouldStartSecurityManagerOnInit(){

        //if we are not in vulnerability mode, then initialize the settings for the security manager
        if(!AgentPolicy.isArgentoVulnerabilityAssessmentOnly()) {
            doInstrumentSecurityManager = MTAgentTenantAPI.getProperty(USE_SECURITY_MANAGER_HANDLER_PROPERTY, "false").equalsIgnoreCase("true");

            //whether we want to start our own security manager or not
            doAllowAsSecurityManager = !MTAgentTenantAPI.getProperty(NO_SECURITY_MANAGER_PROPERTY, "false").equalsIgnoreCase("true");

            //because you cant replace a security manager already running, we need to know if there already is one
            instrumentingASecurityManager = doInstrumentSecurityManager && System.getSecurityManager() != null;

            //determine if we can even start the security manager or not
            canStartSecurityManager = doAllowAsSecurityManager && AgentPolicy.getPolicy().isEnableSecurityManager();
        }

        //if we are instrumenting a security manager, don't start our own, if we cant start it, then don't start it
        return !instrumentingASecurityManager && canStartSecurityManager;

    }

    // Names the agent's security manager stats use
    public SecurityManager getOriginalSecurityManager() { return customersSecurityManager; }
    /**
     * True whenever no existing manager is instrumented, even if the agent's manager never
     * launched.
     */
    public boolean isIAmSecurityManager() { return !instrumentingASecurityManager; }

    @Override
    public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation instrumentation) {

        super.initHandler(handlerName, agentHome, agentArgs, instrumentation);

        agentSecurityManager = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);

        // Must run before the existence check below, because that check reads
        // instrumentingASecurityManager set here.
        final boolean doStartAsSecurityManager = shouldStartSecurityManagerOnInit();

        //check settings to see if our setting sec. manager will work
        if (!checkSecurityManagerSettingsToSeeIfManagerAlreadyExists()) return;

        mtAgentTenantAPI.log("Now initializing the SecurityManagerLoadHandler....");

        if (doStartAsSecurityManager) {

            Thread setSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Enable-Thread-On-Transaction") {
                @Override
                public void run() {
                    waitForLaunchDelay();

                    // Launch is skipped entirely, not retried, when the Spring Boot check reports
                    // risk.
                    boolean isAtRisk = isSpringBootIssueRisk();

                    if(!isAtRisk) {
                        mtAgentTenantAPI.waitOnAgentEnabled("Security Manager Startup" );

                        if (AgentPolicy.getPolicy().isEventWaitFirstTransaction()) {
                            //waits for the first transaction
                            mtAgentTenantAPI.log("Security Manager Startup waiting for the first transaction...");
                            eventUtils.waitEnableEventsGlobal();
                        }

                        // Set before launching, so initted is true even if the launch returns
                        // early on a deprecated security manager.
                        initted = true;

                        launchMySecurityManager();
                    }
                    else{
                        mtAgentTenantAPI.logWarning("Security Manager Startup aborted due to a risk to the Application..");
                    }
                }
            };
            // Daemon, so a thread still waiting does not keep the JVM alive.
            setSecurityManagerThread.setDaemon(true);
            // The tenant API starts this thread only after the agent itself has started.
            mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(setSecurityManagerThread, "In Security Manager Launch Thread");

        } else if(instrumentingASecurityManager) {

            // Nothing is launched in this branch, so initialization counts as done at once.
            initted = true;

            mtAgentTenantAPI.log("WARNING: there is a SecurityManager already set (" + customersSecurityManager + ")...we will instrument checkPermission calls to it:"  + customersSecurityManager);
        }
        else{
            mtAgentTenantAPI.log("WARNING: There will be NO monitoring of Security Manager Permission requests...");
        }
    }

    /**
     * Polls once a second until wall-clock time reaches the policy's permission time, rereading
     * the policy each pass; unit testing skips the wait and interruptions are ignored.
     */
    private void waitForLaunchDelay() {

        mtAgentTenantAPI.log("Launching the setSecurityManager Thread - will set @ " + new Date(AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()));

        while (System.currentTimeMillis() < AgentPolicy.getPolicy().getEventPermissionAfterTimeMs() && !mtAgentTenantAPI.isUnitTesting()) {

            try {
                Thread.sleep(1000L);

            } catch (Exception e) {
            }

        }
    }

    //shuts down if another security manager is already set and we are not instrumenting it
    private boolean checkSecurityManagerSettingsToSeeIfManagerAlreadyExists() {

        customersSecurityManager = System.getSecurityManager();
        if (customersSecurityManager != null && !instrumentingASecurityManager) {
            ArgentoPicoContainer.fullShutdown("There is a SecurityManager already set (" + customersSecurityManager + ")...so we can't be the Security Manager...please set " + USE_SECURITY_MANAGER_HANDLER_PROPERTY + " to true to monitor permission calls to that one...");
            return false;
        }

        return true;
    }

    /**
     * Acts only when the requested state differs from the current one, no existing manager is
     * instrumented and the own manager is allowed; synchronized so it cannot interleave with the
     * watcher's reinstall check.
     */
    public synchronized void enableOrDisableMySecurityManager(boolean enabled) {
        if (enabled != securityManagerEnabled && !instrumentingASecurityManager && doAllowAsSecurityManager) {
            if (enabled) {
                launchMySecurityManager();
                mtAgentTenantAPI.log("The Argento Security Manager is now being enabled..");
            } else {
                // Cleared before removing the manager so the watcher, which takes this lock, sees
                // the flag off and ends its loop instead of reinstalling.
                securityManagerEnabled = false;
                System.setSecurityManager(null);
                Policy.setPolicy(originalPolicy);
                mtAgentTenantAPI.log("The Argento Security Manager is now being disabled...");
            }
        }
    }

    /**
     * Parses each dot-separated part as an int and compares major, minor, release. Examples: 2.4.6
     * is at risk because release 6 is below 7; 2.5.1 and 3.0.0 are not; 1.5.22 is; any 2.x with
     * minor 2 or lower falls through to true.
     */
    public boolean isVersionAtRisk(String myVersion) {

        String versionParts[] = myVersion.split("\\.");
        int versionNumbers[] = new int[versionParts.length];

        for(int i=0;i<versionParts.length;i++){
            versionNumbers[i] = Integer.parseInt(versionParts[i]);
        }

        if(versionNumbers[MAJOR] >=3) return false;
        else if(versionNumbers[MAJOR] == 2){
            if(versionNumbers[MINOR] >= 6) return false;
            else if(versionNumbers[MINOR] == 5){
                if(versionNumbers[RELEASE] >= 1) return false;
            }
            else if(versionNumbers[MINOR] == 4){
                if(versionNumbers[RELEASE] >= 7) return false;
            }
            else if(versionNumbers[MINOR] == 3){
                if(versionNumbers[RELEASE] >= 12) return false;
            }
        }
        else{
            // versions older than 2.x are at risk
            return true;
        }
        return true;
    }

    private boolean isAtRisk() throws Exception {

        // The launched jar is the first word of sun.java.command, before the program arguments. Any
        // failure here is caught by isSpringBootIssueRisk and counted as no risk.
        try (JarFile jarFile = new JarFile(System.getProperty("sun.java.command").split(" ")[0])) {
            return isAtRisk(jarFile.getManifest());
        }
    }

    /**
     * Keeps the leading run of digits, dots and dashes, dropping a trailing separator. Example:
     * 2.4.5.BUILD-SNAPSHOT stops at B with lastIndex 5, a dot, so substring(0,5) gives 2.4.5;
     * 2.5.1 ends on digit 1 at index 4, lastIndex becomes 5 and the whole string is kept.
     */
    private String getSBVersion(String origVersion){

        //handle version values such as 1.2.3.RELEASE, 2.4.5.BUILD-SNAPSHOT etc.
        int lastIndex = 0;
        for(int i=0;i< origVersion.length();i++){
            boolean isDashOrPeriod = origVersion.charAt(i) == '.' || origVersion.charAt(i) == '-';
            if(!Character.isDigit(origVersion.charAt(i)) && !isDashOrPeriod) break;

            lastIndex = i;
        }

        if(Character.isDigit(origVersion.charAt(lastIndex))) lastIndex++;

        return origVersion.substring(0,lastIndex);

    }

    /**
     * Reads the Spring-Boot-Version main attribute and logs both the raw value and the verdict.
     */
    public boolean isAtRisk(Manifest mf) throws Exception {

        String att = mf.getMainAttributes().getValue("Spring-Boot-Version");

        mtAgentTenantAPI.log("Found Spring Boot Version in manifest: " + att);

        boolean isAtRisk = isVersionAtRisk(getSBVersion(att));

        mtAgentTenantAPI.log("Checking Spring Boot for risk, version is " + att + " , is at risk: " + isAtRisk);

        return isAtRisk;
    }

    public boolean isSpringBootIssueRisk() {

        try {

            // Any other handler package value means the check ends with no risk.
            if (!System.getProperty("java.protocol.handler.pkgs", "").equals("org.springframework.boot.loader")) return false;

            // only a spring boot app sets java.protocol.handler.pkgs to its loader package

            // no risk if the jar checking workaround property is already set
            boolean propSet = Boolean.getBoolean("sun.misc.URLClassPath.disableJarChecking");

            // With jar checking disabled the startup issue cannot occur.
            if (propSet) return false;

            //default
            boolean isAtRisk = false;

            try{
                isAtRisk = isAtRisk();
            }catch(Exception e){
                mtAgentTenantAPI.logWarning("Unable to get the Spring Boot Version: " + mtAgentTenantAPI.getStackTrace(e));
                isAtRisk = false;
            }

            if (isAtRisk) {
                mtAgentTenantAPI.logWarning("Please set sun.misc.URLClassPath.disableJarChecking=true in your startup or update your spring boot version to allow the Security Manager to start  (Reference issue: https://github.com/spring-projects/spring-boot/issues/17796)");
            }

            return isAtRisk;

        } catch (Throwable t) {

            mtAgentTenantAPI.logWarning("Exception thrown checking Spring Boot issue exists: " + t);
            return false;
        }
    }

    /**
     * Both a JBOSS_HOME environment variable and the JBoss log manager as the logging manager are
     * required.
     */
    private boolean isJbossLogManagerEnabled() {

        return System.getenv("JBOSS_HOME") != null &&
        System.getProperty("java.util.logging.manager", "").equals("org.jboss.logmanager.LogManager");

    }

    private void checkAndFixJbossLogManagerIssue(){

        // Applied by default; opting out needs a value other than exactly "true", since this
        // compare is case-sensitive.
        if(isJbossLogManagerEnabled() && MTAgentTenantAPI.getProperty("argento.apply.jboss.log.manager.fix.property", "true").equals("true")){
            mtAgentTenantAPI.log("Setting JBoss LogManager property to fix issues with Security Manager...");
            System.setProperty("sun.util.logging.disableCallerCheck", "true");
        }

    }

    //installs the agent security manager, or registers it as an override object when the security manager is deprecated
    private void launchMySecurityManager() {

        try {

            // Recomputed on every launch, including relaunches from
            // enableOrDisableMySecurityManager.
            isSecurityManagerDeprecated = MTAgentTenantAPI.getJavaVersion() >= SECURITY_MANAGER_DEPRECATED_VERSION;

            if (isSecurityManagerDeprecated) {

                boolean canOverrideDeprecation = MTAgentTenantAPI.getProperty(USE_SECURITY_MANAGER_ENABLER_HANDLER_PROPERTY, "false").equalsIgnoreCase("true");

                if (!canOverrideDeprecation) {
                    mtAgentTenantAPI.logWarning("CANNOT override the deprecation of the Security Manager - please set this property: " + USE_SECURITY_MANAGER_ENABLER_HANDLER_PROPERTY + " to override this...");
                    // Returning here leaves securityManagerEnabled false, so no policy swap and no
                    // watcher thread happen.
                    return;
                }

                checkAndFixJbossLogManagerIssue();
                mtAgentTenantAPI.log("Overriding Deprecated Security Manager settings to use our Security Manager: " + agentSecurityManager + "...");
                mtAgentTenantAPI.setReturnBackOverrideObject(RETURN_BACK_OVERRIDE_SEC_MGR_NAME, agentSecurityManager);
            } else {
                mtAgentTenantAPI.log("Security Manager has been launched...");
                checkAndFixJbossLogManagerIssue();
                mtAgentTenantAPI.log("Setting the SecurityManager api (setSecurityManager) to (" + agentSecurityManager + ") instead of handler to intercept permissions...");
                System.setSecurityManager(agentSecurityManager);
            }

            // Set before starting the watcher, whose loop runs only while this flag is true.
            securityManagerEnabled = true;

            // Done after the manager is in place; the policy's stack check lets permission checks
            // made during this launch pass without counting.
            setNeverFailPolicy();

            checkSecurityManagerThread();

        } catch (Exception e) {
            mtAgentTenantAPI.logError("Error initiating SecurityManagerLoadHandler ,ERROR: " + e);
        }
    }

    /**
     * Builds a policy whose answer is always true; its shared permission collection ignores adds
     * and implies every permission.
     */
    private Policy getANeverFailPolicy() {

        final PermissionCollection myPermissionsCollection = new PermissionCollection() {
            @Override
            public void add(Permission perm) {

            }

            @Override
            public Enumeration<Permission> elements() {
                return null;
            }

            @Override
            public boolean implies(Permission permission) {
                return true;
            }
        };

        return new Policy() {

            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {

                // Logs the calling stack only for the first counted check or in debug mode; checks
                // with launchMySecurityManager on the stack return true early and are not counted.
                if (didDirectCalls == 0 || mtAgentTenantAPI.isDebug()) {
                    String stack = mtAgentTenantAPI.getStackTrace();
                    if (stack.contains("launchMySecurityManager")) {
                        //skip the security manager checks for the actual allowance of the security manager
                        return true;
                    }
                    mtAgentTenantAPI.log("Warning: Permission check bypassing the Argento Security Manager...will not issue another warning...stack: \n" + stack);
                }

                //counts permission checks that bypassed the Argento Security Manager
                didDirectCalls++;

                return true;
            }

            @Override
            public PermissionCollection getPermissions(CodeSource codesource) {
                return myPermissionsCollection;
            }

            @Override
            public PermissionCollection getPermissions(ProtectionDomain domain) {
                return myPermissionsCollection;
            }
        };
    }

    private void setNeverFailPolicy() {

        // Saved first, so a later disable can put the previous policy back.
        originalPolicy = Policy.getPolicy();
        Policy neverFailPolicy = getANeverFailPolicy();
        Policy.setPolicy(neverFailPolicy);
        neverFailPolicy.refresh();
    }

    private void checkSecurityManagerThread() {

        Thread checkSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Check-Thread") {

            @Override
            public void run() {

                // Runs until the tenant shuts down or the flag is cleared, checking once per sleep
                // period.
                while (!mtAgentTenantAPI.isShutdown() && securityManagerEnabled) {
                    try {
                        Thread.sleep(mtAgentTenantAPI.isUnitTesting() ? CHECK_SECURITY_MANAGER_MS /2 : CHECK_SECURITY_MANAGER_MS);
                    } catch (Exception e) {
                    }

                    // The flag is read again after the sleep, under the lock a disable takes, so a
                    // disable made during the wait is not undone by putting the agent manager back.
                    synchronized (SecurityManagerLoadHandler.this) {
                        // Also fires when the manager was removed, since null differs from the
                        // agent manager.
                        if (securityManagerEnabled && System.getSecurityManager() != agentSecurityManager) {
                            mtAgentTenantAPI.log("WARNING: A Security Manager has replaced our Security Manager (" + System.getSecurityManager()+ ")...or it has been removed...resetting it back...");
                            System.setSecurityManager(agentSecurityManager);
                        }
                    }
                }
                mtAgentTenantAPI.log("Security Manager Check Thread is now shutting down...");
            }
        };
        checkSecurityManagerThread.setDaemon(true);
        checkSecurityManagerThread.start();
    }

}
