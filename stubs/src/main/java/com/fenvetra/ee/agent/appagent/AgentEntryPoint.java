// Stand-in for the APM agent's entry point: premain keeps the instrumentation in the Java agent object
// that the adaptor (009) and the boot logger (010) reach through getJavaAgent().
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;

import java.lang.instrument.Instrumentation;

public class AgentEntryPoint {

    private static JavaAgent javaAgent = new JavaAgent(null);

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        javaAgent = new JavaAgent(instrumentation);
    }

    public static JavaAgent getJavaAgent() {
        return javaAgent;
    }
}
