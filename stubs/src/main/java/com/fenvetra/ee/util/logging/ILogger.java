// Stand-in for the APM agent's plain logger interface.
package com.fenvetra.ee.util.logging;

public interface ILogger {

    boolean isDebugEnabled();

    void debug(String message);

    void error(String message);

    void error(String message, Throwable t);
}
