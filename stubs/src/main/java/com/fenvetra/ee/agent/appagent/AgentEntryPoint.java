// Stand-in for the APM agent's entry point: premain keeps the instrumentation in the Java agent object
// that the adaptor and the Multi-Tenant Agent's boot logger reach through getJavaAgent(), then starts the
// dynamic service manager (apm-agent, named by class since it builds on these stand-ins) with its
// collaborators, configured with the default install and runtime external-services directories.
// Node properties come from the file named by the system property "fenvetra.agent.node.properties".
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.java9.Java9Util;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.impl.ConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;

public class AgentEntryPoint {

    private static final String KERNEL = "com.fenvetra.ee.agent.appagent.kernel.";

    private static JavaAgent javaAgent = new JavaAgent(null);

    public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
        javaAgent = new JavaAgent(instrumentation);
        MutablePicoContainer pico = new DefaultPicoContainer();
        pico.addComponent(IAgentSchedulerManager.class, (IAgentSchedulerManager) AgentSchedulerManager::getAgentGlobalScheduler);
        String nodeProperties = System.getProperty("fenvetra.agent.node.properties");
        pico.addComponent(new ConfigManager(nodeProperties == null ? null : new File(nodeProperties)));
        pico.addComponent(new Java9Util()).addComponent(JMXServiceConfig.class).addComponent(DataPipelineConfiguration.class);
        for (String name : new String[]{"DynamicServiceManagerCommandFileProcessor", "DynamicServiceJarParser",
                "DynamicServiceMBeanManager", "AgentInstallManager", "DynamicServiceManager"}) {
            pico.addComponent(Class.forName(KERNEL + name));
        }
        IAgentService manager = (IAgentService) pico.getComponent(Class.forName(KERNEL + "DynamicServiceManager"));
        manager.configure(new IServiceConfig() {
            public Map<String, String> getConfigProperties() {
                return Collections.emptyMap();
            }

            public String getServiceImplementationClassName() {
                return manager.getClass().getName();
            }
        });
        manager.start();
    }

    public static JavaAgent getJavaAgent() {
        return javaAgent;
    }
}
