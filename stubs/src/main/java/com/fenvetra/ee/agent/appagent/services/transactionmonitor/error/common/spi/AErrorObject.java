// Stand-in for the APM agent's common error object state: id, type, summary, detail and flags.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AErrorObject implements IErrorObject {

    private static final AtomicLong ids = new AtomicLong();

    private final long id = ids.incrementAndGet();
    private final ErrorType type;
    private final String summary;
    private final String detail;
    private final String context;
    private boolean applicationErrorEvent;
    private boolean transactionError;

    protected AErrorObject(ErrorType type, String summary, String detail, String context) {
        this.type = type;
        this.summary = summary;
        this.detail = detail;
        this.context = context;
    }

    public long getId() { return id; }
    public ErrorType getType() { return type; }
    public ErrorKey getErrorKey() { return new ErrorKey(getUniqueKeyString()); }
    public String getUniqueKeyString() { return type + "|" + context + "|" + summary; }
    public String getSummary() { return summary; }
    public String getSummaryForADD() { return summary; }
    public String getEventSummary() { return summary; }
    public String getEventDetail() { return detail; }
    public boolean isApplicationErrorEvent() { return applicationErrorEvent; }
    public void setApplicationErrorEvent(boolean applicationErrorEvent) { this.applicationErrorEvent = applicationErrorEvent; }
    public boolean isTransactionError() { return transactionError; }
    public void setIsTransactionError(boolean transactionError) { this.transactionError = transactionError; }
}
