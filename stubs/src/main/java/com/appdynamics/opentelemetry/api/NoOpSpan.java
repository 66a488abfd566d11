// Stand-in for the APM agent's shaded OpenTelemetry no-op span.
package com.appdynamics.opentelemetry.api;

public final class NoOpSpan implements OtelSpan {

    public static final NoOpSpan INSTANCE = new NoOpSpan();

    private NoOpSpan() {
    }
}
