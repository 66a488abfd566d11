// Stand-in for the APM agent's hash set, on the JDK's HashSet.
package com.fenvetra.ee.util.javaspecific.collections;

import java.util.Collection;
import java.util.HashSet;

public class ADHashSet<T> extends HashSet<T> {

    public ADHashSet(Collection<? extends T> items) {
        super(items);
    }
}
