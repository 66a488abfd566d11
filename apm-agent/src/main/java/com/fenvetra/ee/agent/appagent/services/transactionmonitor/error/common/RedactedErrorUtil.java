/*
 * Applies a sensitive-message config to one string. With no config the text is returned as it is.
 * An empty redaction regex replaces the whole text with the default the caller gives. Otherwise,
 * regex matches are replaced with the mask.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.regex.Pattern;

public class RedactedErrorUtil {

	private static final String SENSITIVE_MESSAGE_MASK = "*****";

	public static String redactMessage(String message, String defaultMessage, SensitiveMessageConfig sensitiveConfig) {
		if (sensitiveConfig == null) {
			return message;
		}
		
    	// If the redaction pattern is empty, return the default message
    	// instead of the original one
    	Pattern redactionRegex = sensitiveConfig.getRedactionRegex();
    	final String redactionRegexStr = redactionRegex.toString();
    	// An empty pattern means the whole message is hidden, not that nothing is masked.
    	if (StringOperations.isEmpty(redactionRegexStr)){
    		return defaultMessage;
    	}
    	
    	return StringRegexOperations.replaceAll(message, redactionRegexStr, SENSITIVE_MESSAGE_MASK);
	}
}
