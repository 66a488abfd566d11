// Stand-in for the APM agent's log levels.
package com.fenvetra.ee.agent.util.log4j;

public enum ADLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
