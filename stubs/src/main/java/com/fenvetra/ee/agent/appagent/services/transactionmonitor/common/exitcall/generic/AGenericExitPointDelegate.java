// Stand-in for the APM agent's generic exit point delegate: names the exit point.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

public class AGenericExitPointDelegate {

    private final String exitPointName;

    public AGenericExitPointDelegate(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public String getExitPointName() {
        return exitPointName;
    }
}
