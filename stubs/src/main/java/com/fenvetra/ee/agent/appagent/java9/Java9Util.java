// Stand-in for the APM agent's Java 9 module helper: calls java.lang.Module by reflection, since the
// agent is compiled for Java 8.
package com.fenvetra.ee.agent.appagent.java9;

public class Java9Util implements IJava9Util {

    public Object getModuleForClass(Class<?> clazz) {
        return invoke(clazz, "getModule", new Class[0]);
    }

    public void addExportsToAll(Object module, String[] packageNames) {
        Object unnamed = invoke(ClassLoader.getSystemClassLoader(), "getUnnamedModule", new Class[0]);
        for (String packageName : packageNames) {
            export(module, packageName, unnamed);
        }
    }

    public void addExportsFromClass(Class<?> fromClass, String packageName, Object toModule) {
        export(getModuleForClass(fromClass), packageName, toModule);
    }

    private static void export(Object module, String packageName, Object toModule) {
        // An unnamed module already exports every package; only a named one needs the call.
        if ((Boolean) invoke(module, "isNamed", new Class[0])) {
            invoke(module, "addExports", new Class[]{String.class, module.getClass()}, packageName, toModule);
        }
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            return target.getClass().getMethod(name, types).invoke(target, args);
        } catch (Exception e) {
            throw new IllegalStateException(name + " failed on " + target, e);
        }
    }
}
