// Stand-in for the APM agent's own internal error, reported as it is.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public class AgentInternalError extends AErrorObject {

    public AgentInternalError(String summary, String detail) {
        super(ErrorType.AGENT_INTERNAL, summary, detail, "agent");
    }
}
