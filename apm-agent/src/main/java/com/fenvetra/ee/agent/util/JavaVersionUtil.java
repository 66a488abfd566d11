package com.fenvetra.ee.agent.util;

public class JavaVersionUtil {

    /**
     * Java 8 and older report "1.x" as java.specification.version; later versions report "9", "11", ...
     */
    public static boolean isJava9orHigher() {
        return !System.getProperty("java.specification.version").startsWith("1.");
    }
}
