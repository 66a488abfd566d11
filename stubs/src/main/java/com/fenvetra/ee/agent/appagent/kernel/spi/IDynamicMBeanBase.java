// Stand-in for the APM agent's base interface of MBeans registered for services.
package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.ObjectName;

public interface IDynamicMBeanBase {

    void setObjectName(ObjectName on);
}
