// Stand-in for the APM agent's registry of interceptor ids.
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

public class FastInterceptorClassRegistry {

    public enum Id {
        KafkaProducerExitInterceptor
    }
}
