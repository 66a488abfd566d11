/*
 * Tests a thrown exception against one ignore rule: an optional pattern on its message and an
 * optional class name for its direct cause.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * One ignored exception: optionally the class name its cause must have and a pattern its message
 * must match.
 */
class IgnoreExceptionConfig {

    final boolean causeConfigured;
    final boolean msgPatternConfigured;
    private final String causeClassName;
    private final StringMatch msgPattern;

    IgnoreExceptionConfig(String causeClassName, StringMatch msgPattern) {
        this.causeClassName = causeClassName;
        this.msgPattern = msgPattern;
        this.causeConfigured = causeClassName != null;
        this.msgPatternConfigured = msgPattern != null;
    }

    boolean patternMatchFoundInMessage(Throwable t) {
        // False when no pattern is set, so a rule that has only a cause name never matches through
        // this method.
        return msgPatternConfigured && msgPattern.matchString(t.getMessage());
    }

    boolean messageAndCauseMatchFoundInException(Throwable t) {
        Throwable cause = t.getCause();
        // Needs a direct cause distinct from the exception itself, whose exact class name equals
        // the configured one, plus a message match. A subclass of the named cause does not count.
        return cause != null && cause != t && cause.getClass().getName().equals(causeClassName) && patternMatchFoundInMessage(t);
    }
}
