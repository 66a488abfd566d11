// Stand-in for the APM agent's config manager: node properties come from the properties file it is
// given; checkForChanges() reports changed and deleted watched files to their listeners.
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManager implements IConfigManager {

    private final File nodePropertiesFile;
    private final Map<String, IConfigFileChangeListener> fileListeners = new ConcurrentHashMap<String, IConfigFileChangeListener>();
    private final Map<String, Long> fileTimes = new ConcurrentHashMap<String, Long>();
    private volatile Properties nodeProperties = new Properties();

    public ConfigManager(File nodePropertiesFile) {
        this.nodePropertiesFile = nodePropertiesFile;
        nodeProperties = readNodeProperties();
    }

    private Properties readNodeProperties() {
        Properties props = new Properties();
        if (nodePropertiesFile != null && nodePropertiesFile.isFile()) {
            try (InputStream in = new FileInputStream(nodePropertiesFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + nodePropertiesFile, e);
            }
        }
        return props;
    }

    public String getNodeProperty(String key) {
        return nodeProperties.getProperty(key);
    }

    public void registerConfigFileChange(String filePath, IConfigFileChangeListener listener) {
        fileListeners.put(filePath, listener);
        fileTimes.put(filePath, new File(filePath).lastModified());
    }

    public synchronized void checkForChanges() {
        nodeProperties = readNodeProperties();
        for (Map.Entry<String, IConfigFileChangeListener> entry : fileListeners.entrySet()) {
            String path = entry.getKey();
            long before = fileTimes.get(path);
            long now = new File(path).lastModified();
            if (now == before) {
                continue;
            }
            fileTimes.put(path, now);
            if (now == 0L) {
                entry.getValue().onDelete(path);
            } else {
                entry.getValue().onChange(path, before, now);
            }
        }
    }
}
