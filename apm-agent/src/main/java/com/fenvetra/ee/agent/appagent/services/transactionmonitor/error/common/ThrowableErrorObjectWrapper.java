package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * Wrapper that also passes on the stack trace messages of a wrapped throwable error.
 */
public class ThrowableErrorObjectWrapper extends ErrorObjectWrapper {

    public ThrowableErrorObjectWrapper(IErrorObject errorObject) {
        super(errorObject);
    }

    public String getMessagesForStackTrace() {
        return errorObject instanceof IThrowableErrorObject ? ((IThrowableErrorObject) errorObject).getMessagesForStackTrace() : null;
    }
}
