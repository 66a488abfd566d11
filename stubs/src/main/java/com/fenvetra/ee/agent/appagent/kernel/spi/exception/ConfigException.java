// Stand-in for the APM agent's ConfigException.
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ConfigException extends Exception {
}
