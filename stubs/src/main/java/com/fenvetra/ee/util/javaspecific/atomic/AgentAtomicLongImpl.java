// Stand-in for the APM agent's atomic long, on the JDK's AtomicLong.
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.util.concurrent.atomic.AtomicLong;

public class AgentAtomicLongImpl extends AtomicLong implements IAgentAtomicLong {

    public AgentAtomicLongImpl(long initialValue) {
        super(initialValue);
    }
}
