// Stand-in for the APM agent's Java 9 module helper interface (modules are passed as Object).
package com.fenvetra.ee.agent.appagent.java9;

public interface IJava9Util {

    Object getModuleForClass(Class<?> clazz);

    void addExportsToAll(Object module, String[] packageNames);

    void addExportsFromClass(Class<?> fromClass, String packageName, Object toModule);
}
