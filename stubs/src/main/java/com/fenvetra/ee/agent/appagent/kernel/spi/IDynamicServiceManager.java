// Stand-in for the APM agent's dynamic service manager interface, as handed to services.
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IDynamicServiceManager {
}
