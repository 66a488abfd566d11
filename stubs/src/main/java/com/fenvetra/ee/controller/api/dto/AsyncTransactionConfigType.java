// Stand-in for the APM controller's async transaction config types.
package com.fenvetra.ee.controller.api.dto;

public enum AsyncTransactionConfigType {
    LAST_THREAD_ON_TIER, CLASS_METHOD_DEMARCATION
}
