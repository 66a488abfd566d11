/*
 * Builds one SensitiveMessageConfig per sensitive-message-filter element, reusing the data-filter
 * parser's lookup and attribute conversions. It joins the four raw attribute texts into a key, so
 * filters written alike compare equal.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads
 * {@code <sensitive-message-filters><sensitive-message-filter message-type="throwable"
 * match-type="CONTAINS" match-pattern="card" redaction-regex="\d+"/></sensitive-message-filters>}.
 * A missing redaction regex is empty, which hides the whole message.
 */
public class SensitiveMessageConfigParser {

    public static List<SensitiveMessageConfig> parse(Element rootNode) {
        List<SensitiveMessageConfig> configs = new ArrayList<SensitiveMessageConfig>();
        for (org.w3c.dom.Element filter : SensitiveDataConfigParser.filters(rootNode, "sensitive-message-filter")) {
            String type = filter.getAttribute("message-type");
            String regex = filter.getAttribute("redaction-regex");
            // The key uses the raw text before enumName, so "throwable" and "THROWABLE" make
            // unequal configs even though both map to the same type.
            configs.add(new SensitiveMessageConfig(ErrorType.valueOf(SensitiveDataConfigParser.enumName(type)),
                    SensitiveDataConfigParser.stringMatch(filter), Pattern.compile(regex),
                    type + "|" + filter.getAttribute("match-type") + "|" + filter.getAttribute("match-pattern") + "|" + regex));
        }
        return configs;
    }
}
