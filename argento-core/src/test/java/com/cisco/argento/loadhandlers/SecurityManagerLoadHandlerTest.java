/*
 * Checks the load handler that installs the agent's security manager. Tests run in a fixed order
 * on one JVM-wide manager slot. The first test installs the manager with a grant-all policy, shows
 * that the manager comes back after outside removal, and switches it off and on. The second sets a
 * foreign manager first and expects the agent to shut down instead. waitFor polls the global
 * state, because installation and reinstallation happen on another thread, and removeManager
 * clears the slot after each test.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.mtagent.boot.Controller;

import java.io.FilePermission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityManagerLoadHandlerTest
{
	/**
	 * Polls every 100 ms for at most 100 tries, about 10 seconds, then returns the condition's
	 * last value so the caller can assert it.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}

	/**
	 * Without this, a manager left by the first test would still be installed when the second test
	 * sets its own.
	 */
	@AfterEach
	void removeManager()
	{
		System.setSecurityManager(null);
	}

	@Test
	@Order(1)
	void installsManagerWithGrantAllPolicyAndPutsItBack() throws Exception
	{
		// The handler is started through the tenant's load handler at index 1, with the handler
		// name, a directory and an empty argument string.
		TestTenant.start().getLoadHandlers().get(1).initHandler("SecurityManagerLoadHandler", "/tmp", "", null);
		SecurityManagerLoadHandler handler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
		AgentSecurityManager asm = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
		assertNull(System.getSecurityManager());
		// the install thread waits for the agent to start
		Controller.getController().setAgentStarted(true, "test");
		assertTrue(waitFor(() -> System.getSecurityManager() == asm));
		// Any file write is granted to a domain with no code source, which shows that the
		// grant-all policy is the one in force.
		assertTrue(Policy.getPolicy().implies(new ProtectionDomain(null, null), new FilePermission("/any", "write")));

		// Taking the manager off from outside is undone: the same instance is back within the
		// wait.
		System.setSecurityManager(null);
		assertTrue(waitFor(() -> System.getSecurityManager() == asm));

		// Disabling takes the manager off at once and restores the saved policy; after the
		// three-second sleep the manager is still off, so no reinstall happens while disabled.
		handler.enableOrDisableMySecurityManager(false);
		assertNull(System.getSecurityManager());
		assertSame(handler.getOriginalPolicy(), Policy.getPolicy());
		Thread.sleep(3000);
		assertNull(System.getSecurityManager());

		handler.enableOrDisableMySecurityManager(true);
		assertSame(asm, System.getSecurityManager());
		// enabling again keeps the policy to restore
		Policy original = handler.getOriginalPolicy();
		handler.enableOrDisableMySecurityManager(true);
		assertSame(original, handler.getOriginalPolicy());
	}

	@Test
	@Order(2)
	void shutsDownWhenAnotherManagerIsSet() throws Exception
	{
		// This manager permits everything, so the test keeps running, and it is in place before
		// the handler starts, which is the case that must stop the agent.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {}
		});
		ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class).initHandler("SecurityManagerLoadHandler", "/tmp", "", null);
		assertTrue(Controller.getController().isShutdown());
		assertFalse(System.getSecurityManager() instanceof AgentSecurityManager);
	}
}
