// Stand-in for the APM agent's config manager interface.
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigManager {

    String getNodeProperty(String key);

    void registerConfigFileChange(String filePath, IConfigFileChangeListener listener);

    void registerConfigPropertyChangeListener(Object listener);
}
