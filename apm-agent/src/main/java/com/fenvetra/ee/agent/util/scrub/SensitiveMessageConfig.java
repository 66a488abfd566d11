package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.regex.Pattern;

/**
 * A message filter: the error type it applies to, the match on the error's summary or detail, and
 * the redaction regex (an empty regex hides the whole message). Configs built from the same text
 * are equal.
 */
public class SensitiveMessageConfig {

    private final ErrorType messageType;
    private final StringMatch stringMatchForMessageFilter;
    private final Pattern redactionRegex;
    private final String key;

    public SensitiveMessageConfig(ErrorType messageType, StringMatch stringMatchForMessageFilter, Pattern redactionRegex, String key) {
        this.messageType = messageType;
        this.stringMatchForMessageFilter = stringMatchForMessageFilter;
        this.redactionRegex = redactionRegex;
        this.key = key;
    }

    public ErrorType getMessageType() {
        return messageType;
    }

    public StringMatch getStringMatchForMessageFilter() {
        return stringMatchForMessageFilter;
    }

    public Pattern getRedactionRegex() {
        return redactionRegex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SensitiveMessageConfig && key.equals(((SensitiveMessageConfig) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
