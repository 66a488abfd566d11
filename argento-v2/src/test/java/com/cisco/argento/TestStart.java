/*
 * Writes the given policy YAML to a temporary UTF-8 file, points the agent's policy property at
 * that file, marks the agent as initialised and then builds a tenant on a new MTAgentTenantAPI.
 * Both properties and the flag are set before the tenant is constructed.
 */
package com.cisco.argento;

import com.cisco.argento.core.ArgentoTenant;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Starts the tenant as the agent does, in unit-testing mode, on the policy text given
public class TestStart {
	public static ArgentoTenant start(String policyYaml) throws Exception {
		System.setProperty("multi.tenant.agent.unit.testing", "true");
		File file = File.createTempFile("policy", ".yaml");
		// The policy file is only removed when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), policyYaml.getBytes(StandardCharsets.UTF_8));
		// System properties are process-wide, so later tests in the same JVM see the last policy
		// path written here.
		System.setProperty(AgentPolicy.POLICY_FILE_PROPERTY, file.getPath());
		Controller.getController().setAgentInitted(true);
		return new ArgentoTenant(new MTAgentTenantAPI());
	}
}
