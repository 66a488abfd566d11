package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * A data filter: the kinds of data it applies to, the match on the lowercased key and an optional
 * redaction pattern (null masks the whole value).
 */
public class SensitiveDataConfig {

    public enum Type { ENV_VARS, SYSTEM_PROPERTIES, JMX }

    private final Set<Type> appliesTo;
    private final StringMatch stringMatch;
    private final Pattern redactionPattern;

    public SensitiveDataConfig(Set<Type> appliesTo, StringMatch stringMatch, Pattern redactionPattern) {
        this.appliesTo = appliesTo;
        this.stringMatch = stringMatch;
        this.redactionPattern = redactionPattern;
    }

    public Set<Type> getAppliesTo() {
        return appliesTo;
    }

    public StringMatch getStringMatch() {
        return stringMatch;
    }

    public Pattern getRedactionPattern() {
        return redactionPattern;
    }
}
