// Stand-in for the APM agent's config file listener.
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigFileChangeListener {

    void onChange(String fileName, long lastModifiedTime, long newModifiedTime);

    void onDelete(String filePath);
}
