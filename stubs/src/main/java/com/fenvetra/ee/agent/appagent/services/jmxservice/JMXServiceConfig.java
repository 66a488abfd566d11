// Stand-in for the APM agent's JMX settings: the delay before MBeans are registered, from the
// system property "fenvetra.jmx.mbean.finder.delay.seconds" (0 when unset).
package com.fenvetra.ee.agent.appagent.services.jmxservice;

public class JMXServiceConfig {

    public int getJmxServerMBeanFinderDelayInSeconds() {
        return Integer.getInteger("fenvetra.jmx.mbean.finder.delay.seconds", 0);
    }
}
