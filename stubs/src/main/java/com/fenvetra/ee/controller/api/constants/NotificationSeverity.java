// Stand-in for the APM controller's notification severities.
package com.fenvetra.ee.controller.api.constants;

public enum NotificationSeverity {
    INFO
}
