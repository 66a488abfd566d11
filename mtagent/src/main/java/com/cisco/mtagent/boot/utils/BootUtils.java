package com.cisco.mtagent.boot.utils;

/**
 * Property and runtime helpers shared by the Multi-Tenant Agent and its tenants.
 */
public class BootUtils {

    /**
     * A system property wins; otherwise the environment variable of the same name, then of the
     * name in upper case with dots as underscores ("a.b" is also looked up as "A_B").
     */
    public static String getProperty(String name, String defaultValue) {

        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name);
        }
        if (value == null) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null ? defaultValue : value.trim();
    }

    /**
     * The Java major version: "1.8.0_292" gives 8, "17.0.2" gives 17, "21-ea" gives 21.
     */
    public static int getVersion() {

        String version = System.getProperty("java.version");
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int end = 0;
            while (end < version.length() && Character.isDigit(version.charAt(end))) {
                end++;
            }
            version = version.substring(0, end);
        }
        return Integer.parseInt(version);
    }
}
