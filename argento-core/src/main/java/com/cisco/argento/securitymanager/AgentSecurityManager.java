/*
 * Intercepts permission checks made through both checkPermission overloads, filters each one
 * against the agent policy, and turns matching checks into permission security events, throwing to
 * block them when the matched section and the runtime allow it. Control runs from _checkPermission
 * (global switch, per-thread reentry guard, unit-test thread filter) to recordPermission (timing
 * and counters), then recordPermissionCore (thread, start-time, filter and stack gates) and
 * finally _recordPermissionCore (event and blocking). One captured stack is cached in the tenant
 * thread context so filter matching, learned-event checks and the event share it, and
 * finishPermission clears it and reopens the thread for events. Counters live in
 * AgentSecurityManagerStats and getStats renders them as an HTML fragment.
 */
package com.cisco.argento.securitymanager;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.FilePermission;
import java.lang.reflect.Field;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.Policy;

import lombok.Getter;
import lombok.Setter;

public class AgentSecurityManager extends SecurityManager {

    /**
     * Nanoseconds per millisecond; getStats divides by it with integer division, so 2,500,000 ns
     * shows as 2 ms.
     */
    private static final long NANO_CONVERT = 1000000l;

    private final SecurityManagerLoadHandler securityManagerLoadHandler;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;
    private final ServletUtils servletUtils;
    private final HandlerUtils handlerUtils;
    private final LearnedEventUtils learnedEventUtils;
    private final LearnedEventExcludeUtils learnedEventExcludeUtils;
    private final EventProcessor eventProcessor;
    /**
     * Action suffix for filter entries that apply to any action, giving keys such as
     * "FilePermission*".
     */
    private final String MATCH_ALL_ACTION = "*";
    private Field contextField;
    private Field privilegedField;
    @Getter
    private final AgentSecurityManagerStats agentSecurityManagerStats;
    /**
     * Checked in _checkPermission after the reentry guard, so when false the thread guard still
     * runs but nothing is recorded; the constructor leaves it off under unit testing.
     */
    @Getter
    @Setter
    private boolean permissionChecksEnabled;
    /**
     * Frame class name handed to the stack formatter and to the learned-event check as the point
     * the stack is read from; unit-test mode formats the whole stack instead.
     */
    private static final String STACK_SKIP_TO = "java.lang.SecurityManager";    
    /**
     * getStats reports the current conversions for these directory names.
     */
    public static final String WEB_DIRECTORY_DYNAMIC_CONTENT_DIR = "WEB_APPS_DIRECTORY";
    public static final String APP_DIRECTORY_DYNAMIC_CONTENT_DIR = "APPLICATION_DIRECTORY";
    public static final String APM_AGENT_DYNAMIC_CONTENT_DIR = "APM_AGENT_DIR";
    private static final String ARGENTO_INSTANCE_DYNAMIC_CONTENT_DIR = "ARGENTO_AGENT_INSTANCE_DIR";
    public static final String ARGENTO_AGENT_DYNAMIC_CONTENT_DIR = "ARGENTO_AGENT_DIR";
    

    /**
     * Stores the collaborators, starts with zeroed stats and loads the existing learned-event
     * exclude file, so exclusions are in place before this instance can handle its first check.
     */
    public AgentSecurityManager(final SecurityManagerLoadHandler securityManagerLoadHandler,
                                final MTAgentTenantAPI mtAgentTenantAPI,
                                final HandlerUtils handlerUtils,
                                final EventUtils eventUtils,
                                final ServletUtils servletUtils,
                                final LearnedEventUtils learnedEventUtils,
                                final LearnedEventExcludeUtils learnedEventExcludeUtils,
                                final EventProcessor eventProcessor) {
        super();
        this.securityManagerLoadHandler = securityManagerLoadHandler;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
        this.servletUtils = servletUtils;
        this.handlerUtils = handlerUtils;
        this.eventProcessor = eventProcessor;

        agentSecurityManagerStats = new AgentSecurityManagerStats();
        //by default, do not check permissions while unit testing
        //can be changed through setPermissionChecksEnabled
        permissionChecksEnabled = !mtAgentTenantAPI.isUnitTesting();
        this.learnedEventUtils = learnedEventUtils;
        this.learnedEventExcludeUtils = learnedEventExcludeUtils;
        learnedEventExcludeUtils.processExistingExcludeFile();
    }


