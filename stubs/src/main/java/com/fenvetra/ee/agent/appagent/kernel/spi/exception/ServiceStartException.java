// Stand-in for the APM agent's ServiceStartException.
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ServiceStartException extends Exception {
}
