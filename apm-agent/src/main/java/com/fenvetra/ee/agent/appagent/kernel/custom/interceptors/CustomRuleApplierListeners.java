package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.ICustomInterceptorConfigParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interceptor classes that parse their own rule settings; a rule naming one of them gets its
 * context from a new instance of it. The list is shared by the whole agent.
 */
public class CustomRuleApplierListeners {

    private static final List<Class<? extends ICustomInterceptorConfigParser>> parsers = new CopyOnWriteArrayList<Class<? extends ICustomInterceptorConfigParser>>();

    public static void add(Class<? extends ICustomInterceptorConfigParser> parser) {
        parsers.add(parser);
    }

    public List<Class<? extends ICustomInterceptorConfigParser>> get() {
        return parsers;
    }
}
