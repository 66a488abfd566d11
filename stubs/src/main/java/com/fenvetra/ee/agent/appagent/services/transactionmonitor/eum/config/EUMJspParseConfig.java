// Stand-in for the APM agent's JSP end-user-monitoring settings: builds the marker rule for the
// rule's target.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMJspServiceMarkerInterceptor;

public class EUMJspParseConfig {

    private final Element element;
    private final TransformationRule.Filter filter;

    private EUMJspParseConfig(Element element, TransformationRule.Filter filter) {
        this.element = element;
        this.filter = filter;
    }

    public static EUMJspParseConfig parse(Element element, TransformationRule.Filter filter) {
        return new EUMJspParseConfig(element, filter);
    }

    public TransformationRule createRule() {
        return new TransformationRule(EUMJspServiceMarkerInterceptor.class, filter, new CustomRuleConfigurationContext(element));
    }
}
