package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Agent-wide settings: the runtime directory from the system property "appdynamics.agent.runtime.dir"
 * (null when unset) and the install manager.
 */
public class AgentProperties {

    private static final AgentProperties instance = new AgentProperties();

    private final IAgentInstallManager installManager = new AgentInstallManager();

    public static AgentProperties getInstance() {
        return instance;
    }

    public String getAgentRuntimeDir() {
        return System.getProperty("appdynamics.agent.runtime.dir");
    }

    public IAgentInstallManager getInstallManager() {
        return installManager;
    }
}
