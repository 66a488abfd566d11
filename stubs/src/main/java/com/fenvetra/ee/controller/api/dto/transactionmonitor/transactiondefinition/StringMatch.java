// Stand-in for the APM controller's string match rule.
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.regex.Pattern;

public class StringMatch {

    public enum MatchType { EQUALS, STARTS_WITH, ENDS_WITH, CONTAINS, MATCHES_REGEX }

    private final MatchType matchType;
    private final String matchString;
    private final Pattern pattern;

    public StringMatch(MatchType matchType, String matchString) {
        this.matchType = matchType;
        this.matchString = matchString;
        this.pattern = matchType == MatchType.MATCHES_REGEX ? Pattern.compile(matchString) : null;
    }

    public boolean matchString(String s) {
        if (s == null) {
            return false;
        }
        switch (matchType) {
            case EQUALS: return s.equals(matchString);
            case STARTS_WITH: return s.startsWith(matchString);
            case ENDS_WITH: return s.endsWith(matchString);
            case CONTAINS: return s.contains(matchString);
            default: return pattern.matcher(s).find();
        }
    }
}
