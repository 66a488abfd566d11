// Stand-in for the APM agent's service context handed to services.
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IServiceContext {
}
