// Stand-in for the APM agent's error types.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public enum ErrorType {
    THROWABLE, HTTP_ERROR_CODE, ERROR_PAGE, AGENT_INTERNAL
}
