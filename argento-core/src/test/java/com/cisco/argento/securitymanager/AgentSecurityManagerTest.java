/*
 * Drives the agent's security manager directly with file and socket permissions and checks which
 * checks the test policy records as permission events, and which of those block. Outside a
 * transaction, events go to the tenant's non-transaction event, so tests compare its list size
 * before and after. The policy sections tried here match targets, actions, thread names, calling
 * stack, request headers and parameters, and learned quiet periods. The thread is renamed before
 * each test, because while unit testing only the named test thread is checked.
 */
package com.cisco.argento.securitymanager;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AgentSecurityManagerTest
{
	static AgentSecurityManager asm;
	static MTAgentTenantAPI api;

	@BeforeAll
	static void startTenant() throws Exception
	{
		TestTenant.start();
		asm = ArgentoPicoContainer.getInstance(AgentSecurityManager.class);
		api = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
		// Checks are switched on once for all tests; the thread name decides which calls are
		// actually checked.
		asm.setPermissionChecksEnabled(true);
	}

	@BeforeEach
	void onCheckedThread()
	{
		// otherThreadsAreNotCheckedWhileUnitTesting shows that a thread named main records
		// nothing, so each test starts on this name.
		Thread.currentThread().setName("SM-Unit-Test");
	}

	private static List<PermissionEvent> events()
	{
		// With no transaction open, permission events collect in this one shared event, so tests
		// only compare sizes.
		return TestTenant.nonTransactionEvent().transaction_permission_event_list;
	}

	private static PermissionEvent last()
	{
		return events().get(events().size() - 1);
	}

	@Test
	void permissionCheckRecordsEventAndBlockingSectionDenies()
	{
		int before = events().size();
		asm.checkPermission(new FilePermission("/data/secret.txt", "read"));
		assertEquals(before + 1, events().size());
		// The event text starts with the matching section's name, followed by the permission as
		// Java prints it.
		assertTrue(last().permission.startsWith("Secrets - Permission requested: (\"java.io.FilePermission\" \"/data/secret.txt\" \"read\")"));
		assertFalse(last().will_block);

		// the write section blocks and wins over the wildcard's non-blocking one
		ArgentoSecurityException e = assertThrows(ArgentoSecurityException.class, () -> asm.checkPermission(new FilePermission("/data/secret.txt", "write")));
		assertTrue(e.getMessage().startsWith("No writes to secrets"));
		assertTrue(last().will_block);
		// excluded from the blocking section, still matched by the wildcard one
		asm.checkPermission(new FilePermission("/data/secret.log", "write"));
		assertTrue(last().permission.startsWith("Secrets"));
		assertTrue(asm.getStats().contains("Permission Events: " + asm.getAgentSecurityManagerStats().getPermissionEvents()));
		// The blocked check must not leave events switched off for this thread.
		assertFalse(ArgentoPicoContainer.getInstance(EventUtils.class).isEventsDisabledForThread());
	}

	@Test
	void blockingNeedsRuntimeBlockingAllowed() throws Exception
	{
		File policyFile = File.createTempFile("policy", ".yaml");
		String yaml = new String(Files.readAllBytes(new File(TestTenant.class.getResource("/test-policy.yaml").toURI()).toPath()));
		// The same test policy with runtime blocking turned off, so the blocking section only
		// records.
		AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, true, yaml.replace("allowBlockingRuntime: true", "allowBlockingRuntime: false"), policyFile.getPath());
		try
		{
			asm.checkPermission(new FilePermission("/data/secret2.txt", "write"));
			assertFalse(last().will_block);
			// The version stays 7 because the text is the test policy with one value changed.
			assertEquals(7, AgentPolicy.getPolicy().getVersion());

			// no stack exclusions: a matching check is still recorded
			AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, true, yaml.replace("[\"*ExcludedStackMarker*\"]", "[]"), policyFile.getPath());
			int before = events().size();
			asm.checkPermission(new FilePermission("/data/secret4.txt", "read"));
			assertEquals(before + 1, events().size());
		}
		finally
		{
			// The original policy is reloaded even if an assertion fails, so later tests see
			// blocking allowed and the stack exclusion back.
			AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, true, yaml, policyFile.getPath());
			policyFile.delete();
		}
	}

	@Test
	void unmatchedTargetsAndExcludedStacksRecordNothing()
	{
		int before = events().size();
		// public.txt matches no section, and the check below runs from a frame whose class name
		// contains ExcludedStackMarker, so neither is recorded.
		asm.checkPermission(new FilePermission("/data/public.txt", "read"));
		ExcludedStackMarker.check(new FilePermission("/data/secret3.txt", "read"));
		assertEquals(before, events().size());
	}

	/**
	 * Its nested name contains ExcludedStackMarker, which matches the *ExcludedStackMarker* stack
	 * pattern of the policy.
	 */
	static class ExcludedStackMarker
	{
		static void check(FilePermission permission)
		{
			asm.checkPermission(permission);
		}
	}

	@Test
	void threadAndStackLists() throws Exception
	{
		int before = events().size();
		asm.checkPermission(new FilePermission("/tmp/thread-a", "write"));
		asm.checkPermission(new FilePermission("/tmp/stack-a", "write"));
		// Only one of the two top-level checks is recorded.
		assertEquals(before + 1, events().size());
		// A stack target checked from inside stackSection adds one more event, so the stack list
		// depends on the calling method.
		stackSection();
		assertEquals(before + 2, events().size());
	}

	private void stackSection()
	{
		asm.checkPermission(new FilePermission("/tmp/stack-b", "write"));
	}

	@Test
	void headerAndParameterListsUseTheTransactionRequest()
	{
		EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		SecurityEvent se = new SecurityEvent();
		se.startSecurityEvent();
		// The first request has header x-role admin and parameter debug=1; the event cache makes
		// checks on this thread go into this transaction.
		se.setTransactionStartContext(this, new FakeRequest("x-role", "admin", "debug", "1"));
		eventUtils.initTransactionSecurityEventCache(se);
		try
		{
			asm.checkPermission(new FilePermission("/tmp/header-a", "read"));
			asm.checkPermission(new FilePermission("/tmp/param-a", "read"));
			// Swapping the request changes the header and parameter values seen by later checks on
			// the same transaction.
			se.setTransactionStartRequest(new FakeRequest("x-role", "guest", "other", "1"));
			asm.checkPermission(new FilePermission("/tmp/header-b", "read"));
			asm.checkPermission(new FilePermission("/tmp/param-b", "read"));
			// Two of the four checks are recorded, so which of them match depends on the request
			// in force at the time.
			assertEquals(2, se.transaction_permission_event_list.size());
		}
		finally
		{
			// Without this, later tests on this thread would record into this transaction instead
			// of the non-transaction event.
			eventUtils.clearTransactionSecurityEventCache();
		}
	}

	@Test
	void modifiedTargetsForExecuteAndSocket()
	{
		// The command arguments ride on the thread context, are copied into the execute event, and
		// are then removed.
		api.setThreadContext(SecurityEvent.EXECUTE_COMMAND_ARG_CONTEXT, "-c ls");
		asm.checkPermission(new FilePermission("/bin/sh", "execute"));
		assertEquals("-c ls", last().security_event_info_map.get(SecurityEvent.EXECUTE_COMMAND_ARG_CONTEXT));
		assertNull(api.getThreadContext(SecurityEvent.EXECUTE_COMMAND_ARG_CONTEXT));

		// Resolving the name records the host, so a later connect to that address shows the name
		// next to the address.
		asm.checkPermission(new SocketPermission("db.example", "resolve"));
		assertEquals("10.1.1.1:5432 (db.example)", asm.getModifiedTargetForFilter(new SocketPermission("10.1.1.1:5432", "connect")));
		int before = events().size();
		asm.checkPermission(new SocketPermission("10.1.1.1:5432", "connect"));
		assertEquals(before + 1, events().size());
		assertEquals("db.example", last().security_event_info_map.get(SecurityEvent.HOST_NAME_CONTEXT_SOCKET_RESOLVE));
	}

	@Test
	void learnedEventIsSuppressedWithinItsQuietPeriod()
	{
		int before = events().size();
		// Three identical checks give one event; the repeats fall inside the learned event's quiet
		// period.
		for (int i = 0; i < 3; i++)
			asm.checkPermission(new FilePermission("/data/secret-learned.txt", "read"));
		assertEquals(before + 1, events().size());
	}

	@Test
	void otherThreadsAreNotCheckedWhileUnitTesting()
	{
		// Any other thread name is skipped while unit testing, so the check records nothing.
		Thread.currentThread().setName("main");
		int before = events().size();
		asm.checkPermission(new FilePermission("/data/secret-other.txt", "read"));
		assertEquals(before, events().size());
	}

	// The request methods the header and parameter matching reads
	public static class FakeRequest
	{
		private final String[] values;

		FakeRequest(String... values) { this.values = values; }
		public Enumeration<String> getHeaderNames() { return Collections.enumeration(Collections.singletonList(values[0])); }
		public Enumeration<String> getHeaders(String name) { return Collections.enumeration(Collections.singletonList(values[1])); }
		public Map<String, String[]> getParameterMap() { return Collections.singletonMap(values[2], new String[] { values[3] }); }
	}
}
