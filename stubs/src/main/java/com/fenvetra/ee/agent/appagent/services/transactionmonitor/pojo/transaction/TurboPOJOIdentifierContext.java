// Stand-in for the APM agent's POJO transaction rule settings: the transaction name from the rule's
// "name" attribute, or the rule's target when absent.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;

public class TurboPOJOIdentifierContext extends ATransformationRuleContext {

    private final String transactionName;

    public TurboPOJOIdentifierContext(CustomRuleConfigurationContext context) {
        Element element = context.getConfigurationElement();
        String name = element.getAttribute("name");
        this.transactionName = name.isEmpty() ? element.getAttribute("class") + "." + element.getAttribute("method") : name;
    }

    public String getTransactionName() {
        return transactionName;
    }
}
