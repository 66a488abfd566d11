/*
 * Holds one shared container in a static volatile field; newContainer replaces it for every
 * caller, and lookups either throw or return null when nothing is registered.
 */
package com.cisco.argento.core;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

// The tenant's single container: components are cached singletons built by constructor injection
public class ArgentoPicoContainer
{
	/**
	 * Initialised through newContainer, which assigns this field itself and returns it.
	 */
	private static volatile MutablePicoContainer container = newContainer();

	public static MutablePicoContainer newContainer()
	{
		container = new DefaultPicoContainer(new Caching());
		return container;
	}

	public static <T> T getInstance(Class<T> componentClass)
	{
		T component = container.getComponent(componentClass);
		if (component == null)
			throw new IllegalStateException("No component registered for " + componentClass.getName());
		return component;
	}

	public static <T> T getInstanceNoException(Class<T> componentClass)
	{
		try
		{
			return container.getComponent(componentClass);
		}
		catch (Exception e)
		{
			// Any exception from the lookup, including one raised while building the component,
			// yields null just as an unregistered class does.
			return null;
		}
	}

	public static void fullShutdown(String reason)
	{
		// Throws IllegalStateException before anything is logged if no MTAgentTenantAPI is
		// registered.
		MTAgentTenantAPI mtAgentTenantAPI = getInstance(MTAgentTenantAPI.class);
		mtAgentTenantAPI.logError("Argento full shutdown: " + reason);
		mtAgentTenantAPI.fullShutdown(reason);
	}
}
