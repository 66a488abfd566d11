// Stand-in for the APM agent's error object interface.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

public interface IErrorObject {

    long getId();

    ErrorType getType();

    ErrorKey getErrorKey();

    String getUniqueKeyString();

    String getSummary();

    String getSummaryForADD();

    String getEventSummary();

    String getEventDetail();

    boolean isApplicationErrorEvent();

    void setApplicationErrorEvent(boolean applicationErrorEvent);

    void setIsTransactionError(boolean isTransactionError);
}
