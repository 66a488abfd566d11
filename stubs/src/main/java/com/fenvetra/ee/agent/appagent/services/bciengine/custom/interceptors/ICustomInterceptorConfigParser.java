// Stand-in for the APM agent's parser of a custom interceptor's own settings.
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;

public interface ICustomInterceptorConfigParser {

    ATransformationRuleContext parse(CustomRuleConfigurationContext context);
}
