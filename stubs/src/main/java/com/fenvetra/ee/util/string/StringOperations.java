// Stand-in for the APM agent's string helpers.
package com.fenvetra.ee.util.string;

public class StringOperations {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static int safeParseInteger(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static long safeParseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static boolean safeParseBoolean(String s, boolean defaultValue) {
        return isEmpty(s) ? defaultValue : Boolean.parseBoolean(s.trim());
    }
}
