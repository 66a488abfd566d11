// Stand-in for the APM agent's boot-time interceptor registry: one bound instance per class.
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FastInterceptorClassRegistryBoot {

    private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

    public static void bindFastInterceptorInstance(Object interceptor) {
        instances.put(interceptor.getClass(), interceptor);
    }
}
