// Stand-in for the APM agent's dynamic service description.
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public interface IDynamicServiceInfo {

    IServiceConfig getConfiguration();

    String getServiceJarFileName();
}
