// Stand-in for the APM agent's marker for classes whose names must be kept.
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface DoNotObfuscate {
}
