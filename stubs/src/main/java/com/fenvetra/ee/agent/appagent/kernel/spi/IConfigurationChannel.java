// Stand-in for the APM agent's channel to the controller's configuration.
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigurationChannel {

    long getComponentID();
}
