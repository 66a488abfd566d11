// Stand-in for the APM agent's error page error.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

public class ErrorPageObject extends AErrorObject {

    public ErrorPageObject(ErrorPageConfig config, String context) {
        super(ErrorType.ERROR_PAGE, config.getName(), config.getMessage(), context);
    }
}
