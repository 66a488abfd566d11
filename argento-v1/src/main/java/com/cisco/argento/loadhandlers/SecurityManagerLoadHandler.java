/*
 * Decides when a tenant loads whether the agent installs its own SecurityManager or only watches
 * one that is already set, and in the first case installs it on a daemon thread once a launch time
 * from the policy has passed. Installing first swaps the global Policy for one that grants every
 * permission, so permission decisions rest with the agent's manager. It then starts a watchdog
 * that puts the manager back if it has been replaced or removed. enableOrDisableMySecurityManager
 * toggles all this at runtime and needs the flags and manager instance that initHandler sets up.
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
	/**
	 * URL form of the agent home, e.g. a home directory /opt/agent gives "file:/opt/agent/"; stays
	 * null if building it throws.
	 */
	private String agentCodeBasePrefix =null;
	@Getter
	private AgentSecurityManager agentSecurityManager =null;
	
	@Getter
	private SecurityManager customersSecurityManager=null;
	@Getter
	private Policy originalPolicy=null;
	
	private Properties props;
	/**
	 * True when the handler property is left at "false" and the JVM was not started with
	 * java.security.manager; set in shouldStartSecurityManagerOnInit.
	 */
	@Getter
	private boolean inittedToBeSecurityManager = false;
	private boolean dontStartSecurityManager = false;
	
	
	/**
	 * Counts permission checks that reach the grant-all Policy; it only gates the one-time
	 * warning.
	 */
	@Getter
	private long didDirectCalls;
	/**
	 * Volatile because the watchdog thread reads it while launch and disable write it from other
	 * threads.
	 */
	@Getter
	private volatile boolean securityManagerEnabled;
	/**
	 * Set just before the launch thread installs the manager, or at once in handler mode.
	 */
	@Getter
	private boolean initted;
	
	
	
	
	private final String USE_SECURITY_MANAGER_HANDLER_PROPERTY="argento.use.security.manager.handler";
	private final String NO_SECURITY_MANAGER_PROPERTY="argento.no.security.manager";

	/**
	 * Watchdog interval; under unit testing it sleeps 2500 ms instead.
	 */
	private final long CHECK_SECURITY_MANAGER_MS = 5000;
		
	
	
	public SecurityManagerLoadHandler(MTAgentTenantAPI tenantAPI, EventUtils eventUtils, HandlerUtils handlerUtils){
		super();
		this.mtAgentTenantAPI = tenantAPI;
		this.eventUtils = eventUtils;
		this.handlerUtils = handlerUtils;
		// Events stay off for this thread during setup and are turned back on after it, since the
		// exception is caught inside.
		eventUtils.disableEventsForThread();
			try{
				agentCodeBasePrefix=new File(mtAgentTenantAPI.getAgentHome()).toURI().toURL().toString();
			}catch(Exception e){
				mtAgentTenantAPI.logError("Could not initialize Handler SecurityManagerLoadHandler:"+tenantAPI.getStackTrace(e));
			}
		eventUtils.enableEventsForThread();
	}
		
	
	private boolean shouldStartSecurityManagerOnInit() {
	
		inittedToBeSecurityManager = (MTAgentTenantAPI.getProperty(USE_SECURITY_MANAGER_HANDLER_PROPERTY,"false").equalsIgnoreCase("false") && System.getProperty("java.security.manager")==null);
		
		// Opting out is done either by the property or by the agent policy.
		dontStartSecurityManager =(MTAgentTenantAPI.getProperty(NO_SECURITY_MANAGER_PROPERTY,"false").equalsIgnoreCase("true") 
				|| !AgentPolicy.getPolicy().isEnableSecurityManager());
	
		// inittedToBeSecurityManager stays true even when opted out, so a later runtime enable can
		// still install the manager.
		return inittedToBeSecurityManager && !dontStartSecurityManager;
		
	}
	
	// Names the agent's security manager stats use
	public SecurityManager getOriginalSecurityManager(){ return customersSecurityManager; }
	public boolean isIAmSecurityManager(){ return inittedToBeSecurityManager; }
	
	
	
	@Override
	public void initHandler(String handlerName, String agentHome, String agentArgs, Instrumentation inst) {
		super.initHandler(handlerName,agentHome, agentArgs, inst);
		agentSecurityManager = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
		// Must run before the existence check, which reads inittedToBeSecurityManager.
		boolean doStartSecurityManager = shouldStartSecurityManagerOnInit();
		
		// A false result means a full shutdown has already been requested, so nothing else is set
		// up.
		if(!checkSecurityManagerSettingsToSeeIfManagerAlreadyExists()){
			return;
		}
		mtAgentTenantAPI.log("Now initializing the SecurityManagerLoadHandler....");
		
		if(customersSecurityManager!=null){
			mtAgentTenantAPI.log("WARNING: there is a SecurityManager already set ("+customersSecurityManager+")...we will instrument checkPermission calls to it:"+customersSecurityManager);
		}

		if(doStartSecurityManager){
			// Installing is deferred to this thread so initHandler returns without waiting for the
			// launch time or the first transaction.
			Thread setSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Enable-Thread"){
				
				@Override
				public void run() {
					waitForLaunchDelay();
					if(AgentPolicy.getPolicy().isEventWaitFirstTransaction()){
						eventUtils.waitEnableEventsGlobal();
					}
					initted=true;
					launchMySecurityManager();
				}
			
			};
			setSecurityManagerThread.setDaemon(true);
			mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(setSecurityManagerThread,"In Security Manager Launch Thread");
		}else{
			// Handler mode: no manager is installed here and permission calls are watched instead.
			initted=true;
			mtAgentTenantAPI.log("Using the SecurityManager instrumentation handler...");
		}
	}


	private void waitForLaunchDelay() {
		mtAgentTenantAPI.log("Launching the setSecurityManager Thread - will set @ "+new Date(AgentPolicy.getPolicy().getEventPermissionAfterTimeMs()));

        
       // Polls once a second until the policy's epoch-millisecond time; if that time has passed,
       // or under unit testing, it returns at once.
       while(System.currentTimeMillis()<AgentPolicy.getPolicy().getEventPermissionAfterTimeMs() && !mtAgentTenantAPI.isUnitTesting()){
       		try{Thread.sleep(1000);}catch(Exception e){}
       }
	}


	private boolean checkSecurityManagerSettingsToSeeIfManagerAlreadyExists() {
		
		// Kept for the warning in initHandler and exposed through getOriginalSecurityManager.
		customersSecurityManager =  System.getSecurityManager();
		// A conflict exists only when a manager is already set and this agent is configured to be
		// the manager.
		if(customersSecurityManager!=null && inittedToBeSecurityManager){ //customer already has a security manager but we are configured to be the security manager
			ArgentoPicoContainer.fullShutdown("There is a SecurityManager already set ("+customersSecurityManager+")"
						+ "...so we can't be the Security Manager...please set "+USE_SECURITY_MANAGER_HANDLER_PROPERTY+" to true to monitor permission calls to "
						+"that one...");
			return false;
		}
		return true;
	}

	
	public void enableOrDisableMySecurityManager(boolean enabled) {
		

		// Nothing happens if the state is unchanged, so enabling twice does not reinstall.
		if(enabled==securityManagerEnabled){
			return;
		}
		if(!inittedToBeSecurityManager){
			return;
		}
		if(enabled){
			launchMySecurityManager();			
			mtAgentTenantAPI.log("The Argento Security Manager is now being enabled..");
		}else{
			// Cleared first so the watchdog loop ends instead of putting the manager back.
			securityManagerEnabled=false;
			System.setSecurityManager(null);
			Policy.setPolicy(originalPolicy);

			mtAgentTenantAPI.log("The Argento Security Manager is now being disabled...");
		}
	}
	
	

	//in order to prevent this issue: https://github.com/spring-projects/spring-boot/issues/17796 from popping up you need the following flag:
	private void checkSpringBootIssue() {
		// Warns only when the Spring Boot loader handler package is set, jar checking is not
		// disabled, and the Java version is above 8.
		if(System.getProperty("java.protocol.handler.pkgs", "").equals("org.springframework.boot.loader")) {
			if(!Boolean.getBoolean("sun.misc.URLClassPath.disableJarChecking")) {
				if(BootUtils.getVersion()>8)
				mtAgentTenantAPI.logWarning("Please set sun.misc.URLClassPath.disableJarChecking=true in your starting to prevent this issue: https://github.com/spring-projects/spring-boot/issues/17796");
			}
		}
	}


	private void launchMySecurityManager() {
		try{
			
			// Raised before installing because the watchdog started at the end loops only while it
			// is true.
			securityManagerEnabled=true;
			
			mtAgentTenantAPI.log("Setting the SecurityManager api (setSecurityManager) to ("+agentSecurityManager+") instead of handler to intercept permissions...");
			// The grant-all Policy goes in before the manager so the install's own permission
			// checks pass.
			setNeverFailPolicy();		
		
			checkSpringBootIssue();
			
			System.setSecurityManager(agentSecurityManager);

			checkSecurityManagerThread();
			
		}catch(Exception e){
			mtAgentTenantAPI.logError("Error initiating SecurityManagerLoadHandler ,ERROR: "+e);
		}
	}
		
		
	//policy that grants every permission; warns when a check bypasses the agent's security manager
	private Policy getANeverFailPolicy() {
		  // Implies every permission; add discards its argument and elements returns null.
		  PermissionCollection myPermissionsCollection = new PermissionCollection()
		    {
		      public void add(final Permission permission)  { }
		      public Enumeration<Permission> elements()
		      {
		        return null;
		      }
		      public boolean implies(Permission permission) { return true;}
		    };

		    return new Policy() {

				@Override
				public boolean implies(ProtectionDomain domain, Permission permission) {
					// Captures the stack only on the first call, or on every call in debug mode.
					if(didDirectCalls==0 || mtAgentTenantAPI.isDebug()){

						String stack = mtAgentTenantAPI.getStackTrace();
						// Checks made during the agent's own install return early and are not
						// counted, so they never use up the one-time warning.
						if(stack.contains("launchMySecurityManager")) {
							return true;
						}	
						
						mtAgentTenantAPI.log("Warning: Permission check bypassing the Argento Security Manager...will not issue another warning...stack: \n"+stack);
					}
					
					// After the first outside check this is 1, so later calls skip the stack
					// capture unless debug is on.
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
		// Kept so that disabling puts the current policy back.
		originalPolicy = Policy.getPolicy();															
		Policy neverFailPolicy = getANeverFailPolicy();
		Policy.setPolicy(neverFailPolicy);
		
		// Makes the new Policy reload its configuration; for this one it uses the default refresh
		// behavior.
		neverFailPolicy.refresh();
	}


	private void checkSecurityManagerThread() {
		Thread checkSecurityManagerThread = new Thread("Cisco-Argento-Security-Manager-Check-Thread"){
			@Override
			public void run() {
				// Stops when the agent shuts down or disable clears the flag.
				while((!mtAgentTenantAPI.isShutdown()) && securityManagerEnabled){
					try{if(mtAgentTenantAPI.isUnitTesting()){
						Thread.sleep(CHECK_SECURITY_MANAGER_MS - 2500);
					}else{
						Thread.sleep(CHECK_SECURITY_MANAGER_MS);
					}
					}catch(Exception e){}
					// Reference comparison, so any other manager, or none at all, triggers a
					// reinstall.
					if(securityManagerEnabled && System.getSecurityManager()!=agentSecurityManager){
						mtAgentTenantAPI.log("WARNING: A Security Manager has replaced our Security Manager ("+System.getSecurityManager()+")...or it has been removed...resetting it back...");
						System.setSecurityManager(agentSecurityManager);
					}
				}
				mtAgentTenantAPI.log("Security Manager Check Thread is now shutting down...");
			}
		};
		// A daemon thread does not keep the JVM from exiting.
		checkSecurityManagerThread.setDaemon(true);
		checkSecurityManagerThread.start();
		
	}

}
