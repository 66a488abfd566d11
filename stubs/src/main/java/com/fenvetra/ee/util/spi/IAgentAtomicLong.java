// Stand-in for the APM agent's atomic long interface.
package com.fenvetra.ee.util.spi;

public interface IAgentAtomicLong {

    long getAndIncrement();
}
