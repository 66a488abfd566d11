// Stand-in for the APM agent's kernel: holds the agent logger that the Multi-Tenant Agent's boot logger
// reaches by reflection (static field "logger").
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AgentKernel {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AgentKernel");
}
