/*
 * Runs two ordered tests that share one handler through a static field. The first starts the
 * tenant, lets the agent's manager install, and checks that it is reinstalled after removal. It
 * then checks that disabling stops that. The second sets another manager first and expects the
 * agent to shut down.
 */
package com.cisco.argento.loadhandlers;

import com.cisco.argento.TestStart;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.mtagent.boot.Controller;

import java.io.FilePermission;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

// v1 handed to the agent by the tenant's start; the agent's security manager and its stats page use it
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecurityManagerLoadHandlerV1Test {
	static SecurityManagerLoadHandler handler;

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then returns the final result.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	@Order(1)
	void installsOnAgentStartPutsBackAndDisables() throws Exception {
		TestStart.start("eventExcludeStackList: [\"*NoSuchFrame*\"]\n").getLoadHandlers().get(1).initHandler("SecurityManagerLoadHandler", "/tmp", "", null);
		handler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
		AgentSecurityManager asm = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
		// Nothing is installed yet, because the launch thread waits for the agent to start.
		assertNull(System.getSecurityManager());
		Controller.getController().setAgentStarted(true, "test");
		assertTrue(waitFor(() -> System.getSecurityManager() == asm));
		assertTrue(handler.isInitted());
		// The grant-all policy allows any permission in any domain.
		assertTrue(Policy.getPolicy().implies(new ProtectionDomain(null, null), new FilePermission("/any", "write")));
		String stats = ArgentoPicoContainer.getInstance(DiagnosticsServer.class).processInternalMessage("security-manager");
		assertTrue(stats.contains("Original Security Manager: null") && stats.contains("Instrument Security Manager: false"), stats);

		System.setSecurityManager(null);
		// The check thread reinstalls the manager within its 2500 ms unit-test interval.
		assertTrue(waitFor(() -> System.getSecurityManager() == asm));

		handler.enableOrDisableMySecurityManager(false);
		assertNull(System.getSecurityManager());
		// Waits longer than one check interval to show the disabled handler no longer reinstalls.
		Thread.sleep(3000);
		assertNull(System.getSecurityManager());
		// Enabling installs the manager at once, without waiting for the check thread.
		handler.enableOrDisableMySecurityManager(true);
		assertSame(asm, System.getSecurityManager());
		handler.enableOrDisableMySecurityManager(false);
		assertNull(System.getSecurityManager());
	}

	@Test
	@Order(2)
	void refusesWhenAnotherManagerIsSet() throws Exception {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
		});
		try {
			// Another manager is present while the handler is set to be the manager, so init shuts
			// the agent down.
			handler.initHandler("SecurityManagerLoadHandler", "/tmp", "", null);
			assertTrue(Controller.getController().isShutdown());
			assertFalse(System.getSecurityManager() instanceof AgentSecurityManager);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
