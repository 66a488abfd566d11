// Stand-in for the APM agent's base of the settings an interceptor gets with its rule.
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public abstract class ATransformationRuleContext {
}
