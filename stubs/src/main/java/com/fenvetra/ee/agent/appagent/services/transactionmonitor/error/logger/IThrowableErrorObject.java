// Stand-in for the APM agent's throwable error interface.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public interface IThrowableErrorObject extends IErrorObject {

    String getMessagesForStackTrace();
}
