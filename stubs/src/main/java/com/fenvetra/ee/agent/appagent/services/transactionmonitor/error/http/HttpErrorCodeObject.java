// Stand-in for the APM agent's HTTP error code error.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

public class HttpErrorCodeObject extends AErrorObject {

    public HttpErrorCodeObject(HttpErrorCodeConfig config, String context) {
        super(ErrorType.HTTP_ERROR_CODE, "HTTP " + config.getCode() + " " + config.getName(), context, context);
    }
}
