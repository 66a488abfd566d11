/*
 * Builds one SensitiveURLConfig per sensitive-url-filter element: it parses the comma list of
 * segment numbers, defaults the delimiter and compiles the optional query parameter pattern
 * through the shared data-filter helpers.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads
 * {@code <sensitive-url-filters><sensitive-url-filter match-type="CONTAINS" match-pattern="/user/"
 * [delimiter="/"] [segments="3,4"] [param-pattern="regex"]/></sensitive-url-filters>}.
 */
public class SensitiveURLConfigParser {

    public static List<SensitiveURLConfig> parse(Element rootNode) {
        List<SensitiveURLConfig> configs = new ArrayList<SensitiveURLConfig>();
        for (org.w3c.dom.Element filter : SensitiveDataConfigParser.filters(rootNode, "sensitive-url-filter")) {
            Set<Integer> segments = new HashSet<Integer>();
            for (String segment : filter.getAttribute("segments").split(",")) {
                // Blank entries are skipped, so a missing segments attribute gives an empty set,
                // and " 3, ,4" gives {3, 4}. A non-numeric entry throws NumberFormatException.
                if (!segment.trim().isEmpty()) {
                    segments.add(Integer.valueOf(segment.trim()));
                }
            }
            // hasAttribute tells a missing attribute from an empty one: delimiter="" stays empty
            // rather than becoming "/".
            String delimiter = filter.hasAttribute("delimiter") ? filter.getAttribute("delimiter") : "/";
            configs.add(new SensitiveURLConfig(SensitiveDataConfigParser.stringMatch(filter), delimiter, segments,
                    SensitiveDataConfigParser.pattern(filter, "param-pattern")));
        }
        return configs;
    }
}
