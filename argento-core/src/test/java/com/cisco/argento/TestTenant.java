/*
 * Starts a tenant for unit tests by setting the unit-testing flag and the path of test-policy.yaml
 * from the test resources, marking the boot controller as initialised and building ArgentoTenant.
 * Each call constructs a new tenant, and the system properties stay set for the rest of the JVM
 * run.
 */
package com.cisco.argento;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoTenant;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;

// Starts the tenant as the agent does, on the test policy, in unit-testing mode
public class TestTenant
{
	public static ArgentoTenant start() throws Exception
	{
		System.setProperty("multi.tenant.agent.unit.testing", "true");
		System.setProperty("argento.policy.file", new File(TestTenant.class.getResource("/test-policy.yaml").toURI()).getPath());
		Controller.getController().setAgentInitted(true);
		return new ArgentoTenant(new MTAgentTenantAPI());
	}

	public static SecurityEvent nonTransactionEvent()
	{
		// Gives the thread's transaction event when one is cached, otherwise the processor's
		// non-transaction event.
		return ArgentoPicoContainer.getInstance(EventUtils.class).getCurrentOrCreateNonTransactionSecurityEvent();
	}
}
