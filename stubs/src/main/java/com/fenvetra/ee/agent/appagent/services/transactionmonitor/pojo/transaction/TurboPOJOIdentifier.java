// Stand-in for the APM agent's POJO transaction interceptor (named by rules).
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

public class TurboPOJOIdentifier {
}
