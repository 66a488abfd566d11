/*
 * Records every name it registers in the platform MBean server, so
 * getDynamicServiceMBeanObjectNames lists just those names and none of the server's other MBeans.
 * Registration and deregistration failures are logged and not thrown; invoke is the one method
 * that passes JMException on, as the command file processor relies on when it records a failed
 * command.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers the manager's and the services' MBeans in the platform MBean server.
 */
@Singleton
public class DynamicServiceMBeanManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceMBeanManager");

    private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    /**
     * A concurrent set, so registrations and listing can overlap without locking; its iteration
     * order is not fixed, so the order of listed names may vary.
     */
    private final Set<ObjectName> registeredNames = ConcurrentHashMap.newKeySet();

    @Inject
    public DynamicServiceMBeanManager() {
    }

    /**
     * Returns the registered name, or null when the server refused the MBean.
     */
    public ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
        try {
            // The server can register a bean under a name other than the requested one, so the
            // returned name is the one stored, given to the bean and returned.
            ObjectName registered = mbeanServer.registerMBean(mbean, on).getObjectName();
            mbean.setObjectName(registered);
            registeredNames.add(registered);
            return registered;
        } catch (JMException e) {
            logger.warn("Unable to register MBean " + on + ": " + e);
            return null;
        }
    }

    public void deregisterMBean(ObjectName on) {
        // Removed from the set before unregistering, so the name leaves the list even when the
        // server refuses the call or no longer knows the bean.
        registeredNames.remove(on);
        try {
            mbeanServer.unregisterMBean(on);
        } catch (JMException e) {
            logger.warn("Unable to deregister MBean " + on + ": " + e);
        }
    }

    public String[] getMBeanServerDomainNames() {
        return mbeanServer.getDomains();
    }

    public String getDynamicServiceMBeanObjectNames() {
        StringBuilder sb = new StringBuilder();
        for (ObjectName name : registeredNames) {
            // Joins the names with commas and no spaces; with nothing registered the result is an
            // empty string.
            sb.append(sb.length() > 0 ? "," : "").append(name);
        }
        return sb.toString();
    }

    /**
     * Invokes an MBean operation whose parameters are all strings.
     */
    public Object invoke(ObjectName on, String operation, String[] args) throws JMException {
        String[] signature = new String[args.length];
        // Every parameter is declared as java.lang.String: two arguments give {"java.lang.String",
        // "java.lang.String"}, and none give an empty signature, so operations taking other types
        // are not matched.
        Arrays.fill(signature, String.class.getName());
        return mbeanServer.invoke(on, operation, args, signature);
    }
}
