// Stand-in for the APM agent's debug interceptor: its rule settings name the log level it
// writes at ("level" attribute, DEBUG when absent).
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.util.log4j.ADLevel;

public class DebugInterceptor {

    public static class Context extends ATransformationRuleContext {
        private final ADLevel level;

        Context(ADLevel level) {
            this.level = level;
        }

        public ADLevel getLevel() {
            return level;
        }
    }

    public ATransformationRuleContext parse(Element element) {
        String level = element.getAttribute("level");
        return new Context(level.isEmpty() ? ADLevel.DEBUG : ADLevel.valueOf(level.toUpperCase()));
    }
}
