// Stand-in for the APM controller's event types.
package com.fenvetra.ee.controller.api.constants;

public enum EventType {
    AGENT_EVENT
}
