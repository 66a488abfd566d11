// Stand-in for the APM agent's regex string helpers, on java.util.regex.
package com.fenvetra.ee.util.string;

import java.util.regex.Pattern;

public class StringRegexOperations {

    public static String[] split(String s, String regex) {
        return Pattern.compile(regex).split(s);
    }

    public static String[] split(String s, String regex, int limit) {
        return Pattern.compile(regex).split(s, limit);
    }

    public static String replaceAll(String s, String regex, String replacement) {
        return s == null ? null : Pattern.compile(regex).matcher(s).replaceAll(replacement);
    }
}
