// Stand-in for the APM agent's business transaction.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

public class AgentBusinessTransaction {

    private final long id;

    public AgentBusinessTransaction(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
