// Stand-in for the APM agent's nullable-type helper: values here are plain references.
package com.fenvetra.ee.util.nullable;

public class NullableTypeUtil {

    public static <T> T getNonNullableValue(T value) {
        return value;
    }
}
