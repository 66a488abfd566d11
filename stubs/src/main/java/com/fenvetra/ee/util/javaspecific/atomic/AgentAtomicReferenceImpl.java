// Stand-in for the APM agent's atomic reference, on the JDK's AtomicReference.
package com.fenvetra.ee.util.javaspecific.atomic;

import com.fenvetra.ee.util.spi.IAgentAtomicReference;

import java.util.concurrent.atomic.AtomicReference;

public class AgentAtomicReferenceImpl<T> extends AtomicReference<T> implements IAgentAtomicReference<T> {

    public AgentAtomicReferenceImpl() {
    }

    public AgentAtomicReferenceImpl(T initialValue) {
        super(initialValue);
    }
}