    @Override
    public void checkPermission(final Permission perm) {

        _checkPermission(perm, null);

    }

    @Override
    public void checkPermission(final Permission perm, final Object context) {
        _checkPermission(perm, context);

    }

    /**
     * Shared body of both overloads. It returns without recording when events are globally off or
     * when this thread is already inside a check, since the work done while recording may itself
     * request permissions and would otherwise recurse.
     */
    private void _checkPermission(final Permission perm, final Object context) {

        if(!this.eventUtils.isEnableEventsGlobal()) {
            return;
        }

        //events are disabled on this thread while a check is in progress, which prevents nested checks
        if (this.eventUtils.isEventsDisabledForThread()) {
            return;
        }
        // From here on each exit must re-enable events for the thread, either in the unit-test
        // branch or through finishPermission; a missed path would leave the thread silent for all
        // later checks.
        this.eventUtils.disableEventsForThread();

        try {
            // Under unit testing only the thread named "SM-Unit-Test" is checked; any other thread
            // re-enables its events and leaves.
            if (this.mtAgentTenantAPI.isUnitTesting() && !Thread.currentThread().getName().equals("SM-Unit-Test")) {
                this.eventUtils.enableEventsForThread();
                return;
            }

            if (this.mtAgentTenantAPI.isDebug())
                this.mtAgentTenantAPI.logDebug("Checking permission" + perm + " from thread " + Thread.currentThread() + ", in-transaction:  " + this.eventUtils.enabledBasedOnTransactionSettings());

            //capture hostname on thread context (used for socket permission targets)
            if (perm.getActions().equals("resolve"))
                this.mtAgentTenantAPI.setThreadContext(SecurityEvent.HOST_NAME_CONTEXT_SOCKET_RESOLVE, perm.getName());
            
            // All three conditions must hold; the resolve host name above is stored even when
            // recording is skipped, so a later socket check on this thread can still use it.
            if (this.mtAgentTenantAPI.isAgentInitted() //agent must be initialized
            && this.eventUtils.enabledBasedOnTransactionSettings() //we are not in a context where we need to have events processed -- see eventUtil global and transaction based settings
            && this.permissionChecksEnabled) //do not check permissions while unit testing
                this.recordPermission(perm, context);
        } catch (Throwable t) {
            // ArgentoSecurityException is raised only by the blocking step, and it is rethrown so
            // the caller's operation fails like a denied permission. Cleanup runs before the throw
            // because the rethrow skips the finishPermission call at the end of the method.
            if (t instanceof ArgentoSecurityException) {
                //this is our exception only thrown when we block
                if (AgentPolicy.getPolicy().isEventBlockEraseStack())
                    this.mtAgentTenantAPI.eraseStackTrace(t);
                this.eventProcessor.incrementBlockedTransactionBasedOnPermissionPolicy();
                finishPermission();
                throw t;
            }

            // Any other failure is counted and logged but swallowed, so an error in the agent's
            // own checking lets the permission through.
            this.agentSecurityManagerStats.permissionCallFailures++;
            this.mtAgentTenantAPI.logError("Error in AgentSecurityManager permission check: " + this.mtAgentTenantAPI.getStackTrace(t));
        }
        finishPermission();
    }

    /**
     * Drops the cached stack so the next check captures its own, then reopens the thread for
     * events.
     */
    private void finishPermission() {
        this.removeStackCache();
        this.eventUtils.enableEventsForThread();
    }

