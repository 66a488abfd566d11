// Stand-in for the APM agent's atomic double (only its type is named).
package com.fenvetra.ee.util.javaspecific.atomic;

public class AgentAtomicDoubleImpl {
}
