// Stand-in for the APM controller's async transaction config.
package com.fenvetra.ee.controller.api.dto;

public class AsyncTransactionConfig {

    private final AsyncTransactionConfigType configType;
    private final long applicationComponentId;

    public AsyncTransactionConfig(AsyncTransactionConfigType configType, long applicationComponentId) {
        this.configType = configType;
        this.applicationComponentId = applicationComponentId;
    }

    public AsyncTransactionConfigType getConfigType() { return configType; }
    public long getApplicationComponentId() { return applicationComponentId; }
}
