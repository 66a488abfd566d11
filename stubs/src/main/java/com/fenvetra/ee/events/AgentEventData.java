// Stand-in for the APM agent's event sent to the controller.
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

public class AgentEventData {

    private final long time;
    private final NotificationSeverity severity;
    private final EventType type;
    private final Map<String, String> details;
    private final String summary;

    public AgentEventData(long time, NotificationSeverity severity, EventType type, Map<String, String> details, String summary) {
        this.time = time;
        this.severity = severity;
        this.type = type;
        this.details = details;
        this.summary = summary;
    }

    @Override
    public String toString() {
        return type + " " + severity + " at " + time + ": " + summary + (details == null ? "" : " " + details);
    }
}