    /**
     * Times the core step only when doTiming is on; a zero start stamp marks an untimed call. A
     * blocked check throws out of the core, so it is counted neither in attempts nor in latency.
     */
    private boolean recordPermission(final Permission perm, final Object context) {
        final long startStamp = this.mtAgentTenantAPI.doTiming() ? System.nanoTime() : 0l;
        final boolean status = recordPermissionCore(perm, context);

        // Latency, max latency and attempts are updated under one lock on the stats object so
        // concurrent checks do not lose each other's updates to these three fields.
        synchronized (this.agentSecurityManagerStats) {
            if (startStamp != 0l) {
                final long latency = System.nanoTime() - startStamp;
                this.agentSecurityManagerStats.latency += latency;
                if (latency > this.agentSecurityManagerStats.maxLatency)
                    this.agentSecurityManagerStats.maxLatency = latency;
            }

            this.agentSecurityManagerStats.attemptedPermissionCalls++;
        }

        return status;
    }

    /**
     * Applies the cheaper gates first: excluded thread, policy start time, filter lookup, then the
     * stack exclusion. A false return means nothing was recorded.
     */
    private boolean recordPermissionCore(final Permission perm, final Object context) {

        //check if thread is excluded
        if (this.eventUtils.isThreadExcluded()) {
            return false;
        }

        //don't process events before the time required by the policy
        if (System.currentTimeMillis() < AgentPolicy.getPolicy().getEventPermissionAfterTimeMs() && !mtAgentTenantAPI.isUnitTesting())
            return false;


        //target adjusted for the filter rules (see getModifiedTargetForFilter -- for example for file execute permissions)
        final String modifiedTarget = getModifiedTargetForFilter(perm);

        // Uses the simple class name, so lookup keys look like "FilePermissionread" rather than
        // carrying the package.
        final AgentPolicy.PermissionFilteringSection permissionFilteringSection = getMatchingPermissionFilterFilteringSection(perm.getClass().getSimpleName(), modifiedTarget, perm.getActions(), AgentPolicy.getPolicy());

        if (permissionFilteringSection == null) { 
            return false;
        }

        //check the stack for the exclude list
        if (!checkStackToExclude())
            return false;

        return _recordPermissionCore(permissionFilteringSection, perm, modifiedTarget, context);

    }

    /**
     * Synchronized on the manager, so only one thread at a time counts, records and decides
     * blocking. It returns true even when no event was produced; blocking needs both a produced
     * event and runtime blocking allowed, so a skipped learned event is never blocked here.
     */
    private synchronized boolean _recordPermissionCore(final AgentPolicy.PermissionFilteringSection permissionFilteringSection, final Permission perm, final String modifiedTarget, final Object context) {

        // Source label passed to every permission event from this class.
        final String library_source = "Unknown";

        this.agentSecurityManagerStats.permissionCalls++;

        boolean didEvent = processPermissionEvent(permissionFilteringSection, perm, modifiedTarget, library_source);

        //process blocking
        if (didEvent && permissionFilteringSection.isBlock()) {
            if (AgentPolicy.isArgentoAllowBlockingRuntime()) {
                throw new ArgentoSecurityException(getMessage(permissionFilteringSection, perm, true));
            }
        }
        return true;

    }

    /**
     * Builds the event for an already matched check. It returns false with no event when there is
     * no security event to attach to or when the learned-event check says to skip, and the caller
     * then does not block.
     */
    private boolean processPermissionEvent(final AgentPolicy.PermissionFilteringSection permissionFilteringSection, final Permission perm, final String modifiedTarget, final String library_source) {

        //--- Process the event
        final SecurityEvent se = this.eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();

        if (se == null) {
            return false;
        }

        //clear the cached stack so it is taken again from here
        this.removeStackCache();

        long suppressedEvents = 0;
        // The learned-event key is the full permission class name and actions, plus the adjusted
        // target unless lean mode is on; in lean mode reads of two different files with the same
        // actions share one key.
        if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
            //in lean mode the target is left out of the learned event key
            String[] args = null;
            if (AgentPolicy.getPolicy().isEventTrackLearnedEventsLeanMode()) {
                args = new String[]{perm.getClass().getName(), perm.getActions()};
            }
            else {
                args = new String[]{perm.getClass().getName(), perm.getActions(), modifiedTarget};
            }
            // The result is either the skip sentinel or a count of suppressed events that is
            // carried into the recorded event; the policy's event frequency is passed along with
            // the stack frames.
            suppressedEvents = this.learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(permissionFilteringSection.isBlock(), 0, args, STACK_SKIP_TO, getStackAndCache().elements, perm.toString(), AgentPolicy.getPolicy().getSecurityEventFrequencyMs());

            if (suppressedEvents == LearnedEventExcludeUtils.SKIP_THIS_LEARNED_EVENT) {
                return false;
            }
        }

