// Stand-in for the APM agent's throwable error: summary is the throwable, detail its stack trace.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableErrorObject extends AErrorObject implements IThrowableErrorObject {

    private final Throwable throwable;

    public ThrowableErrorObject(Throwable throwable, String context) {
        super(ErrorType.THROWABLE, throwable.toString(), stackTrace(throwable), context);
        this.throwable = throwable;
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public String getMessagesForStackTrace() {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = throwable; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            sb.append(sb.length() > 0 ? "; " : "").append(t.getMessage());
        }
        return sb.toString();
    }
}
