/*
 * Wraps an error object so that its summary and detail text pass through the redacting parent,
 * while its key, hash and equality come straight from the wrapped object. ErrorObjectFactory
 * builds one around each ThrowableErrorObject, using the filter from the scrubber. Each caching
 * getter computes its value on the first call and keeps it, so later calls skip both the wrapped
 * object and the redaction work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

/**
 * @see ErrorObjectFactory#getErrorObject(Object, String) <em>Usage</em>
 */
public final class ProxyErrorObject extends RedactedThrowableErrorObjectWrapper implements IThrowableErrorObject
{
	/**
	 * This is held apart from the parent's wrapped reference so that key lookups, hashCode and
	 * equals go straight to the wrapped object and skip redaction.
	 */
	private final IErrorObject realErrorObject;
	private ErrorKey key;
	private String uniqueKeyString;
	private String eventSummaryString;
	private String detailString;
	
	public ProxyErrorObject(IErrorObject realErrorObject, SensitiveMessageConfig config) {
		super(realErrorObject, config);
		
		this.realErrorObject = realErrorObject;
	}
	
	public IErrorObject getRealErrorObject() {
		return realErrorObject;
	}

	@Override
	public ErrorKey getErrorKey() {
		// A null result is not kept, so the wrapped object is asked again on the next call.
		if ( key == null )
			key = realErrorObject.getErrorKey();
		return key;
	}

	@Override
	public String getUniqueKeyString() {
		if ( uniqueKeyString == null )
			uniqueKeyString = realErrorObject.getUniqueKeyString();
		return uniqueKeyString;
	}

	@Override
	public String getEventSummary() {
		if (eventSummaryString == null){
			// The value kept here is the redacted text from the parent, not the raw summary.
			eventSummaryString = super.getEventSummary();
		}
		return eventSummaryString;
	}

	@Override
	public String getEventDetail() {
		if (detailString == null){
			detailString = super.getEventDetail();
		}
		return detailString;
	}

	@Override
	public int hashCode()
	{
		// The hash matches the wrapped object's hash, so a proxy and the object it wraps fall in
		// the same hash bucket.
		return realErrorObject.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return realErrorObject.equals(obj);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ProxyErrorObject");
		sb.append("[realErrorObject=").append(ReflectionUtilityCommon.getClassSimpleName(realErrorObject.getClass()));
		sb.append(", id=").append(getId());
		sb.append(", uniqueKeyString=").append(realErrorObject.getUniqueKeyString());
		sb.append(", isApplicationError=").append(isApplicationErrorEvent());
		sb.append('}');
		return sb.toString();
	}

}
