package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * A URL filter: the match on the URL, the segment delimiter, the 1-based segments to mask and the
 * pattern of query parameter names to mask (null for none).
 */
public class SensitiveURLConfig {

    private final StringMatch urlMatchFilter;
    private final String delimiter;
    private final Set<Integer> segments;
    private final Pattern queryParamPattern;

    public SensitiveURLConfig(StringMatch urlMatchFilter, String delimiter, Set<Integer> segments, Pattern queryParamPattern) {
        this.urlMatchFilter = urlMatchFilter;
        this.delimiter = delimiter;
        this.segments = segments;
        this.queryParamPattern = queryParamPattern;
    }

    public StringMatch getUrlMatchFilter() {
        return urlMatchFilter;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public Set<Integer> getSegments() {
        return segments;
    }

    public Pattern getQueryParamPattern() {
        return queryParamPattern;
    }
}
