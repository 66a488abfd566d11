// Stand-in for the APM agent's extra service configuration data (only its type is named).
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public interface IServiceConfigData {
}
