// Stand-in for the APM agent's rule settings as read from the custom interceptor XML.
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;

public class CustomRuleConfigurationContext extends ATransformationRuleContext {

    private final Element configurationElement;

    public CustomRuleConfigurationContext(Element configurationElement) {
        this.configurationElement = configurationElement;
    }

    public Element getConfigurationElement() {
        return configurationElement;
    }
}
