// Stand-in for the APM agent's Java agent object: its instrumentation and kernel.
package com.fenvetra.ee.agent.appagent.kernel;

import java.lang.instrument.Instrumentation;

public class JavaAgent {

    private final Instrumentation instrumentation;
    private final AgentKernel kernel = new AgentKernel();

    public JavaAgent(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public AgentKernel getKernel() {
        return kernel;
    }
}
