/*
 * Either installs the agent's own SecurityManager or leaves permission checks to a separate
 * instrumentation handler, chosen from tenant and system properties read in the constructor.
 * initHandler must run before anything else: it fetches the AgentSecurityManager and shuts the
 * agent down if another manager is already present. Otherwise it launches a daemon thread that
 * waits for the policy's enable time. That thread installs a grant-everything Policy and then the
 * manager. A watchdog thread puts the manager back if something replaces it.
 * enableOrDisableMySecurityManager later toggles it, sharing the volatile isSecurityManagerEnabled
 * flag with the watchdog.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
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

import lombok.Getter;

public class SecurityManagerLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {
	private final EventUtils eventUtils;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;
	
	private boolean isJMXInitted = false;
	private String agentCodeBasePrefix = null;
	@Getter
	private AgentSecurityManager agentSecurityManager = null;
	@Getter
	private SecurityManager originalSecurityManager = null;
	@Getter
	private Policy originalPolicy = null;
	private Properties props;
	@Getter
	private boolean iAmSecurityManager = false;
	private boolean noSecurityManager = false;
	@Getter
	private long didDirectCalls;
	/**
	 * Volatile because the watchdog thread reads it while other threads flip it on enable or
	 * disable.
	 */
	private volatile boolean isSecurityManagerEnabled;
	
	private final String USE_SECURITY_MANAGER_HANDLER_PROPERTY = "argento.use.security.manager.handler";
	private final String NO_SECURITY_MANAGER_PROPERTY = "argento.no.security.manager";
	/**
	 * Watchdog poll interval: 5000 ms, or 2500 ms under unit tests.
	 */
	private final long CHECK_SECURITY_MANAGER_MS = 5 * 1000;

	public SecurityManagerLoadHandler(
			final MTAgentTenantAPI mtAgentTenantAPI, 
			final EventUtils eventUtils,
			final HandlerUtils handlerUtils) {

		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.handlerUtils = handlerUtils;

		// Events stay off for this thread while the properties and agent home are read. The catch
		// does not rethrow, so they are always re-enabled at the end.
		eventUtils.disableEventsForThread();

		try {
			// True only if the handler property is "false" (its default) and the JVM was not
			// started with the java.security.manager system property. For example, with both
			// unset, the agent becomes the manager itself.
			iAmSecurityManager = 
					mtAgentTenantAPI.getProperty(USE_SECURITY_MANAGER_HANDLER_PROPERTY, "false").equalsIgnoreCase("false") && 
					System.getProperty("java.security.manager") == null;
			
			noSecurityManager = mtAgentTenantAPI.getProperty(NO_SECURITY_MANAGER_PROPERTY, "false").equalsIgnoreCase("true");
			// The agent home turned into a file URL string, such as a directory becoming a "file:"
			// URL.
			agentCodeBasePrefix = new File(mtAgentTenantAPI.getAgentHome()).toURI().toURL().toString();
		} catch( Exception e ) {
			mtAgentTenantAPI.logError("Could not initialize Handler SecurityManagerLoadHandler:" + mtAgentTenantAPI.getStackTrace(e));
		}
		
		eventUtils.enableEventsForThread();
	}

	@Override
	public void initHandler(
			final String handlerName,
			final String agentHome,
			final String agentArgs,
			final Instrumentation instrumentation) {

		super.initHandler(handlerName, agentHome, agentArgs, instrumentation);
		agentSecurityManager = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
		
		// On false, fullShutdown has already been requested, so no manager thread is started.
		if( !checkSecurityManagerSettings() ) {
			return;
		}
		
		mtAgentTenantAPI.log("Now initializing the SecurityManagerLoadHandler....");
		if( originalSecurityManager != null ) {
			mtAgentTenantAPI.log("WARNING: there is a SecurityManager already set (" + originalSecurityManager + ")...we will instrument checkPermission calls to it:" + originalSecurityManager);
		}

		// The argento.no.security.manager property can veto installing the manager even when this
		// handler would otherwise own it.
		if( iAmSecurityManager && !noSecurityManager ) {
			Thread setSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Enable-Thread") {
				public void run() {
					mtAgentTenantAPI.log("Launching the setSecurityManager Thread - will set @ " + new Date(AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()));

					//Sleep until the enable time hits; skipped when unit testing
					while( System.currentTimeMillis() < AgentPolicy.getPolicy().getEventPermissionAfterTimeMs() && !mtAgentTenantAPI.isUnitTesting() ) {
						try {
							Thread.sleep(1 * 1000);
						} catch (Exception e) {
						}
					}
					
					if( AgentPolicy.getPolicy().isEventWaitFirstTransaction() ) {
						eventUtils.waitEnableEventsGlobal();
					}
					
					//Set ourselves as the security manager
					initMySecurityManager();
				}
			};
			// Daemon, so a thread still waiting for the enable time does not keep the JVM alive.
			setSecurityManagerThread.setDaemon(true);
			mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(setSecurityManagerThread, "In Security Manager Launch Thread");
		} else {
			mtAgentTenantAPI.log("Using the SecurityManager instrumentation handler...");
		}
	}

	private boolean checkSecurityManagerSettings() {
		//Check for already set SecurityManager
		originalSecurityManager = System.getSecurityManager();
		// A preexisting manager is only a problem when we must install our own. In instrumentation
		// mode it is kept and its checkPermission calls are monitored instead.
		if( originalSecurityManager != null && iAmSecurityManager ) {
			ArgentoPicoContainer.fullShutdown("There is a SecurityManager already set (" + originalSecurityManager + ")...so we can't be the Security Manager...please set " + USE_SECURITY_MANAGER_HANDLER_PROPERTY + " to true to monitor permission calls to that one...");
			
			return false;
		}
		
		return true;
	}
	
	public void enableOrDisableMySecurityManager( boolean enabled ) {
		if( enabled ) {
			// Skipped when already enabled, so a second enable cannot start a second watchdog.
			if( iAmSecurityManager && !isSecurityManagerEnabled )
				initMySecurityManager();
		} else if( iAmSecurityManager ) {
			// Cleared before removing the manager so the watchdog does not reinstall it and its
			// loop ends.
			isSecurityManagerEnabled = false;
			System.setSecurityManager(null);
			Policy.setPolicy(originalPolicy);
			mtAgentTenantAPI.log("The Argento Security Manager is now being disabled...");
		}
	}
	
	private void initMySecurityManager() {
		try {
			// Set first so the watchdog started below sees the manager as enabled.
			isSecurityManagerEnabled = true;
			mtAgentTenantAPI.log("Setting the SecurityManager api (setSecurityManager) to (" + agentSecurityManager + ") instead of handler to intercept permissions...");
			// The grant-all policy goes in before the manager, so installing the manager does not
			// trip checks under the old policy.
			setNeverFailPolicy();
			
			//Warn about the Spring Boot loader jar checking issue on Java 9+ when jar checking is not disabled
			if( System.getProperty("java.protocol.handler.pkgs", "").equals("org.springframework.boot.loader") && !Boolean.getBoolean("sun.misc.URLClassPath.disableJarChecking") && BootUtils.getVersion() > 8 ) {
				mtAgentTenantAPI.logWarning("Please set sun.misc.URLClassPath.disableJarChecking=true in your starting to prevent this issue: https://github.com/spring-projects/spring-boot/issues/17796");
			}
			
			System.setSecurityManager(agentSecurityManager);
			checkSecurityManagerThread();
		} catch( Exception e ) {
			mtAgentTenantAPI.logError("Error initiating SecurityManagerLoadHandler ,ERROR: "+e);
		}
	}

	//Policy that grants every permission, warning when a check bypasses the security manager
	private Policy getANeverFailPolicy() {
		// Implies every permission and ignores additions.
		PermissionCollection myPermissionsCollection = new PermissionCollection() {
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
            public boolean implies(ProtectionDomain domain, Permission permission) {				
            	// Stack work happens only until the first counted call, or always in debug mode.
            	// Checks whose stack contains initMySecurityManager return true uncounted, so the
            	// single warning is kept for a check made outside the agent's own setup.
            	if( didDirectCalls == 0 || mtAgentTenantAPI.isDebug() ) {            	
	            	String stack = mtAgentTenantAPI.getStackTrace();
	            	if( stack.contains("initMySecurityManager") ) {
	            		return true;
	            	}
	            	
	            	mtAgentTenantAPI.log("Warning: Permission check bypassing the Argento Security Manager...will not issue another warning...stack: \n" + stack );
            	}
            	
            	// Once this is non-zero, later calls skip the stack trace and the warning unless
            	// debug is on.
            	didDirectCalls++;
            	return true;
            }
            public PermissionCollection getPermissions(CodeSource codesource) {
                return myPermissionsCollection;
            }

            public PermissionCollection getPermissions(ProtectionDomain domain) {
            	return myPermissionsCollection;
            }
        };
	}
	
	private void setNeverFailPolicy() {
		// Saved so disabling can restore it.
		originalPolicy = Policy.getPolicy();
        Policy neverFailPolicy = getANeverFailPolicy();
        Policy.setPolicy(neverFailPolicy);
        // Asks the new policy to reload its configuration.
        neverFailPolicy.refresh();
	}
	
	private void checkSecurityManagerThread() {
		Thread checkSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Check-Thread") {
			public void run() {
				//Wait at a faster rate for unit tests
				while( !mtAgentTenantAPI.isShutdown() && isSecurityManagerEnabled ) {
					try {
						Thread.sleep( mtAgentTenantAPI.isUnitTesting() ? CHECK_SECURITY_MANAGER_MS / 2 : CHECK_SECURITY_MANAGER_MS );
					} catch (Exception e) {	}
					
					// Rechecked after the sleep because a disable may have happened meanwhile.
					// Covers both a replaced manager and a removed (null) one.
					if( isSecurityManagerEnabled && System.getSecurityManager() != agentSecurityManager ) {
						mtAgentTenantAPI.log("WARNING: A Security Manager has replaced our Security Manager (" + System.getSecurityManager() + ")...or it has been removed...resetting it back...");
						System.setSecurityManager(agentSecurityManager);
					}
				}
				mtAgentTenantAPI.log("Security Manager Check Thread is now shutting down...");
			}
		};
		// Daemon, so the watchdog never blocks JVM exit.
		checkSecurityManagerThread.setDaemon(true);
		checkSecurityManagerThread.start();
	}

}