        // Reuses the stack captured for the learned-event check when learning is on, otherwise
        // captures it now.
        final String  stackTrace = getStackAndCache().stack;
        final String msg = "Thread: " + Thread.currentThread().getName() + " Permission:" + perm + "\nStack:" + stackTrace;

        //--- log the permission (stats and logging)
        logPermission(perm, msg, modifiedTarget);
        this.agentSecurityManagerStats.permissionEvents++;

         // Repeats the blocking condition of _recordPermissionCore so the message wording and the
         // event's block flag agree with whether the exception will be thrown.
         final boolean willBlock = permissionFilteringSection.isBlock() && AgentPolicy.isArgentoAllowBlockingRuntime();
         final String actionMessage = getMessage(permissionFilteringSection, perm, willBlock);

         // Copies the thread context map, which holds values such as the resolve host name stored
         // in _checkPermission, onto the event before the permission event is added.
         se.addToTempSecurityEventInfoMap(this.mtAgentTenantAPI.getThreadContextMap(), perm, this.mtAgentTenantAPI);
         PermissionEvent.addPermissionEvent(actionMessage, perm, stackTrace, library_source, se, suppressedEvents, willBlock);

        return true;
    }

    /**
     * Stdout gets the full message with thread and stack; the log stream gets a short line without
     * the stack, encoded with the platform default charset. Stream errors are ignored so logging
     * cannot fail the check.
     */
    private void logPermission(final Permission perm, final String msg, final String modifiedTarget) {
        if (AgentPolicy.getPolicy().isEventStdout())
            System.out.println(msg);

        if (AgentPolicy.getPolicy().getPermissionsEventLogStream() != null) {
            try {
                final String logMsg = "Permission " + perm.getClass().getName() + " (" + perm.getActions() + ") for target " + modifiedTarget;
                AgentPolicy.getPolicy().getPermissionsEventLogStream().write(("\n" + logMsg).getBytes());
            } catch (Exception ignored) {
            }
        }

        if (this.mtAgentTenantAPI.isDebug()) {
            this.mtAgentTenantAPI.logDebug("Recording and processing permission" + perm + " from thread " + Thread.currentThread());
        }
    }


    /**
     * Counters are read without the stats lock, so the figures may come from slightly different
     * moments. The "Instrument Security Manager" line shows the negation of isIAmSecurityManager.
     */
    public String getStats() {

        final StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br>Security Manager: " + System.getSecurityManager());
        sbuf.append("<br>Original Security Manager: " + this.securityManagerLoadHandler.getOriginalSecurityManager());
        sbuf.append("<br>Original Policy: " + this.securityManagerLoadHandler.getOriginalPolicy());
        sbuf.append("<br>Security Policy: " + Policy.getPolicy());
        sbuf.append("<br>Number of Direct Calls bypassing Security Manager: " + this.securityManagerLoadHandler.getDidDirectCalls());
        sbuf.append("<br>Instrument Security Manager: " + !this.securityManagerLoadHandler.isIAmSecurityManager());

        sbuf.append("<br>Attempted Permission Calls: " + this.agentSecurityManagerStats.attemptedPermissionCalls);
        sbuf.append("<br>Permission Calls: " + this.agentSecurityManagerStats.permissionCalls);
        sbuf.append("<br>Permission Events: " + this.agentSecurityManagerStats.permissionEvents);
        sbuf.append("<br>Failed Permission Calls: " + this.agentSecurityManagerStats.permissionCallFailures);
        // Average in ms: total nanoseconds are converted first, then divided by attempts, e.g.
        // 30,000,000 ns over 4 attempts gives 30 / 4 = 7. Attempts include untimed calls, so with
        // timing off for some calls the average is lowered.
        sbuf.append("<br>Average Latency: " + (this.agentSecurityManagerStats.attemptedPermissionCalls != 0l ? this.agentSecurityManagerStats.latency / NANO_CONVERT / this.agentSecurityManagerStats.attemptedPermissionCalls : 0l));
        sbuf.append("<br>Total Latency: " + this.agentSecurityManagerStats.latency / NANO_CONVERT + " ms");
        sbuf.append("<br>Max Latency " + this.agentSecurityManagerStats.maxLatency / NANO_CONVERT + " ms");
        sbuf.append("<br>Event Learning Enabled: " + AgentPolicy.getPolicy().isEventTrackLearnedEvents());

        sbuf.append("<br>Conversion for APPLICATION_DIRECTORY: " + AgentPolicy.getPolicy().getServletMethodHandler().getAppServerRootPathUpperCaseMatch());
        sbuf.append("<br>Conversion for APM_AGENT_DIR is : " + BootstrapLoadHandler.getApmAgentInstallDirUpperCaseMatch());
        sbuf.append("<br>Conversion for ARGENTO_AGENT_INSTANCE_DIR: " + this.mtAgentTenantAPI.getInstanceDirUpperCaseMatch());
        sbuf.append("<br>Conversion for ARGENTO_AGENT_DIR: " + this.mtAgentTenantAPI.getAgentHomeUpperCase());
        return sbuf.toString();
    }


    /**
     * Any-of match: with two filters where only the second matches, the result is true.
     */
    private boolean doesMatchStackFilter(final String toMatch, final MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] filters) {
        
        // An empty filter array matches nothing. A non-empty one needs at least one filter to
        // match.
        if (filters.length == 0)
            return false;

        for (MTAgentTenantAPI.TenantPolicyMatchObjectWrapper filter : filters) {
            if (filter.doesMatch(toMatch)) {
                return true;
            }
        }

        return false;

    }


    //look for perm map key
    public String getPermissionFilterKey(final String permName, final String action) {
        // Plain concatenation with no separator, e.g. "SocketPermission" and "connect" give
        // "SocketPermissionconnect".
        return permName + action;
    }

    //returns the effective permission filtering action
    public AgentPolicy.PermissionFilteringSection getMatchingPermissionFilterFilteringSection(final String permName, final String permissionTarget, final String permissionAction, final AgentPolicy agentPolicy) {
        if (agentPolicy.getPermissionFilterMap().size() == 0)
            return null;

        AgentPolicy.PermissionFilteringSection appliedPermissionFilteringSection = null;

        //look for the wildcard action first
        AgentPolicy.PermissionFilter wildCardPermission = AgentPolicy.getPolicy().getPermissionFilterMap().get(getPermissionFilterKey(permName, MATCH_ALL_ACTION));
        if (wildCardPermission != null) {
            appliedPermissionFilteringSection = _getMatchingPermissionFilterFilteringSection(wildCardPermission.permissionFilteringSections, permissionTarget);
        }

        //then look at each action, a blocking section wins over a non-blocking one
        if (permissionAction != null) {
            AgentPolicy.PermissionFilteringSection tempPermissionFilteringSection = null;
            AgentPolicy.PermissionFilter tempPermissionFilter = null;
            // Action strings are comma-separated, so "connect,resolve" gives one lookup per
            // action; a null action string leaves only the wildcard result.
            for (String action : permissionAction.split(",")) {
                tempPermissionFilteringSection = null;
                tempPermissionFilter = agentPolicy.getPermissionFilterMap().get(getPermissionFilterKey(permName, action));
                                
                if (tempPermissionFilter != null) {
                    tempPermissionFilteringSection = _getMatchingPermissionFilterFilteringSection(tempPermissionFilter.permissionFilteringSections, permissionTarget);
                }
                if (tempPermissionFilteringSection != null) {
                    if (appliedPermissionFilteringSection == null) {
                        appliedPermissionFilteringSection = tempPermissionFilteringSection;
                    } 
                    else if (tempPermissionFilteringSection.isBlock() && !appliedPermissionFilteringSection.isBlock()) {
                        appliedPermissionFilteringSection = tempPermissionFilteringSection;
                    }
                }
            }
        }


        return appliedPermissionFilteringSection;
    }

    /**
     * Returns the first section whose target matches its include list and not its exclude list
     * and, when the section asks for more, also passes the stack, header, parameter and thread
     * lists; a section failing those extra lists is skipped and the next one tried.
     */
    private AgentPolicy.PermissionFilteringSection _getMatchingPermissionFilterFilteringSection(final AgentPolicy.PermissionFilteringSection[] permissionFilteringSections, final String permissionTarget) {
        boolean additionalMatch = false;
        //sections are checked top down, the first matching one is returned
        for (final AgentPolicy.PermissionFilteringSection permissionFilteringSection : permissionFilteringSections) {
            
            //target must match the include list and not the exclude list
            if (mtAgentTenantAPI.doesMatchObjectWrappers(true, permissionFilteringSection.getTargetListMatches().getIncludeListMatchObjectWrappers(), permissionTarget)
            && !mtAgentTenantAPI.doesMatchObjectWrappers(false, permissionFilteringSection.getTargetListMatches().getExcludeListMatchObjectWrappers(), permissionTarget) ) {
                additionalMatch = true;
                if (permissionFilteringSection.isAdditionalMatchInfo()) {
                    additionalMatch = this.checkRemainingSectionMatchLists(permissionFilteringSection);
                }
                if (additionalMatch) {
                    return permissionFilteringSection;
                }
            }
        }

        return null;
    }

    //stack, request info - headers/parameters, and thread name
    private boolean checkRemainingSectionMatchLists(final AgentPolicy.PermissionFilteringSection permissionFilteringSection) {

        boolean isMatch = true;

        //stack
        if (permissionFilteringSection.getStackListMatches() != null) {
            // May capture and cache the stack before checkStackToExclude runs, and that cached
            // copy is then reused there.
            String stack = getStackAndCache().stack; 
            // Upper-cases the stack when the tenant matches in upper case, so the comparison uses
            // the same case as the patterns are matched in.
            if (this.mtAgentTenantAPI.isDoUpperCaseMatch())
                stack = stack.toUpperCase();
            isMatch = this.mtAgentTenantAPI.doesMatchObjectWrappers(true, permissionFilteringSection.getStackListMatches().getIncludeListMatchObjectWrappers(), stack) 
                        && !this.mtAgentTenantAPI.doesMatchObjectWrappers(false, permissionFilteringSection.getStackListMatches().getExcludeListMatchObjectWrappers(), stack);

        }
        //header
        if (isMatch && permissionFilteringSection.getHeaderListMatches() != null) {
            final SecurityEvent se = this.eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
            if (se != null) {
                // The last argument is true here for headers and false below for parameters; both
                // read from the request that started the transaction.
                isMatch = this.mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(true, permissionFilteringSection.getHeaderListMatches().getIncludeListMatchObjectWrappers(), se.getTransactionStartRequest(), true)
                        && !this.mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(false, permissionFilteringSection.getHeaderListMatches().getExcludeListMatchObjectWrappers(), se.getTransactionStartRequest(), true);
            }
        }
        //parameters
        if (isMatch && permissionFilteringSection.getParameterListMatches() != null) {
            final SecurityEvent se = this.eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
            if (se != null) {
                isMatch = this.mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(true, permissionFilteringSection.getParameterListMatches().getIncludeListMatchObjectWrappers(), se.getTransactionStartRequest(), false)
                        && !this.mtAgentTenantAPI.doesMatchObjectWrappersServletInfo(false, permissionFilteringSection.getParameterListMatches().getExcludeListMatchObjectWrappers(), se.getTransactionStartRequest(), false);
            }
        }
        //thread
        if (isMatch && permissionFilteringSection.getThreadListMatches() != null) {
            // The thread rule matches against the current thread's name.
            final String name = Thread.currentThread().getName();
            isMatch = this.mtAgentTenantAPI.doesMatchObjectWrappers(true, permissionFilteringSection.getThreadListMatches().getIncludeListMatchObjectWrappers(), name)
                        && !this.mtAgentTenantAPI.doesMatchObjectWrappers(false, permissionFilteringSection.getThreadListMatches().getExcludeListMatchObjectWrappers(), name);
        }

        return isMatch;
    }


    //file execute permissions get the command argument from the thread context appended,
    //socket permissions get the resolved host name appended
    public String getModifiedTargetForFilter(final Permission perm) {

        String modifiedTarget = perm.getName();

        if (perm.getClass() == FilePermission.class && perm.getActions().contains("execute")) {
            //for execute, will have argument set on context
            String command = (String)this.mtAgentTenantAPI.getThreadContext(SecurityEvent.EXECUTE_COMMAND_ARG_CONTEXT);
            if (command != null) {
                modifiedTarget += " " + command;
            }
        }
        else if (perm.getClass() == SocketPermission.class) {
            final String host = (String) this.mtAgentTenantAPI.getThreadContext(SecurityEvent.HOST_NAME_CONTEXT_SOCKET_RESOLVE);
            if (host != null)  {
                modifiedTarget += " (" + host + ")";
            }
        }

        return modifiedTarget;
    }

    /**
     * The stack comes from a new Throwable, so it starts inside this class; it stays cached in the
     * thread context until removeStackCache, letting several steps of one check share a single
     * stack walk.
     */
    private CachedStack getStackAndCache() {

        CachedStack cachedStack = (CachedStack)this.mtAgentTenantAPI.getThreadContext(SecurityEvent.STACK_CONTEXT);
        if (cachedStack == null) {
            final StackTraceElement[] elements = new Throwable().getStackTrace();
            String stack = null;
            if (this.mtAgentTenantAPI.isUnitTesting())
                stack = this.mtAgentTenantAPI.stackTraceToString(elements);
            else
                stack = this.mtAgentTenantAPI.stackTraceToString(elements, STACK_SKIP_TO, "*");
            cachedStack = new CachedStack(stack, elements);
            this.mtAgentTenantAPI.setThreadContext(SecurityEvent.STACK_CONTEXT, cachedStack);
        }

        return cachedStack;
    }

    private void removeStackCache() {
        // Fetches the entry with the true flag, which is how this class drops the cached stack.
        this.mtAgentTenantAPI.getThreadContext(SecurityEvent.STACK_CONTEXT, true);            
    }


    //returns false if should not process due to stack
    private boolean checkStackToExclude() {
        final String stackTrace = getStackAndCache().stack;

        //do not process if AppD is on the stack
        if (this.eventUtils.isAppDOnStack(stackTrace)) {
            return false;
        }

        //check for stack targets
        return !this.doesMatchStackFilter(stackTrace, AgentPolicy.getPolicy().getEventExcludeStackFilter());
    }


    /**
     * Without a section message a default text is built whose wording depends on isBlock, e.g.
     * "Permission P was not granted due to Unauthorized Context..."; with section message "M" the
     * result is "M - Permission requested: P" whatever isBlock is.
     */
    private String getMessage(final AgentPolicy.PermissionFilteringSection permissionFilteringSection, final Permission perm, final boolean isBlock) {

        final String sectionMessage = permissionFilteringSection.getMessage();

        if (sectionMessage == null) {
            return "Permission " + perm + (isBlock ? " was not granted due to" : " was granted in") + " Unauthorized Context...";
        }

        return sectionMessage + " - Permission requested: " + perm.toString();
    }

    @Getter
    public static class AgentSecurityManagerStats {
        /**
         * Volatile so getStats and the Lombok getters on other threads see the latest written
         * values; only attempts and the latency fields are updated under the lock.
         */
        volatile long attemptedPermissionCalls;
        volatile long latency;
        volatile long maxLatency;
        volatile long permissionCalls;
        volatile long permissionEvents;
        volatile long permissionCallFailures;

        AgentSecurityManagerStats() {
        }
    }

    /**
     * Pairs the formatted stack, used for matching and event text, with the raw frames, which the
     * learned-event check reads.
     */
    class CachedStack {
        final String stack;
        final StackTraceElement[] elements;

        CachedStack(final String stack, final StackTraceElement[] elements) {
            this.stack = stack;
            this.elements = elements;
        }
    }

}
