// Stand-in for the dependency-injection marker annotation the APM agent uses on replaceable bindings.
package dagger;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomImpl {
}
