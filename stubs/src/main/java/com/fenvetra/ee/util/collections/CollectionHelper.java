// Stand-in for the APM agent's collection helpers.
package com.fenvetra.ee.util.collections;

import java.util.Collections;
import java.util.List;

public class CollectionHelper {

    public static <T> List<T> emptySerializableList() {
        return Collections.emptyList();
    }
}
