// Stand-in for the APM agent's OpenTelemetry SDK holder: no span is ever started here, so the current
// span is the no-op span.
package com.fenvetra.ee.agent.appagent.services.opentelemetry;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelSpan;

public class OtelSdk {

    public OtelSpan peekSpan() {
        return NoOpSpan.INSTANCE;
    }
}
