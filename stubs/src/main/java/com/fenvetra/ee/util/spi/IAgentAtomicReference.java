// Stand-in for the APM agent's atomic reference interface.
package com.fenvetra.ee.util.spi;

public interface IAgentAtomicReference<T> {

    T get();

    void set(T value);
}
