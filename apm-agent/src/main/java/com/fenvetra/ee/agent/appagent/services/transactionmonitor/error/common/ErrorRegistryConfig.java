package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import java.util.Set;

/**
 * Exceptions that are not reported at all: those whose class or a superclass is named here.
 */
public class ErrorRegistryConfig {

    private final Set<String> droppedExceptionClassNames;

    public ErrorRegistryConfig(Set<String> droppedExceptionClassNames) {
        this.droppedExceptionClassNames = droppedExceptionClassNames;
    }

    public boolean ignoreException(Throwable t) {
        for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass()) {
            if (droppedExceptionClassNames.contains(c.getName())) {
                return true;
            }
        }
        return false;
    }
}
