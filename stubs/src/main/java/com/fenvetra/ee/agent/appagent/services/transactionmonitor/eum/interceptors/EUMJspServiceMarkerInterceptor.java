// Stand-in for the APM agent's JSP end-user-monitoring marker interceptor (named by rules).
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

public class EUMJspServiceMarkerInterceptor {
}
