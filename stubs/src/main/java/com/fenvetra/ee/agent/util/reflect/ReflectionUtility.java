// Stand-in for the APM agent's reflection utility: invokes public methods by name and remembers
// the lookups that failed, so a repeated failure is reported as cached.
package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionUtility {

    private static final Set<String> failedLookups = ConcurrentHashMap.newKeySet();

    public static Object invokeMethod(Object target, String methodName) throws ReflectionException {
        return invokeMethod(target, methodName, new Class[0], new Object[0]);
    }

    public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object[] args) throws ReflectionException {
        String key = target.getClass().getName() + "." + methodName + Arrays.toString(parameterTypes);
        try {
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(key, e.getCause(), false);
        } catch (Exception e) {
            throw new ReflectionException(key, e, !failedLookups.add(key));
        }
    }

    public static <T> T newInstance(Class<T> clazz) throws ReflectionException {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ReflectionException(clazz.getName(), e, false);
        }
    }
}
