package com.fenvetra.ee.agent.util;

/**
 * A context that releases what it holds before it is dropped.
 */
public interface AnteMortemCleanable {

    void anteMortemCleanup();
}
