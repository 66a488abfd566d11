// Stand-in for the APM agent's logger factory: named loggers writing to stderr at or above the level
// in the system property "fenvetra.agent.log.level" (INFO when unset).
package com.fenvetra.ee.agent.util.log4j;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ADLoggerFactory {

    public static IADLogger getLogger(String name) {
        return new ADLogger(name);
    }

    public static class ADLogger implements IADLogger {
        private final String name;

        ADLogger(String name) {
            this.name = name;
        }

        private boolean isEnabled(ADLevel level) {
            return level.compareTo(ADLevel.valueOf(System.getProperty("fenvetra.agent.log.level", "INFO").toUpperCase())) >= 0;
        }

        public void log(ADLevel level, String message, Throwable t) {
            if (!isEnabled(level)) {
                return;
            }
            StringBuilder sb = new StringBuilder("[").append(level).append("] ").append(name).append(" - ").append(message);
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                sb.append(System.lineSeparator()).append(sw);
            }
            System.err.println(sb);
        }

        private static String format(String pattern, Object... params) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object param : params) {
                int at = pattern.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(pattern, from, at).append(param);
                from = at + 2;
            }
            return sb.append(pattern.substring(from)).toString();
        }

        public boolean isDebugEnabled() { return isEnabled(ADLevel.DEBUG); }
        public boolean isTraceEnabled() { return isEnabled(ADLevel.TRACE); }
        public void trace(String message) { log(ADLevel.TRACE, message, null); }
        public void traceParams(String pattern, Object... params) { if (isTraceEnabled()) trace(format(pattern, params)); }
        public void debug(String message) { log(ADLevel.DEBUG, message, null); }
        public void debugParams(String pattern, Object... params) { if (isDebugEnabled()) debug(format(pattern, params)); }
        public void info(String message) { log(ADLevel.INFO, message, null); }
        public void warn(String message) { log(ADLevel.WARN, message, null); }
        public void warn(String message, Throwable t) { log(ADLevel.WARN, message, t); }
        public void error(String message) { log(ADLevel.ERROR, message, null); }
        public void error(String message, Throwable t) { log(ADLevel.ERROR, message, t); }
    }
}
