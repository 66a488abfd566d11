// Stand-in for the APM agent's bounded concurrent map: new keys beyond the limit are refused
// and logged once.
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

public class BoundedConcurrentHashMap<K, V> extends ADConcurrentHashMap<K, V> {

    private final int maxSize;
    private final String limitName;
    private volatile boolean limitLogged;

    public BoundedConcurrentHashMap(int maxSize, String serviceName, String limitName) {
        this.maxSize = maxSize;
        this.limitName = serviceName + "/" + limitName;
    }

    @Override
    public V put(K key, V value) {
        if (size() >= maxSize && !containsKey(key)) {
            if (!limitLogged) {
                limitLogged = true;
                ADLoggerFactory.getLogger(getClass().getName()).warn("Limit " + limitName + " of " + maxSize + " reached");
            }
            return null;
        }
        return super.put(key, value);
    }
}
