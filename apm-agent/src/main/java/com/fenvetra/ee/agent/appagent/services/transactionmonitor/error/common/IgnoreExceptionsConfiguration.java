package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashMap;
import java.util.Map;

/**
 * Ignored exceptions by class name. Entry i of the names reads "className" or
 * "className:causeClassName" ("*" for every exception) and goes with message pattern i, when there is
 * one and it is not null.
 */
class IgnoreExceptionsConfiguration {

    final Map<String, IgnoreExceptionConfig> ignoredExceptions = new HashMap<String, IgnoreExceptionConfig>();
    final boolean allExceptionsWildcardPresentField;

    IgnoreExceptionsConfiguration(String[] ignoredExceptionClassNames, StringMatch[] ignoredMsgPatterns) {
        for (int i = 0; ignoredExceptionClassNames != null && i < ignoredExceptionClassNames.length; i++) {
            String[] names = ignoredExceptionClassNames[i].split(":", 2);
            StringMatch pattern = ignoredMsgPatterns != null && i < ignoredMsgPatterns.length ? ignoredMsgPatterns[i] : null;
            ignoredExceptions.put(names[0], new IgnoreExceptionConfig(names.length > 1 ? names[1] : null, pattern));
        }
        allExceptionsWildcardPresentField = ignoredExceptions.containsKey("*");
    }
}
