// Stand-in for the APM agent's reflection failure; "cached" marks a failure seen before.
package com.fenvetra.ee.agent.util.reflect;

public class ReflectionException extends Exception {

    private final boolean cached;

    public ReflectionException(String message, Throwable cause, boolean cached) {
        super(message, cause);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }
}
