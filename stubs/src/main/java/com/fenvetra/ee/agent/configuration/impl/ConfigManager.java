// Stand-in for the APM agent's config manager: node properties come from the properties file it is
// given; checkForChanges() reports changed and deleted watched files to their listeners. A property
// listener's @NodeProperty methods get a node property's value (or default) when the listener registers,
// and again from checkForChanges() when it changed since last called.
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManager implements IConfigManager {

    private final File nodePropertiesFile;
    private final Map<String, IConfigFileChangeListener> fileListeners = new ConcurrentHashMap<String, IConfigFileChangeListener>();
    private final Map<String, Long> fileTimes = new ConcurrentHashMap<String, Long>();
    private final Map<Method, Object> propertyListeners = new ConcurrentHashMap<Method, Object>();
    private final Map<Method, String> deliveredValues = new ConcurrentHashMap<Method, String>();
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

    public void registerConfigPropertyChangeListener(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(NodeProperty.class)) {
                propertyListeners.put(method, listener);
                deliveredValues.put(method, valueFor(method));
                try {
                    method.invoke(listener, deliveredValues.get(method));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot call " + method, e);
                }
            }
        }
    }

    private String valueFor(Method method) {
        NodeProperty property = method.getAnnotation(NodeProperty.class);
        return nodeProperties.getProperty(property.key(), property.defaultValue());
    }

    public synchronized void checkForChanges() throws ReflectiveOperationException {
        nodeProperties = readNodeProperties();
        for (Map.Entry<Method, Object> entry : propertyListeners.entrySet()) {
            String value = valueFor(entry.getKey());
            if (!value.equals(deliveredValues.put(entry.getKey(), value))) {
                entry.getKey().invoke(entry.getValue(), value);
            }
        }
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
