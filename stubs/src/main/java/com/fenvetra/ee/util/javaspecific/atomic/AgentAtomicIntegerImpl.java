// Stand-in for the APM agent's atomic integer, on the JDK's AtomicInteger.
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentAtomicIntegerImpl extends AtomicInteger implements IAgentAtomicInteger {

    public AgentAtomicIntegerImpl(int initialValue) {
        super(initialValue);
    }
}
