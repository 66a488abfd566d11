// Stand-in for the APM agent's service life cycle.
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

public interface IAgentService {

    String getName();

    void setServiceContext(IServiceContext serviceContext);

    void configure(IServiceConfig serviceConfig) throws ConfigException;

    void start() throws ServiceStartException;

    void stop() throws ServiceStopException;

    void hotDisable();

    void hotEnable();
}
