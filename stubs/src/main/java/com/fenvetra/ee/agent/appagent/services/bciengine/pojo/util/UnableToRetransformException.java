// Stand-in for the APM agent's retransformation failure.
package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class UnableToRetransformException extends Exception {

    public UnableToRetransformException(String message, Throwable cause) {
        super(message, cause);
    }

    public void sendError(IADLogger logger, String where) {
        logger.error(where + ": " + getMessage(), this);
    }
}
