// Stand-in for the APM agent's system property helper.
package com.fenvetra.ee.util.system;

public class SystemUtils {

    public static String getProperty(String name) {
        return System.getProperty(name);
    }

    public static String getProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
