// Stand-in for the APM agent's W3C trace context.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

public class TraceContext {

    private final String traceparent;
    private final String tracestate;

    public TraceContext(String traceparent, String tracestate) {
        this.traceparent = traceparent;
        this.tracestate = tracestate;
    }

    public String getTraceparent() { return traceparent; }
    public String getTracestate() { return tracestate; }
}
