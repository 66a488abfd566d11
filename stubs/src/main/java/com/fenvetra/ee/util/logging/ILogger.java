// Stand-in for the APM agent's plain logger interface.
package com.fenvetra.ee.util.logging;

public interface ILogger {

    void debug(String message);

    void error(String message);
}
