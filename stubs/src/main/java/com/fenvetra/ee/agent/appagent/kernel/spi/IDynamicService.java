// Stand-in for the APM agent's dynamic service interface: a service loaded from a jar in external-services.
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IDynamicService extends IAgentService {

    void setDynamicServiceManager(IDynamicServiceManager manager);
}
