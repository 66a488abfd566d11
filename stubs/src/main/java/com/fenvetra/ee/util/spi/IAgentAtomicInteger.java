// Stand-in for the APM agent's atomic integer interface.
package com.fenvetra.ee.util.spi;

public interface IAgentAtomicInteger {

    int get();

    void set(int value);

    int incrementAndGet();

    int decrementAndGet();
}
