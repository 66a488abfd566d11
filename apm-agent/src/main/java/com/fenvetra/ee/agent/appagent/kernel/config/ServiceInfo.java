package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;

import java.util.Map;
import java.util.Set;

/**
 * A service's implementation class and properties; it is its own configuration. The name,
 * dependencies and config data are not kept.
 */
public class ServiceInfo implements IServiceConfig {

    private final String serviceClassName;
    private final Map<String, String> props;

    public ServiceInfo(String serviceName, String serviceClassName, Set<String> serviceDependencies, Set<String> optionalDeps, Map<String, String> props, IServiceConfigData configData) {
        this.serviceClassName = serviceClassName;
        this.props = props;
    }

    public IServiceConfig getConfiguration() {
        return this;
    }

    public Map<String, String> getConfigProperties() {
        return props;
    }

    public String getServiceImplementationClassName() {
        return serviceClassName;
    }
}
