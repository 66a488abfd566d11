// Stand-in for the APM agent's end-to-end latency timestamp (only its type is named).
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

public class ETELatencyTimestamp {
}
