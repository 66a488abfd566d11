// Stand-in for the APM agent's data pipeline settings: enabled by the system property
// "fenvetra.data.pipeline.enabled".
package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

public class DataPipelineConfiguration {

    public boolean isDataPipelineEnabled() {
        return Boolean.getBoolean("fenvetra.data.pipeline.enabled");
    }
}
