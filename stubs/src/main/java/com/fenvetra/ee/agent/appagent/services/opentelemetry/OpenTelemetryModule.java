// Stand-in for the APM agent's OpenTelemetry module.
package com.fenvetra.ee.agent.appagent.services.opentelemetry;

public class OpenTelemetryModule {

    private final OtelSdk otelSdk = new OtelSdk();

    public OtelSdk getOtelSdk() {
        return otelSdk;
    }
}
