// Stand-in for the APM agent's error key: errors with the same unique key string share a key.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public class ErrorKey {

    private final String key;

    public ErrorKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorKey && key.equals(((ErrorKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
