// Stand-in for the APM agent's logger interface.
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.logging.ILogger;

public interface IADLogger extends ILogger {

    boolean isTraceEnabled();

    void trace(String message);

    void traceParams(String pattern, Object... params);

    void debugParams(String pattern, Object... params);

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void log(ADLevel level, String message, Throwable t);
}
