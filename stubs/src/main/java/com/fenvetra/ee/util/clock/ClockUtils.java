// Stand-in for the APM agent's clock.
package com.fenvetra.ee.util.clock;

public class ClockUtils {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
