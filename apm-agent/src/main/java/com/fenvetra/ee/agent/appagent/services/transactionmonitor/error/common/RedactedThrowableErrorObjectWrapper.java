/*
 * Counterpart of the message wrapper for throwables. The summary, event summary, event detail and
 * stack-trace messages go through RedactedErrorUtil with the stored config, and getSummaryForADD
 * is returned unredacted. ProxyErrorObject extends this class and caches the event summary and
 * detail it produces. The mask constants repeat the same texts as
 * RedactedMessageErrorObjectWrapper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;

/**
 * Summary text is redacted.
 */
public class RedactedThrowableErrorObjectWrapper extends ThrowableErrorObjectWrapper {

    public static final String MASKED_ERROR_SUMMARY_MESSAGE = "Summary hidden due to sensitive information";
    public static final String MASKED_ERROR_EVENT_DETAIL_MESSAGE = "Details hidden due to sensitive information";

    /**
     * A null config leaves all text unredacted. The config is fixed at construction, so one
     * wrapper always redacts with one config.
     */
    private final SensitiveMessageConfig sensitiveConfig;

    public RedactedThrowableErrorObjectWrapper(IErrorObject errorObject, SensitiveMessageConfig config) {
        super(errorObject);
        this.sensitiveConfig = config;
    }

    @Override
    public String getSummary() {
        return RedactedErrorUtil.redactMessage(errorObject.getSummary(),
                                               MASKED_ERROR_SUMMARY_MESSAGE,
                                               sensitiveConfig);
    }

    @Override
    public String getSummaryForADD() {
        return errorObject.getSummaryForADD();
    }

    @Override
    public String getEventSummary() {
        return RedactedErrorUtil.redactMessage(errorObject.getEventSummary(),
                                               MASKED_ERROR_SUMMARY_MESSAGE,
                                               sensitiveConfig);
    }

    @Override
    public String getEventDetail() {
        // Details use their own mask text, so an empty pattern shows a message specific to
        // details.
        return RedactedErrorUtil.redactMessage(errorObject.getEventDetail(),
                                               MASKED_ERROR_EVENT_DETAIL_MESSAGE,
                                               sensitiveConfig);
    }

    @Override
    public String getMessagesForStackTrace() {
        // Stack-trace messages can only be read from a ThrowableErrorObject. For any other wrapped
        // type this returns null instead of unredacted text.
        if(errorObject instanceof ThrowableErrorObject) {
            return RedactedErrorUtil.redactMessage(((ThrowableErrorObject) errorObject).getMessagesForStackTrace(),
                                                   MASKED_ERROR_EVENT_DETAIL_MESSAGE,
                                                   sensitiveConfig);
        } else {
            return null;
        }
    }
}
