// Stand-in for the APM agent's interceptor that pauses a POJO transaction's clock (only bound here).
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

public class POJOPauseClockInterceptor {
}
