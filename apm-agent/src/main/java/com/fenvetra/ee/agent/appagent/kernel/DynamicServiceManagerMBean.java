/*
 * When registered as a standard MBean, the is/get/set pairs become the Enabled and
 * ExternalServiceDirectory attributes, the other getters read-only attributes, and the remaining
 * methods operations.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

/**
 * JMX view of the DynamicServiceManager.
 */
public interface DynamicServiceManagerMBean extends IDynamicMBeanBase {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getExternalServiceDirectory();

    void setExternalServiceDirectory(String dirName);

    String getRegisteredDynamicServices();

    String getDynamicServiceMBeanObjectNames();

    void deactivateService(String serviceName);

    void activateService(String serviceName);
}
