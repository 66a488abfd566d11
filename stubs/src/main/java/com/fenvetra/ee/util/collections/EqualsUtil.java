// Stand-in for the APM agent's null-safe comparisons.
package com.fenvetra.ee.util.collections;

import java.util.Collection;

public class EqualsUtil {

    public static boolean safeCompareStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean safeCompareCollections(Collection<?> a, Collection<?> b) {
        return a == null ? b == null : a.equals(b);
    }
}
