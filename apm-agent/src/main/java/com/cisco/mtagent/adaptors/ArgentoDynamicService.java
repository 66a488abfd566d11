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
 * Multi-Tenant Agent through AgentStartupHookAdaptor.fromService; stopping, hot disabling and hot
 * enabling it hand STOP, DISABLED and ENABLED to the running agent. The adaptor comes from the jar the
 * service jar's manifest Class-Path names, so the first start reaches it by name through this class's
 * loader; a start after a stop (through a new loader) reaches the adaptor that launched the running
 * agent, whose one-shot fromService does not launch it again.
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
            Object adaptor = controller("getAdaptor");
            Class.forName("com.cisco.mtagent.adaptors.AgentStartupHookAdaptor", true, (adaptor != null ? adaptor.getClass() : getClass()).getClassLoader())
                    .getMethod("fromService", Instrumentation.class, String.class, boolean.class, boolean.class)
                    .invoke(null, AgentEntryPoint.getJavaAgent().getInstrumentation(), AgentProperties.getInstance().getAgentRuntimeDir(), false, false);
        } catch (ReflectiveOperationException e) {
            throw (ServiceStartException) new ServiceStartException().initCause(e);
        }
    }

    public void stop() {
        controller("notifyServiceChange", "STOP");
    }

    public void hotDisable() {
        controller("notifyServiceChange", "DISABLED");
    }

    public void hotEnable() {
        controller("notifyServiceChange", "ENABLED");
    }

    /**
     * Calls the running agent's Controller, which the adaptor put on the system class path; null
     * when no agent was launched.
     */
    private static Object controller(String method, String... args) {
        try {
            Class<?> controller = Class.forName("com.cisco.mtagent.boot.Controller", true, ClassLoader.getSystemClassLoader());
            return controller.getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class})
                    .invoke(controller.getMethod("getController").invoke(null), (Object[]) args);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
