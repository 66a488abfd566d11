package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The exit call in progress; its component id is null until the backend is resolved.
 */
public class CurrentExitCall {

    private final String componentID;

    public CurrentExitCall(String componentID) {
        this.componentID = componentID;
    }

    public String getComponentID() {
        return componentID;
    }
}
