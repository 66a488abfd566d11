// Stand-in for the APM agent's error page setting.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

public class ErrorPageConfig {

    private final String name;
    private final String message;

    public ErrorPageConfig(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public String getName() { return name; }
    public String getMessage() { return message; }
}
