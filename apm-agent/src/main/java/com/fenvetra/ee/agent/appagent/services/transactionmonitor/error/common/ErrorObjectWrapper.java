/*
 * Forwards each IErrorObject call to a single wrapped instance, so a subclass overrides only the
 * methods whose result it alters and inherits the rest. The setters forward too, so a flag set
 * through the wrapper changes the wrapped object itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * Passes every call to the wrapped error object; subclasses replace what they change.
 */
public class ErrorObjectWrapper implements IErrorObject {

	/**
	 * Protected so subclasses can reach the wrapped object directly, as
	 * ThrowableErrorObjectWrapper does to test for an extra interface. It is not checked for null,
	 * and a null here makes every forwarded call throw NullPointerException.
	 */
	protected final IErrorObject errorObject;

	public ErrorObjectWrapper(IErrorObject errorObject) {
		this.errorObject = errorObject;
	}

	public long getId() { return errorObject.getId(); }
	public ErrorType getType() { return errorObject.getType(); }
	public ErrorKey getErrorKey() { return errorObject.getErrorKey(); }
	public String getUniqueKeyString() { return errorObject.getUniqueKeyString(); }
	public String getSummary() { return errorObject.getSummary(); }
	public String getSummaryForADD() { return errorObject.getSummaryForADD(); }
	public String getEventSummary() { return errorObject.getEventSummary(); }
	public String getEventDetail() { return errorObject.getEventDetail(); }
	public boolean isApplicationErrorEvent() { return errorObject.isApplicationErrorEvent(); }
	public void setApplicationErrorEvent(boolean applicationErrorEvent) { errorObject.setApplicationErrorEvent(applicationErrorEvent); }
	public void setIsTransactionError(boolean isTransactionError) { errorObject.setIsTransactionError(isTransactionError); }
}
