// Stand-in for the APM agent's runnable interface.
package com.fenvetra.ee.util.javaspecific.threads;

public interface IAgentRunnable extends Runnable {
}
