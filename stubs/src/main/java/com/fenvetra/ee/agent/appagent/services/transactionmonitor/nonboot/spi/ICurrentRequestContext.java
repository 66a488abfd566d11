// Stand-in for the APM agent's current request context (only its type is named).
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

public interface ICurrentRequestContext {
}
