// Stand-in for the APM agent's node property annotation: marks a one-String-argument method that the
// config manager calls with the property's new value.
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeProperty {

    String key();

    String description();

    String defaultValue();
}
