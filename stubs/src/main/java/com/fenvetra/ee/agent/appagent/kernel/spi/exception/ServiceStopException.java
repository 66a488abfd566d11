// Stand-in for the APM agent's ServiceStopException.
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ServiceStopException extends Exception {
}
