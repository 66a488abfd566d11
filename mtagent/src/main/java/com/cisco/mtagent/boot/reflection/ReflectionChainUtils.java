package com.cisco.mtagent.boot.reflection;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;

/**
 * Evaluates a reflection chain such as <code>a.b.C.m1().m2()</code>: the shortest leading dotted
 * name that loads as a class is the start, each following "name()" is a no-argument method call
 * and each plain name a field read, applied left to right to the previous result.
 */
public class ReflectionChainUtils {

    private final ReflectionUtils reflectionUtils;

    public ReflectionChainUtils(ReflectionUtils reflectionUtils, BootUtils bootUtils, Logger logger) {

        this.reflectionUtils = reflectionUtils;
    }

    /**
     * Returns the chain's value, or null with the reason appended to errorBuffer.
     */
    public Object executeScript(String script, StringBuilder errorBuffer) {

        String[] parts = script.trim().split("\\.");
        Object current = null;
        int next = 0;
        // The shortest prefix without a call that loads is taken, so "a.b.C.m1()" starts at a.b.C.
        for (int i = 1; i <= parts.length && current == null; i++) {
            if (parts[i - 1].endsWith("()")) {
                break;
            }
            StringBuilder name = new StringBuilder(parts[0]);
            for (int j = 1; j < i; j++) {
                name.append('.').append(parts[j]);
            }
            current = loadClass(name.toString());
            next = i;
        }
        if (current == null) {
            errorBuffer.append("No class found at the start of ").append(script);
            return null;
        }

        String step = null;
        try {
            for (int i = next; i < parts.length; i++) {
                step = parts[i];
                if (current == null) {
                    errorBuffer.append("Null value before ").append(step).append(" in ").append(script);
                    return null;
                }
                if (step.endsWith("()")) {
                    current = reflectionUtils.executeMethod(step.substring(0, step.length() - 2), current, new Class<?>[0], new Object[0]);
                } else if (current instanceof Class) {
                    current = reflectionUtils.getFieldValue(step, (Class<?>) current);
                } else {
                    current = reflectionUtils.getFieldValue(step, current);
                }
            }
        } catch (Exception e) {
            errorBuffer.append("Failed at ").append(step).append(" in ").append(script).append(": ").append(e);
            return null;
        }
        return current;
    }

    private Class<?> loadClass(String name) {

        ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader(),
                ReflectionChainUtils.class.getClassLoader() };
        for (ClassLoader loader : loaders) {
            try {
                return Class.forName(name, true, loader);
            } catch (Throwable ignore) {
            }
        }
        return null;
    }
}
