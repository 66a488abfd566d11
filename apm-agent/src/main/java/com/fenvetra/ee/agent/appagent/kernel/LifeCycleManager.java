package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Holds the agent's injector once the agent has built it; null before that.
 */
public class LifeCycleManager {

    private static volatile ServiceComponent injector;

    public static ServiceComponent getInjector() {
        return injector;
    }

    public static void setInjector(ServiceComponent serviceComponent) {
        injector = serviceComponent;
    }
}
