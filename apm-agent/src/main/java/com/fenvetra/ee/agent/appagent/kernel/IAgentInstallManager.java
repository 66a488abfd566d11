package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Where the agent is installed and which node it runs as.
 */
public interface IAgentInstallManager {

    String getInstallDir();

    boolean isNodeNameSet();

    String getNodeDirName();

    boolean isDataPipelineEnabled();
}
