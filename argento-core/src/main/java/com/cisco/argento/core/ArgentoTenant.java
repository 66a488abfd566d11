/*
 * Sets up the tenant's components: the constructor starts a fresh shared container, registers the
 * given API as an instance, loads the policy from it and registers the component classes for
 * injection. The handler getters pull their handlers from that container, so they work only after
 * construction, and caching makes repeated calls return the same instances.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.methodhandlers.ServletServiceMethodHandler;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.server.DiagnosticsServer;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.picocontainer.MutablePicoContainer;

// The tenant's start: the Multi-Tenant Agent builds this with its API and takes the handlers
public class ArgentoTenant
{
	public ArgentoTenant(MTAgentTenantAPI mtAgentTenantAPI)
	{
		// newContainer replaces the static container for the whole tenant, discarding components
		// registered on any earlier one.
		MutablePicoContainer container = ArgentoPicoContainer.newContainer();
		// Registered as a ready instance rather than a class, so components whose constructors
		// take MTAgentTenantAPI receive this object.
		container.addComponent(MTAgentTenantAPI.class, mtAgentTenantAPI);
		AgentPolicy.loadPolicy(mtAgentTenantAPI);
		for (Class<?> component : new Class<?>[] { HandlerUtils.class, EventUtils.class, ServletUtils.class, RuntimeInfo.class,
				LearnedEventUtils.class, LearnedEventExcludeUtils.class, EventProcessor.class, InfrequentEvents.class,
				ReportEventBuilder.class, AuthUtilities.class, DiagnosticsServer.class, BootstrapLoadHandler.class,
				SecurityManagerLoadHandler.class, AgentSecurityManager.class, ServletServiceMethodHandler.class })
			container.addComponent(component);
	}

	public List<MTAgentTenantAPI.TenantLoadHandler> getLoadHandlers()
	{
		// The bootstrap handler always comes before the security manager handler in the returned
		// list.
		return Arrays.asList(ArgentoPicoContainer.getInstance(BootstrapLoadHandler.class),
				ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class));
	}

	public Map<String, MTAgentTenantAPI.TenantMethodHandler> getMethodHandlers()
	{
		// The map holds only this one key and cannot be modified.
		return Collections.<String, MTAgentTenantAPI.TenantMethodHandler>singletonMap("ServletServiceMethodHandler",
				ArgentoPicoContainer.getInstance(ServletServiceMethodHandler.class));
	}
}
