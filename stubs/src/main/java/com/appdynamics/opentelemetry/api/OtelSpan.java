// Stand-in for the APM agent's shaded OpenTelemetry span.
package com.appdynamics.opentelemetry.api;

public interface OtelSpan {
}
