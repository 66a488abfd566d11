// Stand-in for the APM agent's resolver of the custom interceptor file: the directory from the
// "config-dir" setting, the file name from "custom-interceptors-file" (custom-interceptors.xml
// when unset), both read from the settings map on each call.
package com.fenvetra.ee.agent.resolver;

import java.util.Map;

public class CustomRuleResolver {

    private Map<String, String> props;

    public void init(Map<String, String> props) {
        this.props = props;
    }

    public String getConfigDir() {
        return props.get("config-dir");
    }

    public String getCustomInterceptorFileName() {
        String name = props.get("custom-interceptors-file");
        return name == null ? "custom-interceptors.xml" : name;
    }
}
