// Stand-in for the APM agent's class-name helpers.
package com.fenvetra.ee.util.reflect;

public class ReflectionUtilityCommon {

    public static String getName(Class<?> clazz) {
        return clazz.getName();
    }

    public static String getClassSimpleName(Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
