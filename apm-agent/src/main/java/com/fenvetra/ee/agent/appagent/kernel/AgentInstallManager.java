/*
 * Reads every install setting from system properties on each call, with nothing cached, so a
 * property changed after construction is seen by the next call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Install settings from system properties: "fenvetra.agent.install.dir" (the working directory
 * when unset), "appdynamics.agent.nodeName" and "fenvetra.data.pipeline.enabled".
 */
@Singleton
public class AgentInstallManager implements IAgentInstallManager {

    @Inject
    public AgentInstallManager() {
    }

    public String getInstallDir() {
        return System.getProperty("fenvetra.agent.install.dir", System.getProperty("user.dir"));
    }

    public boolean isNodeNameSet() {
        // Only null is tested, so a node name property set to an empty string still counts as set.
        return getNodeDirName() != null;
    }

    public String getNodeDirName() {
        return System.getProperty("appdynamics.agent.nodeName");
    }

    public boolean isDataPipelineEnabled() {
        // Boolean.getBoolean gives true only for the value "true" in any letter case; an absent
        // property or any other value gives false.
        return Boolean.getBoolean("fenvetra.data.pipeline.enabled");
    }
}
