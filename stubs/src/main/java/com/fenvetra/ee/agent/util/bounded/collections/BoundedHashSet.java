// Stand-in for the APM agent's bounded set: adds beyond the limit are refused and logged once.
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import java.util.HashSet;

public class BoundedHashSet<T> extends HashSet<T> {

    private final int maxSize;
    private final String limitName;
    private boolean limitLogged;

    public BoundedHashSet(int maxSize, String serviceName, String limitName) {
        this.maxSize = maxSize;
        this.limitName = serviceName + "/" + limitName;
    }

    @Override
    public boolean add(T item) {
        if (size() >= maxSize && !contains(item)) {
            if (!limitLogged) {
                limitLogged = true;
                ADLoggerFactory.getLogger(getClass().getName()).warn("Limit " + limitName + " of " + maxSize + " reached");
            }
            return false;
        }
        return super.add(item);
    }
}
