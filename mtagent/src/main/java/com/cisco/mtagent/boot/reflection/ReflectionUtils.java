package com.cisco.mtagent.boot.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection on objects whose classes the agent cannot link against.
 */
public class ReflectionUtils {

    /**
     * Value of a static field declared by the class or one of its superclasses.
     */
    public Object getFieldValue(String fieldName, Class<?> clazz) throws Exception {

        return findField(fieldName, clazz).get(null);
    }

    /**
     * Value of a field of the object, declared by its class or one of its superclasses.
     */
    public Object getFieldValue(String fieldName, Object obj) throws Exception {

        return findField(fieldName, obj.getClass()).get(obj);
    }

    private Field findField(String fieldName, Class<?> clazz) throws Exception {

        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignore) {
            }
        }
        throw new NoSuchFieldException(fieldName + " in " + clazz.getName());
    }

    /**
     * Invokes the method on the object, or the static method when the target is a Class. Public
     * methods (including inherited interface methods) are found first, then declared ones up the
     * superclass chain.
     */
    public Object executeMethod(String methodName, Object target, Class<?>[] types, Object[] args) throws Exception {

        Class<?> clazz = target instanceof Class ? (Class<?>) target : target.getClass();
        Object instance = target instanceof Class ? null : target;
        Method method = null;
        try {
            method = clazz.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = clazz; c != null && method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(methodName, types);
                } catch (NoSuchMethodException ignore) {
                }
            }
            if (method == null) {
                throw e;
            }
        }
        method.setAccessible(true);
        return method.invoke(instance, args);
    }
}
