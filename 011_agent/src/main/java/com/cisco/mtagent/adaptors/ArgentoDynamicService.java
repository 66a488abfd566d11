package com.cisco.mtagent.adaptors;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;

import java.lang.instrument.Instrumentation;

/**
 * The dynamic service in external-services/argentoDynamicService: starting it launches the
 * Multi-Tenant Agent through AgentStartupHookAdaptor.fromService. The adaptor comes from the jar the
 * service jar's manifest Class-Path names, so it is reached by name through this class's loader.
 */
public class ArgentoDynamicService implements IDynamicService {

    public String getName() {
        return "argentoDynamicService";
    }

    public void setServiceContext(IServiceContext serviceContext) {
    }

    public void configure(IServiceConfig serviceConfig) {
    }

    public void setDynamicServiceManager(IDynamicServiceManager manager) {
    }

    public void start() throws ServiceStartException {
        try {
            Class.forName("com.cisco.mtagent.adaptors.AgentStartupHookAdaptor", true, getClass().getClassLoader())
                    .getMethod("fromService", Instrumentation.class, String.class, boolean.class, boolean.class)
                    .invoke(null, AgentEntryPoint.getJavaAgent().getInstrumentation(), AgentProperties.getInstance().getAgentRuntimeDir(), false, false);
        } catch (ReflectiveOperationException e) {
            throw (ServiceStartException) new ServiceStartException().initCause(e);
        }
    }

    public void stop() {
    }

    public void hotDisable() {
    }

    public void hotEnable() {
    }
}
