// Stand-in for the APM agent's concurrent hash map, on the JDK's ConcurrentHashMap.
package com.fenvetra.ee.util.javaspecific.collections;

import java.util.concurrent.ConcurrentHashMap;

public class ADConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
}
