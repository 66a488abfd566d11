/*
 * Adds to the ServiceInfo data the jar path of a dynamically loaded service, which
 * DynamicServiceJarParser takes from File.getAbsolutePath.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;

import java.util.Map;
import java.util.Set;

/**
 * Container for all the information the agent needs to activate the dynamic service.
 */
public class DynamicServiceInfo extends ServiceInfo implements IDynamicServiceInfo {

    private final String serviceJarFileName;

    /**
     * Every argument except the jar name goes to ServiceInfo; DynamicServiceJarParser passes null
     * for both dependency sets and for the config data.
     */
    public DynamicServiceInfo(String serviceName, String serviceClassName, Set<String> serviceDependencies, Set<String> optionalDeps, Map<String, String> props, IServiceConfigData configData, String serviceJarFileName) {
        super(serviceName, serviceClassName, serviceDependencies, optionalDeps, props, configData);
        this.serviceJarFileName = serviceJarFileName;
    }

    @Override
    public String getServiceJarFileName() {
        return serviceJarFileName;
    }

}
