// Stand-in for the APM agent's OpenTelemetry SDK holder: the span current on each thread.
package com.fenvetra.ee.agent.appagent.services.opentelemetry;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelSpan;

public class OtelSdk {

    private final ThreadLocal<OtelSpan> currentSpan = new ThreadLocal<OtelSpan>();

    public void makeCurrent(OtelSpan span) {
        currentSpan.set(span);
    }

    public OtelSpan peekSpan() {
        OtelSpan span = currentSpan.get();
        return span == null ? NoOpSpan.INSTANCE : span;
    }
}
