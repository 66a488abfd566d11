package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.DynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class parses a jar file to get all the information
 * required to configure an instance of a dynamic service.
 */
@Singleton
public class DynamicServiceJarParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceManager");

    private static final String SERVICE_PROPERTIES                  = "service.properties";
    /**
     * Holds the properties file's lastModified value as a decimal millisecond string. It is set
     * only when that file exists.
     */
    private static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME   = "service.properties.last.modified.time";

    @Inject
    public DynamicServiceJarParser() {
    }

    /**
     * Returns null when no jar in serviceDir has a manifest with an implementation-class-name. A
     * missing properties file gives an empty property map. An IOException while reading an
     * existing properties file is passed on to the caller.
     */
    public IDynamicServiceInfo parseServiceInfo(String serviceDir, String serviceName) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Service directory " + serviceDir);
        }

        // Try to locate the jar file, if one does not exist, then we will be unable to locate the
        // startup class for this service. A service directory should contain only one jar as well.
        String[] serviceInfoStrings = locateServiceJarFile(serviceDir);
        if (serviceInfoStrings == null) {
            return null;
        }

        // Array layout from locateServiceJarFile: [0] is the absolute jar path, [1] is the service
        // class name, [2] is the properties file name relative to serviceDir.
        String serviceClassName = serviceInfoStrings[1];
        String servicePropsFilePath = serviceDir + File.separator + serviceInfoStrings[2];
        Properties serviceProps = new Properties();
        File servicePropsFile = new File(servicePropsFilePath);
        if (servicePropsFile.exists()) {
            try (FileInputStream propsStream = new FileInputStream(servicePropsFilePath)) {
                serviceProps.load(propsStream);
            }
            // These two keys are set after load, so they replace any entries of the same name in
            // the file.
            serviceProps.setProperty(SERVICE_PROPERTIES, servicePropsFilePath);
            serviceProps.setProperty(SERVICE_PROPERTIES_LAST_MODIFIED_TIME, Long.toString(servicePropsFile.lastModified()));
        }
        // Dependencies, optional dependencies and config data are always null for services found
        // this way.
        return new DynamicServiceInfo(serviceName, serviceClassName, null, null, convertNameValuePairsToMap(serviceProps), null, serviceInfoStrings[0]);

    }


    /**
     * Find the jar file name that we expect to use for the dynamic service.
     * The first jar whose manifest names an implementation class is used.
     * @param serviceDir
     * @return the jar path, the service class name and the properties file name, or null
     */
    private String[] locateServiceJarFile(String serviceDir) {

        String[] returnValue = null;
        File serviceDirFile = new File(serviceDir);
        File[] files = serviceDirFile.listFiles();
        // listFiles returns null when serviceDir is not a directory or cannot be read.
        if (files == null) {
            return null;
        }

        JarFile jarFile;

        // listFiles gives no fixed order. With several qualifying jars, the one chosen is not
        // predictable.
        for (File nextFile : files) {
            // skip directories for now
            if (nextFile.isDirectory()) {
                continue;
            }
            // check for valid jar file
            if (nextFile.getName().endsWith(".jar")) {
                jarFile = null;
                try {
                    jarFile = new JarFile(nextFile);
                    Manifest manifest = jarFile.getManifest();

                    // Continuing from inside the try still runs the finally block, so skipped jars
                    // are closed too.
                    if (manifest == null) {
                        continue;
                    }

                    // Manifest attribute names are matched without regard to case.
                    String serviceClassName = manifest.getMainAttributes().getValue("implementation-class-name");
                    if (serviceClassName == null) {
                        continue;
                    }

                    String propertyFileName = manifest.getMainAttributes().getValue("configuration-properties");
                    // Without a configuration-properties attribute, "service.properties" is used.
                    returnValue = new String[] { nextFile.getAbsolutePath(), serviceClassName, (propertyFileName != null ? propertyFileName : SERVICE_PROPERTIES) };

                    // did not throw an exception reading/processing the jar files so we can use this one,
                    // break out of the loop
                    break;

                } catch (IOException e) {
                    logger.warn(e + " attempting to read file " + nextFile.getAbsolutePath(), e);
                    // error, keep going and see if another jar gives us what we want
                } finally {
                    if (jarFile != null) {
                        // A failure to close is ignored. The chosen result is already stored.
                        try {jarFile.close();} catch(IOException e){}
                    }
                }
            }
        }

        return returnValue;
    }


    private Map<String, String> convertNameValuePairsToMap(Properties props) {
        Map<String, String> nameValuePairs = new HashMap<String, String>();

        if (props != null) {
            // propertyNames also includes default entries. Its keys are Strings here because
            // Properties.load only stores strings.
            Enumeration e = props.propertyNames();

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                nameValuePairs.put(key, props.getProperty(key));
            }
        }

        return nameValuePairs;
    }
}
