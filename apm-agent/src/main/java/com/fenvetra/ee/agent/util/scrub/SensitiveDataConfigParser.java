/*
 * Turns every sensitive-data-filter element under the root into a SensitiveDataConfig by reading
 * the comma list of data kinds, the string match and the optional redaction regex. The filters,
 * enumName, stringMatch and pattern helpers are package-level, so the message and URL parsers
 * reuse the same element lookup and attribute conversions.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads
 * {@code <sensitive-data-filters><sensitive-data-filter applies-to="system-properties,jmx"
 * match-type="CONTAINS" match-pattern="password" [redaction-pattern="regex"]/></sensitive-data-filters>}.
 * Unknown names throw IllegalArgumentException.
 */
public class SensitiveDataConfigParser {

    public static List<SensitiveDataConfig> parse(Element rootNode) {
        List<SensitiveDataConfig> configs = new ArrayList<SensitiveDataConfig>();
        // getElementsByTagName searches all descendants, so filters nested at any depth are read,
        // in document order.
        for (org.w3c.dom.Element filter : filters(rootNode, "sensitive-data-filter")) {
            Set<SensitiveDataConfig.Type> appliesTo = EnumSet.noneOf(SensitiveDataConfig.Type.class);
            // An absent applies-to attribute reads as empty text. Its single empty entry fails
            // valueOf with IllegalArgumentException.
            for (String type : filter.getAttribute("applies-to").split(",")) {
                appliesTo.add(SensitiveDataConfig.Type.valueOf(enumName(type)));
            }
            configs.add(new SensitiveDataConfig(appliesTo, stringMatch(filter), pattern(filter, "redaction-pattern")));
        }
        return configs;
    }

    static List<org.w3c.dom.Element> filters(Element rootNode, String tag) {
        List<org.w3c.dom.Element> filters = new ArrayList<org.w3c.dom.Element>();
        NodeList nodes = rootNode.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            filters.add((org.w3c.dom.Element) nodes.item(i));
        }
        return filters;
    }

    static String enumName(String text) {
        // For example, " system-properties" becomes "SYSTEM_PROPERTIES".
        return text.trim().toUpperCase().replace('-', '_');
    }

    static StringMatch stringMatch(org.w3c.dom.Element filter) {
        return new StringMatch(StringMatch.MatchType.valueOf(enumName(filter.getAttribute("match-type"))), filter.getAttribute("match-pattern"));
    }

    /**
     * A missing attribute gives null.
     */
    static Pattern pattern(org.w3c.dom.Element filter, String attribute) {
        // Compiles at parse time, so an invalid regex throws PatternSyntaxException here and not
        // when data is scrubbed.
        return filter.hasAttribute(attribute) ? Pattern.compile(filter.getAttribute(attribute)) : null;
    }
}
