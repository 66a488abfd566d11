package com.fenvetra.ee.agent.util.scrub;

public interface ISensitiveDataScrubber {

    /**
     * Masks the values of "-Dkey=value" entries whose key a system-properties filter matches.
     */
    void scrubSystemProperties(String[] dataArray);
}
