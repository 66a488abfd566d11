package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

/**
 * The agent's injector: the shared instances that static code looks up.
 */
public interface ServiceComponent {

    SensitiveDataScrubber getSensitiveDataScrubber();

    OpenTelemetryModule getOpenTelemetryModule();
}
