// Stand-in for the APM agent's HTTP error code setting, which may carry its error object.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

public class HttpErrorCodeConfig {

    private final int code;
    private final String name;
    private HttpErrorCodeObject httpErrorCodeObject;

    public HttpErrorCodeConfig(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() { return code; }
    public String getName() { return name; }
    public HttpErrorCodeObject getHttpErrorCodeObject() { return httpErrorCodeObject; }
    public void setHttpErrorCodeObject(HttpErrorCodeObject httpErrorCodeObject) { this.httpErrorCodeObject = httpErrorCodeObject; }
}
